/*
 * Holds one station's position report: callsign, latitude, longitude and comment text.
 */
package com.example.aprsalert

data class AprsPosition(
    val callsign: String,
    val lat: Double,
    val lon: Double,
    val comment: String
)
