package com.example.aprsalert

import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class AprsClientTest {

    @Test
    fun reconnectWhileConnectedKeepsTheNewConnection() {
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 10000 }
        val secondAccepted = CountDownLatch(1)
        val heard = LinkedBlockingQueue<String>()
        val client = AprsClient(
            { AppSettings(server = "localhost", port = server.localPort) },
            { listOf(FriendConfig("K1ABC")) },
            // The old loop reports its closed socket, then waits until the new one is connected.
            { if (it.startsWith("Disconnected")) secondAccepted.await(10, TimeUnit.SECONDS) },
            { heard.add(it.callsign) }
        )
        try {
            client.start()
            server.accept()
            client.reconnect()
            val second = server.accept()
            secondAccepted.countDown()
            // Time for the old loop to finish its cleanup.
            Thread.sleep(300)
            PrintWriter(second.getOutputStream(), true).println("K1ABC>APRS:!4903.50N/07201.75W>")
            assertEquals("K1ABC", heard.poll(10, TimeUnit.SECONDS))
        } finally {
            client.stop()
            server.close()
        }
    }
}
