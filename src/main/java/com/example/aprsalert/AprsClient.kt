package com.example.aprsalert

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Connects to an APRS-IS server and asks for packets from only your friend
 * callsigns using the server-side "b/..." callsign filter.
 *
 * APRS-IS protocol basics:
 *   - Connect to <server>:<port>
 *   - Login: "user <mycall> pass <passcode> vers <app> <ver> filter b/<call1>/<call2>"
 *   - Then lines stream in; filter out ones starting with "#" (server messages)
 */
class AprsClient(
    private val settingsProvider: () -> AppSettings,
    private val friendsProvider: () -> List<FriendConfig>,
    private val onStatus: (String) -> Unit,
    private val onPosition: (AprsPosition) -> Unit
) {
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var socket: Socket? = null

    fun start() {
        // Cancels any earlier loop and closes its socket, so only one connection runs at a time.
        stop()
        job = scope.launch {
            while (isActive) {
                val settings = settingsProvider()
                // Re-read on every pass, so changed settings or friends apply at the next connect.
                val friends = friendsProvider().filter { it.enabled }.map { it.callsign.trim().uppercase() }
                if (friends.isEmpty()) {
                    onStatus("Add at least 1 friend callsign to start monitoring")
                    // With no enabled friends, check again every 3 s instead of connecting.
                    delay(3000)
                    continue
                }
                val s = Socket()
                try {
                    onStatus("Connecting to ${settings.server}:${settings.port}...")
                    // Stored before connect so stop() can close it and unblock a pending connect
                    // or read.
                    socket = s
                    s.connect(InetSocketAddress(settings.server, settings.port), 10000)
                    // readLine throws after 90 s of silence, which leads to the retry path.
                    s.soTimeout = 90000
                    val out = PrintWriter(s.getOutputStream(), true)
                    // For example, friends K1ABC and W2XYZ give "b/K1ABC/W2XYZ".
                    val filter = "b/" + friends.joinToString("/")
                    out.println("user ${settings.myCallsign} pass ${settings.passcode} vers APRSAlert 1.0 filter $filter")
                    onStatus("Connected (${friends.size} friend filter active)")

                    val reader = BufferedReader(InputStreamReader(s.getInputStream()))
                    while (isActive) {
                        // Null means the server closed the stream; leave the loop and retry after
                        // 5 s.
                        val line = reader.readLine() ?: break
                        if (line.startsWith("#")) continue
                        val pos = AprsParser.parse(line) ?: continue
                        onPosition(pos)
                    }
                } catch (e: CancellationException) {
                    // Rethrow so cancellation ends the coroutine instead of being reported as a
                    // disconnect.
                    throw e
                } catch (e: Exception) {
                    onStatus("Disconnected: ${e.message ?: "connection error"} (retrying...)")
                } finally {
                    // Only this loop's own socket: after reconnect() the field may hold the new one.
                    try { s.close() } catch (_: Exception) {}
                    if (socket === s) socket = null
                }
                if (isActive) delay(5000)
            }
        }
    }

    /** Call this when settings change so we reconnect with the new filter. */
    fun reconnect() {
        start() // start() stops the existing connection first
    }

    fun stop() {
        job?.cancel()
        job = null
        // Closing the socket unblocks a blocking read that cancelling the job alone does not
        // interrupt.
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }
}
