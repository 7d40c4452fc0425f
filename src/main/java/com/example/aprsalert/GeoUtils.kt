/*
 * Pure helpers for spherical geometry and distance text. distanceMeters uses the haversine formula
 * on a sphere of radius 6,371 km, bearingDegrees gives the initial great-circle bearing, and two
 * functions map a bearing onto eight 45° compass sectors. MonitorBus uses the geometry functions
 * to fill friend states, and Notifier uses formatDistance and shortCardinal to build alert text.
 */
package com.example.aprsalert

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {

    /**
     * a is the squared half-chord between the points, and the atan2 form turns it into a central
     * angle. Because r is in meters, the result is in meters.
     */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).pow(2.0)
        return 2.0 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Initial bearing in degrees, 0..360, from point 1 to point 2. */
    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
        // atan2 returns -180..180 degrees, so adding 360 and taking the remainder maps the result
        // into 0..360. For example, -90 becomes 270, which is west.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** E.g. "northwest", "southeast". */
    fun cardinalDirection(deg: Double): String {
        val dirs = arrayOf(
            "north", "northeast", "east", "southeast",
            "south", "southwest", "west", "northwest",
        )
        // Adding 22.5 centers each 45° sector on its direction. For example, 350° gives 372.5 %
        // 360 = 12.5, so index 0 (north), and 100° gives 122.5 / 45 = 2.72, so index 2 (east). A
        // negative input below -22.5 keeps its sign through %, and coerceIn then clamps the index
        // to 0.
        val idx = (((deg + 22.5) % 360.0) / 45.0).toInt()
        return dirs[idx.coerceIn(0, 7)]
    }

    fun shortCardinal(deg: Double): String {
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        val idx = (((deg + 22.5) % 360.0) / 45.0).toInt()
        return dirs[idx.coerceIn(0, 7)]
    }

    /** For notifications: "1.2 mi" or "3.0 km". */
    fun formatDistance(meters: Double, useMiles: Boolean): String {
        return if (useMiles) {
            val miles = meters / 1609.344
            // Below 0.1 mi (about 161 m), the text switches to whole feet. For example, 100 m
            // becomes 328 ft.
            if (miles < 0.1) {
                "${(meters * 3.28084).roundToInt()} ft"
            } else {
                "%.1f mi".format(miles)
            }
        } else {
            // Metric output uses whole meters below 1000 and one-decimal kilometers above that.
            // For example, 1234 m becomes "1.2 km".
            if (meters < 1000) "${meters.roundToInt()} m"
            else "%.1f km".format(meters / 1000.0)
        }
    }

    /** For TTS: "1.2 miles" or "3.0 kilometers". */
    fun formatSpokenDistance(meters: Double, useMiles: Boolean): String {
        // Uses the same thresholds and rounding as formatDistance, with the unit words spelled out
        // for speech.
        return if (useMiles) {
            val miles = meters / 1609.344
            if (miles < 0.1) {
                "${(meters * 3.28084).roundToInt()} feet"
            } else {
                "%.1f miles".format(miles)
            }
        } else {
            if (meters < 1000) "${meters.roundToInt()} meters"
            else "%.1f kilometers".format(meters / 1000.0)
        }
    }
}
