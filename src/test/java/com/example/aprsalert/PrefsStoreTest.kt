/*
 * Robolectric tests that save through PrefsStore, load back from the test application's shared
 * preferences and check how friend lists are cleaned and how bad settings revert to defaults.
 */
package com.example.aprsalert

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun friendsAreCappedAndBlankCallsignsDropped() {
        PrefsStore.saveFriends(app, (1..20).map { FriendConfig(if (it == 2) " " else "k${it}abc", pitch = 1.5f) })
        val loaded = PrefsStore.loadFriends(app)
        // Twenty entries with the second one blank are expected to load as one less than the cap.
        assertEquals(PrefsStore.MAX_FRIENDS - 1, loaded.size)
        assertEquals(FriendConfig("K1ABC", pitch = 1.5f), loaded[0])
    }

    @Test
    fun blankOrUnreadableSettingsFallBackToDefaults() {
        PrefsStore.saveSettings(app, AppSettings(myCallsign = " ", passcode = "", server = "", useMiles = true))
        assertEquals(AppSettings(useMiles = true), PrefsStore.loadSettings(app))
        // Overwriting the stored JSON with a malformed value, committed synchronously, must reset
        // every setting, useMiles included.
        app.getSharedPreferences("aprs_alert_prefs", 0).edit().putString("settings_json", "{broken").commit()
        assertEquals(AppSettings(), PrefsStore.loadSettings(app))
    }
}
