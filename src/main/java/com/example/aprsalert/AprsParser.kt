package com.example.aprsalert

/**
 * Minimal APRS-IS text line parser. Handles the position formats almost every
 * mobile/fixed station actually uses:
 *   - ! =  : position, no timestamp
 *   - / @  : position with timestamp
 *   - ' `  : Mic-E (decoded below)
 * Compressed (base-91) positions are also handled.
 */
object AprsParser {

    /**
     * Expects "SRC>DEST,PATH:info"; the sender is the text before the first '>'.
     */
    fun parse(line: String): AprsPosition? {
        if (line.isBlank() || line.startsWith("#")) return null
        val gt = line.indexOf('>')
        val colon = line.indexOf(':')
        // Rejects lines with no sender, or whose first ':' comes before the '>'.
        if (gt <= 0 || colon <= gt) return null
        val callsign = line.substring(0, gt).trim().uppercase()
        val destAndPath = line.substring(gt + 1, colon)
        // Mic-E needs the bare destination, without the digipeater path.
        val dest = destAndPath.substringBefore(',')
        val info = line.substring(colon + 1)
        if (info.isEmpty()) return null

        return when (info[0]) {
            '!', '=' -> parsePosBody(callsign, info.substring(1))
            '@', '/' -> {
                // timestamp is usually 7 chars (DDHHMMz / HHMMSSh / etc.) right after the type char
                if (info.length > 8) parsePosBody(callsign, info.substring(8)) else null
            }
            '\'', '`' -> parseMicE(callsign, dest, info)
            else -> null
        }
    }

    /**
     * For example, "4903.50N/07201.75W-" gives lat 49 + 3.50/60 = 49.0583 and lon -(72 + 1.75/60)
     * = -72.0292.
     */
    private val uncompressedRegex =
        Regex("""^(\d{2})(\d{2}\.\d{2})([NS]).(\d{3})(\d{2}\.\d{2})([EW]).?(.*)$""")

    private fun parsePosBody(callsign: String, body: String): AprsPosition? {
        if (body.isEmpty()) return null

        // Try uncompressed first (most common)
        val m = uncompressedRegex.find(body)
        if (m != null) {
            val latDeg = m.groupValues[1].toIntOrNull() ?: return null
            val latMin = m.groupValues[2].toDoubleOrNull() ?: return null
            var lat = latDeg + latMin / 60.0
            if (m.groupValues[3] == "S") lat = -lat

            val lonDeg = m.groupValues[4].toIntOrNull() ?: return null
            val lonMin = m.groupValues[5].toDoubleOrNull() ?: return null
            var lon = lonDeg + lonMin / 60.0
            if (m.groupValues[6] == "W") lon = -lon

            val comment = m.groupValues[7].trim()
            // Out-of-range results fall through to the compressed attempt.
            if (lat in -90.0..90.0 && lon in -180.0..180.0) {
                return AprsPosition(callsign, lat, lon, comment)
            }
        }

        // Try compressed (base-91): symbol table char, 4 lat chars, 4 lon chars, then symbol/course-speed/type
        if (body.length >= 10) {
            // body[0] is the symbol table char; the next 8 chars hold lat and then lon.
            val latComp = decodeBase91(body.substring(1, 5))
            val lonComp = decodeBase91(body.substring(5, 9))
            if (latComp != null && lonComp != null) {
                // Four zero-value chars ("!!!!") give lat 90 and lon -180.
                val lat = 90.0 - latComp / 380926.0
                val lon = -180.0 + lonComp / 190463.0
                // Chars 9 to 12 are the symbol code and course/speed/type; the comment starts at
                // 13.
                val comment = if (body.length > 13) body.substring(13).trim() else ""
                if (lat in -90.0..90.0 && lon in -180.0..180.0) {
                    return AprsPosition(callsign, lat, lon, comment)
                }
            }
        }
        return null
    }

    private fun decodeBase91(s: String): Double? {
        var result = 0.0
        for (c in s) {
            val v = c.code - 33
            // Only '!' through '{' (values 0 to 90) are valid base-91 digits.
            if (v !in 0..90) return null
            result = result * 91.0 + v
        }
        return result
    }

    /**
     * Mic-E decoding: destination field encodes lat digits + N/S/E/W flags,
     * info field encodes longitude + speed/course.
     */
    private fun parseMicE(callsign: String, dest: String, info: String): AprsPosition? {
        // Drops the SSID; padding with spaces makes micEDigit return null for destinations shorter
        // than 6 chars.
        val d = dest.substringBefore('-').padEnd(6, ' ')
        if (d.length < 6 || info.length < 9) return null
        val digits = IntArray(6)
        for (i in 0 until 6) {
            digits[i] = micEDigit(d[i]) ?: return null
        }
        // For example, digits 4,9,0,3,5,0 give 49 + (3 + 50/100)/60 = 49.0583.
        val latitude = digits[0] * 10 + digits[1] + (digits[2] * 10 + digits[3] + (digits[4] * 10 + digits[5]) / 100.0) / 60.0
        val northSouth = if (d[3] in 'P'..'Z') 1 else -1 // chars P-Z = North
        val lat = northSouth * latitude

        // longitude offset (+100) from char 4
        val lonOffset = if (d[4] in 'P'..'Z') 100 else 0
        // longitude degrees
        var degrees = info[1].code - 28 + lonOffset
        // Raw degrees 180 to 189 become 100 to 109, and 190 to 199 become 0 to 9.
        if (degrees in 180..189) degrees -= 80 else if (degrees in 190..199) degrees -= 190
        // minutes
        var minutes = info[2].code - 28
        // Minute values of 60 and above wrap back into 0 to 59.
        if (minutes >= 60) minutes -= 60
        val hundredths = info[3].code - 28
        val lon = degrees + (minutes + hundredths / 100.0) / 60.0
        val lonSign = if (d[5] in 'P'..'Z') -1 else 1 // chars P-Z = West
        val finalLon = lonSign * lon

        val comment = if (info.length > 9) info.substring(9).trim() else ""
        if (lat in -90.0..90.0 && finalLon in -180.0..180.0) {
            return AprsPosition(callsign, lat, finalLon, comment)
        }
        return null
    }

    private fun micEDigit(ch: Char): Int? = when {
        ch in '0'..'9' -> ch.code - '0'.code
        ch in 'A'..'J' -> ch.code - 'A'.code
        ch in 'P'..'Y' -> ch.code - 'P'.code
        ch == 'K' || ch == 'L' || ch == 'Z' -> 0 // K, L and Z stand for a 0 digit
        else -> null
    }
}
