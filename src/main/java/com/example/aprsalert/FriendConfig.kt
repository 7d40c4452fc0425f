/*
 * Holds one friend's alert and voice settings, and decides whether an incoming callsign belongs to
 * that friend.
 */
package com.example.aprsalert

data class FriendConfig(
    val callsign: String,
    val voiceName: String = "",
    val pitch: Float = 1.0f,
    val speechRate: Float = 1.0f,
    val maxAlertKm: Double = 0.0,
    val enabled: Boolean = true
) {
    /**
     * Trims both sides and ignores case; for example, saved "K1ABC-*" gives the base K1ABC, which
     * matches "k1abc" and "K1ABC-9" but not "K1ABCD".
     */
    fun matches(incomingCallsign: String): Boolean {
        val normalizedSaved = callsign.trim().uppercase()
        val normalizedIncoming = incomingCallsign.trim().uppercase()
        
        if (normalizedSaved.isEmpty()) return false
        
        // A trailing '*' matches the base callsign and any "-SSID" variant of it
        if (normalizedSaved.endsWith("*")) {
            val baseName = normalizedSaved.dropLast(1).removeSuffix("-")
            return normalizedIncoming == baseName || normalizedIncoming.startsWith("$baseName-")
        }
        return normalizedIncoming == normalizedSaved
    }
}
