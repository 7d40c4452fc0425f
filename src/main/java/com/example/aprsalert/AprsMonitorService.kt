package com.example.aprsalert

import android.app.Service
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.text.format.DateFormat

/**
 * Foreground service that runs AprsClient, turns friends' positions into live state and alerts,
 * and feeds the phone's location to MonitorBus.
 */
class AprsMonitorService : Service() {

    companion object {
        const val ACTION_STOP = "com.example.aprsalert.STOP"
        const val ACTION_RECONNECT = "com.example.aprsalert.RECONNECT"
    }

    private lateinit var notifier: Notifier
    private lateinit var voice: VoiceAlert
    private lateinit var client: AprsClient
    private lateinit var locationManager: LocationManager
    private val locationListener = LocationListener { MonitorBus.setLocation(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifier = Notifier(this)
        voice = VoiceAlert(this)
        startForeground(Notifier.SERVICE_NOTIF_ID, notifier.buildServiceNotification("Starting..."))
        MonitorBus.setRunning(true)
        client = AprsClient(
            settingsProvider = { PrefsStore.loadSettings(this) },
            friendsProvider = { PrefsStore.loadFriends(this) },
            onStatus = { status ->
                MonitorBus.setStatus(status)
                notifier.updateServiceNotification(status)
            },
            onPosition = ::onPosition,
        )
        client.start()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, locationListener)
        } catch (_: SecurityException) {
            // Without the location permission friends still show, as "GPS pending".
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopSelf()
            ACTION_RECONNECT -> client.reconnect()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        client.stop()
        voice.shutdown()
        locationManager.removeUpdates(locationListener)
        MonitorBus.setRunning(false)
        super.onDestroy()
    }

    private fun onPosition(pos: AprsPosition) {
        val friend = PrefsStore.loadFriends(this).firstOrNull { it.enabled && it.matches(pos.callsign) } ?: return
        val settings = PrefsStore.loadSettings(this)
        val me = MonitorBus.myLocation.value
        val distance = me?.let { GeoUtils.distanceMeters(it.latitude, it.longitude, pos.lat, pos.lon) }
        val bearing = me?.let { GeoUtils.bearingDegrees(it.latitude, it.longitude, pos.lat, pos.lon) }
        val now = System.currentTimeMillis()
        MonitorBus.updateFriendState(FriendLiveState(friend.callsign, pos.lat, pos.lon, distance, bearing, now, pos.comment))
        val where = if (distance != null && bearing != null) {
            "${GeoUtils.formatDistance(distance, settings.useMiles)} ${GeoUtils.shortCardinal(bearing)}"
        } else {
            "%.4f, %.4f".format(pos.lat, pos.lon)
        }
        MonitorBus.appendLog("${DateFormat.format("HH:mm:ss", now)} ${pos.callsign} $where")

        // A radius of 0 alerts at any distance, and so does an unknown distance (no GPS fix yet).
        if (friend.maxAlertKm > 0 && distance != null && distance > friend.maxAlertKm * 1000) return
        if (settings.speakAlerts) voice.speakDistance(friend.copy(callsign = pos.callsign), distance, bearing, settings.useMiles)
        if (settings.popupNotifications) {
            notifier.postFriendAlert(pos.callsign, distance, bearing, settings.useMiles, pos.comment)
        }
    }
}
