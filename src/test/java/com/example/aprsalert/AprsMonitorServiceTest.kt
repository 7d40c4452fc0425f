package com.example.aprsalert

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AprsMonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private lateinit var service: ServiceController<AprsMonitorService>
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        server.soTimeout = 10000
        PrefsStore.saveSettings(app, AppSettings(server = "localhost", port = server.localPort))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        MonitorBus.setLocation(null)
    }

    @After
    fun tearDown() {
        service.destroy()
        server.close()
    }

    private fun start() {
        service = Robolectric.buildService(AprsMonitorService::class.java).create().startCommand(0, 1)
        // The engine reports ready from its init listener, as a real one does after binding.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private class Client(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        val login: String = reader.readLine()
        val out = PrintWriter(socket.getOutputStream(), true)
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun simulateFix(lat: Double, lon: Double) {
        // Past the 5 s between updates that the service asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val fix = location(lat, lon).apply { elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun location(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun logsInWithFriendFilterThenTracksAndAlertsOnAFriend() {
        PrefsStore.saveFriends(app, listOf(FriendConfig("K1ABC*", maxAlertKm = 50.0), FriendConfig("W2XYZ", enabled = false)))
        start()
        val client = Client(server.accept())
        assertTrue(client.login, client.login.startsWith("user N0CALL pass -1 vers "))
        assertTrue(client.login, client.login.endsWith(" filter b/K1ABC*"))
        waitFor("connected status") { MonitorBus.connectionStatus.value == "Connected (1 friend filter active)" }
        waitFor("status notification") {
            notifications.getNotification(Notifier.SERVICE_NOTIF_ID)?.let(::text) == "Connected (1 friend filter active)"
        }

        // My own position comes from the location updates the service asked for.
        simulateFix(49.0, -72.0)
        assertEquals(49.0, MonitorBus.myLocation.value!!.latitude, 0.0)

        client.out.println("W2XYZ>APRS,TCPIP*:!4903.50N/07201.75W-disabled friend")
        client.out.println("K1ABC-9>APRS,TCPIP*:!4903.50N/07201.75W>On the road")
        // The alert comes last, after the live state and the log line.
        waitFor("alert") { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "K1ABC-9" } }
        val state = MonitorBus.liveStates.value.getValue("K1ABC*")
        assertEquals(6.83, state.distanceMeters!! / 1000, 0.01)
        assertEquals("On the road", state.rawComment)
        assertTrue("W2XYZ" !in MonitorBus.liveStates.value)
        assertTrue(MonitorBus.recentLog.value, MonitorBus.recentLog.value.lines()[0].endsWith(" K1ABC-9 6.8 km N"))
        assertEquals(listOf("K 1 A B C dash 9 is 6.8 kilometers away, north"), spoken())

        // A new fix of mine works out the friend's distance again.
        simulateFix(49.0583, -72.1)
        val moved = MonitorBus.liveStates.value.getValue("K1ABC*")
        assertEquals(5.16, moved.distanceMeters!! / 1000, 0.01)
        assertEquals(90.0, moved.bearingDeg!!, 0.1)
    }

    @Test
    fun noAlertBeyondTheRadiusOrWithAlertsSwitchedOff() {
        val friends = listOf(FriendConfig("K2AAA", maxAlertKm = 1.0), FriendConfig("K2BBB"), FriendConfig("K2CCC"))
        PrefsStore.saveFriends(app, friends)
        PrefsStore.saveSettings(app, PrefsStore.loadSettings(app).copy(speakAlerts = false, popupNotifications = false))
        MonitorBus.setLocation(location(49.0, -72.0))
        start()
        val client = Client(server.accept())
        client.out.println("K2BBB>APRS:!4903.50N/07201.75W>")
        waitFor("friend heard with alerts off") { "K2BBB" in MonitorBus.liveStates.value }

        PrefsStore.saveSettings(app, PrefsStore.loadSettings(app).copy(speakAlerts = true, popupNotifications = true))
        client.out.println("K2AAA>APRS:!4903.50N/07201.75W>")
        client.out.println("K2CCC>APRS:!4903.50N/07201.75W>")
        // Packets are handled in order, so once K2CCC's alert is out the other two are done.
        waitFor("alert") { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "K2CCC" } }
        assertTrue("K2AAA" in MonitorBus.liveStates.value)
        assertEquals(listOf("K 2 C C C is 6.8 kilometers away, north"), spoken())
        assertEquals(1, notifications.allNotifications.count { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("K2") })
    }

    @Test
    fun waitsWithoutFriendsAndReconnectsWithTheNewFilter() {
        start()
        waitFor("no-friend status") { MonitorBus.connectionStatus.value == "Add at least 1 friend callsign to start monitoring" }
        assertTrue(MonitorBus.isRunning.value)

        PrefsStore.saveFriends(app, listOf(FriendConfig("K3CCC"), FriendConfig("K3DDD")))
        service.withIntent(Intent(AprsMonitorService.ACTION_RECONNECT)).startCommand(0, 2)
        assertTrue(Client(server.accept()).login.endsWith(" filter b/K3CCC/K3DDD"))
    }

    @Test
    fun notificationOpensTheAppAndItsStopActionStopsTheService() {
        start()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("Stop", notification.actions[0].title)
        val stop = shadowOf(notification.actions[0].actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(false, MonitorBus.isRunning.value)
        assertEquals("Stopped", MonitorBus.connectionStatus.value)
        simulateFix(1.0, 2.0)
        assertNull(MonitorBus.myLocation.value)
    }
}
