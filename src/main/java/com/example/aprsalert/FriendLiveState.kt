/*
 * Latest heard state for a callsign; a null distance or bearing shows as GPS pending.
 */
package com.example.aprsalert

data class FriendLiveState(
    val callsign: String,
    val lat: Double,
    val lon: Double,
    val distanceMeters: Double?,
    val bearingDeg: Double?,
    val lastHeardMs: Long,
    val rawComment: String = ""
)
