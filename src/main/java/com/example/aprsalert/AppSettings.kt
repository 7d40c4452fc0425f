/*
 * Holds the login, server and alert preferences that AprsClient reads again before each connection
 * attempt.
 */
package com.example.aprsalert

data class AppSettings(
    val myCallsign: String = "N0CALL",
    val passcode: String = "-1",
    val server: String = "rotate.aprs2.net",
    val port: Int = 14580,
    val useMiles: Boolean = false,
    val speakAlerts: Boolean = true,
    val popupNotifications: Boolean = true
)
