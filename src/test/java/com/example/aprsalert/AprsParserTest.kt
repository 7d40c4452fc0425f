package com.example.aprsalert

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AprsParserTest {

    private fun assertPosition(line: String, call: String, lat: Double, lon: Double, comment: String) {
        val p = AprsParser.parse(line)!!
        assertEquals(call, p.callsign)
        assertEquals(lat, p.lat, 0.0001)
        assertEquals(lon, p.lon, 0.0001)
        assertEquals(comment, p.comment)
    }

    @Test
    fun plainAndTimestampedPositions() {
        assertPosition("k1abc-9>APRS,TCPIP*,qAC,T2:!4903.50N/07201.75W>On the road", "K1ABC-9", 49.0583, -72.0292, "On the road")
        assertPosition("VK2XYZ>APRS:=3352.00S\\15112.50E-", "VK2XYZ", -33.8667, 151.2083, "")
        assertPosition("K1ABC>APRS:@092345z4903.50N/07201.75W>Timed", "K1ABC", 49.0583, -72.0292, "Timed")
        assertNull(AprsParser.parse("K1ABC>APRS:@0923"))
    }

    @Test
    fun compressedPosition() {
        assertPosition("K1ABC>APRS:!/5L!!<*e7>7P[Compressed", "K1ABC", 49.5, -72.75, "Compressed")
    }

    @Test
    fun micEPositions() {
        // 49 03.50 N, 072 01.75 W; minutes under 10 come as 60 and up.
        assertPosition("K1ABC-9>490S5P,WIDE1-1:`dYgl\"4>/Hello", "K1ABC-9", 49.0583, -72.0292, "Hello")
        // 'L' in the 4th to 6th places stands for South, no 100 degree offset, and East.
        assertPosition("VK2XYZ>490L5L:`dYgl\"4>/", "VK2XYZ", -49.0083, 72.0292, "")
        assertNull(AprsParser.parse("K1ABC>49:`dYgl\"4>/"))
    }

    @Test
    fun rejectsWhatIsNoPosition() {
        assertNull(AprsParser.parse("# aprsc 2.1.14"))
        assertNull(AprsParser.parse("no sender here"))
        assertNull(AprsParser.parse("K1ABC>APRS:>Status text"))
        assertNull(AprsParser.parse("K1ABC>APRS:!not a position at all"))
    }
}
