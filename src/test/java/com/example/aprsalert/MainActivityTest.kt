package com.example.aprsalert

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun resetBus() {
        MonitorBus.setRunning(false)
        MonitorBus.setLocation(null)
    }

    private fun open(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The engine reports ready from its init listener, as a real one does after binding.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.row(index: Int): View {
        val rv = findViewById<RecyclerView>(R.id.rvFriends)
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun saveFriendDialog(callsign: String, maxKm: String = "") {
        val d = dialog()
        d.findViewById<EditText>(R.id.etFriendCallsign)!!.setText(callsign)
        d.findViewById<EditText>(R.id.etMaxKm)!!.setText(maxKm)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun opensOnMainScreenWithStatusAndEmptyList() {
        val a = open()
        assertEquals("Stopped", a.text(R.id.tvConnectionStatus))
        assertEquals("GPS: waiting for fix", a.text(R.id.tvGpsStatus))
        assertEquals("Friends (0/16)", a.text(R.id.tvFriendsHeader))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmptyFriends).visibility)
        assertEquals("Start Monitoring", a.text(R.id.btnToggleMonitor))
        MonitorBus.appendLog("12:00:00 K1ABC 2.0 km N")
        MonitorBus.setLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.0583; longitude = -72.1 })
        idle()
        assertTrue(a.text(R.id.tvRecentLog).startsWith("12:00:00 K1ABC"))
        assertEquals("GPS: 49.05830, -72.10000", a.text(R.id.tvGpsStatus))
    }

    @Test
    fun addsEditsTestsAndDeletesFriendsAndKeepsThem() {
        val a = open()
        a.window.decorView.click(R.id.btnAddFriend)
        saveFriendDialog("k1abc-9", "5")
        a.window.decorView.click(R.id.btnAddFriend)
        saveFriendDialog("W2XYZ*")
        a.window.decorView.click(R.id.btnAddFriend)
        saveFriendDialog("   ")
        assertEquals(listOf("K1ABC-9", "W2XYZ*"), PrefsStore.loadFriends(app).map { it.callsign })
        assertEquals(5.0, PrefsStore.loadFriends(app)[0].maxAlertKm, 0.0)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmptyFriends).visibility)

        a.row(0).click(R.id.btnFriendEdit)
        assertEquals("K1ABC-9", dialog().findViewById<EditText>(R.id.etFriendCallsign)!!.text.toString())
        saveFriendDialog("K1ABC-7", "5")
        assertEquals("K1ABC-7", PrefsStore.loadFriends(app)[0].callsign)

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        a.row(0).click(R.id.btnFriendTest)
        assertEquals("K 1 A B C dash 7 is 2.4 kilometers away, northeast", tts.lastSpokenText)

        a.row(1).click(R.id.btnFriendDelete)
        assertEquals(listOf("K1ABC-7"), PrefsStore.loadFriends(app).map { it.callsign })

        val reopened = open()
        assertEquals("Friends (1/16)", reopened.text(R.id.tvFriendsHeader))
        assertEquals("K1ABC-7", (reopened.row(0).findViewById<TextView>(R.id.tvFriendCallsign)).text.toString())
    }

    @Test
    fun addIsRefusedAtTheFriendLimit() {
        PrefsStore.saveFriends(app, (1..PrefsStore.MAX_FRIENDS).map { FriendConfig("K${it}ABC") })
        val a = open()
        val before = ShadowDialog.getLatestDialog()
        a.window.decorView.click(R.id.btnAddFriend)
        assertTrue(ShadowDialog.getLatestDialog() === before)
    }

    @Test
    fun settingsAreSavedShownAgainAndChangeUnits() {
        PrefsStore.saveFriends(app, listOf(FriendConfig("K1ABC")))
        MonitorBus.updateFriendState(FriendLiveState("K1ABC", 49.0, -72.0, 3218.688, 90.0, System.currentTimeMillis()))
        val a = open()
        assertEquals("3.2 km E", a.row(0).findViewById<TextView>(R.id.tvFriendDistance).text.toString())
        assertTrue(a.row(0).findViewById<TextView>(R.id.tvFriendHeard).text.startsWith("Last heard:"))

        a.window.decorView.click(R.id.btnSettings)
        var d = dialog()
        d.findViewById<EditText>(R.id.etMyCallsign)!!.setText("n0xyz")
        d.findViewById<EditText>(R.id.etServer)!!.setText("localhost")
        d.findViewById<CompoundButton>(R.id.swUseMiles)!!.isChecked = true
        d.findViewById<CompoundButton>(R.id.swSpeakAlerts)!!.isChecked = false
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(
            AppSettings(myCallsign = "N0XYZ", server = "localhost", useMiles = true, speakAlerts = false),
            PrefsStore.loadSettings(app),
        )
        assertEquals("2.0 mi E", a.row(0).findViewById<TextView>(R.id.tvFriendDistance).text.toString())
        a.window.decorView.click(R.id.btnSettings)
        d = dialog()
        assertEquals("N0XYZ", d.findViewById<EditText>(R.id.etMyCallsign)!!.text.toString())
        assertTrue(d.findViewById<CompoundButton>(R.id.swUseMiles)!!.isChecked)
    }

    @Test
    fun toggleAsksForPermissionsThenStartsAndStopsTheService() {
        val a = open()
        a.window.decorView.click(R.id.btnToggleMonitor)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        a.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        val start = shadowOf(app).nextStartedService
        assertEquals(AprsMonitorService::class.java.name, start.component!!.className)

        val service = Robolectric.buildService(AprsMonitorService::class.java, start).create().startCommand(0, 1)
        idle()
        assertEquals("Stop Monitoring", a.text(R.id.btnToggleMonitor))
        // Saved settings reach the running service, which logs in again.
        a.window.decorView.click(R.id.btnSettings)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(AprsMonitorService.ACTION_RECONNECT, shadowOf(app).nextStartedService.action)
        a.window.decorView.click(R.id.btnToggleMonitor)
        assertEquals(AprsMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        idle()
        assertEquals("Start Monitoring", a.text(R.id.btnToggleMonitor))
    }
}
