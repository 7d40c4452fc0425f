/*
 * Creates two notification channels when constructed: a low-importance one for the persistent
 * monitor notification, and a high-importance, vibrating one for friend alerts. The monitor
 * notification opens MainActivity on tap and has a Stop action that sends ACTION_STOP to
 * AprsMonitorService. Friend alerts use one notification ID per callsign hash, so a newer report
 * from the same friend replaces the older alert. On Android 13 and later, posting is skipped
 * without the POST_NOTIFICATIONS permission.
 */
package com.example.aprsalert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class Notifier(private val ctx: Context) {

    companion object {
        const val CHANNEL_ALERTS = "aprs_alert_channel"
        const val CHANNEL_SERVICE = "aprs_service_channel"
        const val SERVICE_NOTIF_ID = 1001
    }

    /**
     * Creating a channel whose ID already exists does not reset an importance the user has
     * changed. Constructing several Notifiers therefore only refreshes the names and descriptions.
     */
    init {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val serviceChan = NotificationChannel(
            CHANNEL_SERVICE,
            "APRS Background Monitor",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps APRS-IS connection active in the background"
        }

        val alertChan = NotificationChannel(
            CHANNEL_ALERTS,
            "APRS Friend Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Pop-up alerts when monitored friends report their position"
            enableVibration(true)
        }

        nm.createNotificationChannel(serviceChan)
        nm.createNotificationChannel(alertChan)
    }

    fun buildServiceNotification(statusText: String): Notification {
        // Tap to open app
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity instance to the
            // front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent and refreshes its data.
        val openPending = PendingIntent.getActivity(
            ctx, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Stop action
        val stopIntent = Intent(ctx, AprsMonitorService::class.java).apply {
            action = AprsMonitorService.ACTION_STOP
        }
        val stopPending = PendingIntent.getService(
            ctx, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing means the user cannot swipe the notification away. Only the Stop action or the
        // service removes it.
        return NotificationCompat.Builder(ctx, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_aprs_alert)
            .setContentTitle("APRS Alert Monitor")
            .setContentText(statusText)
            .setOngoing(true)
            .setContentIntent(openPending)
            .addAction(0, "Stop", stopPending)
            .build()
    }

    /**
     * Posting again under the fixed SERVICE_NOTIF_ID replaces the shown status text in place
     * instead of adding a second notification.
     */
    fun updateServiceNotification(statusText: String) {
        if (!hasNotificationPermission()) return
        val nm = NotificationManagerCompat.from(ctx)
        nm.notify(SERVICE_NOTIF_ID, buildServiceNotification(statusText))
    }

    fun postFriendAlert(
        callsign: String,
        distanceMeters: Double?,
        bearingDeg: Double?,
        useMiles: Boolean,
        comment: String
    ) {
        if (!hasNotificationPermission()) return

        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using the callsign hash as the request code gives each friend its own PendingIntent. Two
        // callsigns with the same hash would share one.
        val openPending = PendingIntent.getActivity(
            ctx, callsign.hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Distance text needs both values. If either is null, the alert shows the fallback line,
        // which assumes the device has no own GPS fix yet.
        val line2 = if (distanceMeters != null && bearingDeg != null) {
            val d = GeoUtils.formatDistance(distanceMeters, useMiles)
            // The short compass label keeps the collapsed line compact, for example "1.2 mi NW".
            val dir = GeoUtils.shortCardinal(bearingDeg)
            "$d $dir"
        } else {
            "Position updated (waiting for your GPS)"
        }

        // The comment appears only in the expanded BigTextStyle view, as a second line. The
        // collapsed view shows line2 alone.
        val bigText = if (comment.isNotBlank()) "$line2\n$comment" else line2

        val notif = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_aprs_alert)
            .setContentTitle(callsign)
            .setContentText(line2)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .build()

        // The callsign hash as notification ID makes each new alert replace the previous one for
        // that callsign. setAutoCancel dismisses the alert when tapped.
        NotificationManagerCompat.from(ctx).notify(callsign.hashCode(), notif)
    }

    private fun hasNotificationPermission(): Boolean {
        // Before API 33 (TIRAMISU), notifications need no runtime permission, so the check reports
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            ctx,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}
