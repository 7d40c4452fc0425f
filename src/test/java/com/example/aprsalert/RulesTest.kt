/*
 * Plain JUnit tests of callsign pattern matching, GeoUtils bearing, distance and text formatting,
 * the MonitorBus recent log, and AprsClient's status reports when its server refuses the
 * connection.
 */
package com.example.aprsalert

import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test
    fun friendCallsignMatching() {
        val wild = FriendConfig("K1ABC*")
        assertTrue(wild.matches("K1ABC") && wild.matches("k1abc-9") && FriendConfig("K1ABC-*").matches("K1ABC-7"))
        // A trailing star accepts the bare callsign or an SSID suffix, but not extra letters.
        assertFalse(wild.matches("K1ABCD"))
        assertTrue(FriendConfig(" k1abc ").matches("K1ABC"))
        assertFalse(FriendConfig("K1ABC").matches("K1ABC-9"))
        assertFalse(FriendConfig("").matches(""))
    }

    @Test
    fun directionsAndDistances() {
        assertEquals(90.0, GeoUtils.bearingDegrees(0.0, 0.0, 0.0, 1.0), 0.001)
        // One degree of latitude along a meridian is expected to come out at about 111.19 km.
        assertEquals(111.19, GeoUtils.distanceMeters(0.0, 0.0, 1.0, 0.0) / 1000, 0.01)
        assertEquals("north", GeoUtils.cardinalDirection(350.0))
        assertEquals("SW", GeoUtils.shortCardinal(225.0))
        // 25 m is 82 ft, and 1500 m is about 0.93 mi, shown with one decimal as 0.9.
        assertEquals(listOf("250 m", "1.5 km", "82 ft", "0.9 mi"),
            listOf(GeoUtils.formatDistance(250.0, false), GeoUtils.formatDistance(1500.0, false),
                GeoUtils.formatDistance(25.0, true), GeoUtils.formatDistance(1500.0, true)))
        assertEquals("1.5 kilometers", GeoUtils.formatSpokenDistance(1500.0, false))
        assertEquals("82 feet", GeoUtils.formatSpokenDistance(25.0, true))
    }

    @Test
    fun logKeepsTheFourNewestLines() {
        (1..5).forEach { MonitorBus.appendLog("line $it") }
        // Five appends leave the newest four, newest first, joined by newlines.
        assertEquals("line 5\nline 4\nline 3\nline 2", MonitorBus.recentLog.value)
    }

    @Test
    fun clientReportsARefusedConnectionAndRetries() {
        // Binding port 0 and closing it at once yields a free port with no listener, so connecting
        // is refused.
        val port = ServerSocket(0).use { it.localPort }
        val statuses = CopyOnWriteArrayList<String>()
        val client = AprsClient({ AppSettings(server = "localhost", port = port) }, { listOf(FriendConfig("K1ABC")) }, { statuses += it }, {})
        client.start()
        val end = System.currentTimeMillis() + 5000
        // Polls for up to five seconds until the connect message and the first failure status
        // arrive.
        while (statuses.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        client.stop()
        assertEquals("Connecting to localhost:$port...", statuses[0])
        assertTrue(statuses[1], statuses[1].startsWith("Disconnected: ") && statuses[1].endsWith(" (retrying...)"))
    }
}
