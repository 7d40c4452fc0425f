/*
 * Persists AppSettings and the friend list as two JSON strings in one private SharedPreferences
 * file. Loading falls back to defaults for each missing field through the opt* getters. Saving
 * trims values and replaces empty strings with the same defaults the loader uses. Friend callsigns
 * are uppercased, and the friend list is capped at MAX_FRIENDS on both read and write.
 */
package com.example.aprsalert

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PrefsStore {
    private const val PREFS_NAME = "aprs_alert_prefs"
    private const val KEY_SETTINGS = "settings_json"
    private const val KEY_FRIENDS = "friends_json"
    const val MAX_FRIENDS = 16

    fun loadSettings(context: Context): AppSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If no settings have been stored yet, the constructor defaults of AppSettings are
        // returned.
        val raw = prefs.getString(KEY_SETTINGS, null) ?: return AppSettings()
        // opt* returns the given default for a missing key or an unconvertible value. Malformed
        // JSON throws in the JSONObject constructor, and that case falls back to all defaults.
        return try {
            val obj = JSONObject(raw)
            AppSettings(
                myCallsign = obj.optString("myCallsign", "N0CALL"),
                passcode = obj.optString("passcode", "-1"),
                server = obj.optString("server", "rotate.aprs2.net"),
                port = obj.optInt("port", 14580),
                useMiles = obj.optBoolean("useMiles", false),
                speakAlerts = obj.optBoolean("speakAlerts", true),
                popupNotifications = obj.optBoolean("popupNotifications", true),
            )
        } catch (e: Exception) {
            AppSettings()
        }
    }

    fun saveSettings(context: Context, settings: AppSettings) {
        val obj = JSONObject()
        obj.put("myCallsign", settings.myCallsign.trim().uppercase().ifEmpty { "N0CALL" })
        obj.put("passcode", settings.passcode.trim().ifEmpty { "-1" })
        obj.put("server", settings.server.trim().ifEmpty { "rotate.aprs2.net" })
        obj.put("port", settings.port)
        obj.put("useMiles", settings.useMiles)
        obj.put("speakAlerts", settings.speakAlerts)
        obj.put("popupNotifications", settings.popupNotifications)

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // following load already sees the new settings.
        prefs.edit().putString(KEY_SETTINGS, obj.toString()).apply()
    }

    fun loadFriends(context: Context): MutableList<FriendConfig> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_FRIENDS, null) ?: return mutableListOf()
        val list = mutableListOf<FriendConfig>()
        return try {
            val arr = JSONArray(raw)
            // Reads at most the first 16 array entries. Skipped blank entries still use up those
            // slots, so 17 stored entries with a blank first one load as 15 friends.
            for (i in 0 until arr.length().coerceAtMost(MAX_FRIENDS)) {
                val obj = arr.getJSONObject(i)
                val cs = obj.optString("callsign", "").trim().uppercase()
                if (cs.isEmpty()) continue
                list.add(
                    FriendConfig(
                        callsign = cs,
                        voiceName = obj.optString("voiceName", ""),
                        pitch = obj.optDouble("pitch", 1.0).toFloat(),
                        speechRate = obj.optDouble("speechRate", 1.0).toFloat(),
                        maxAlertKm = obj.optDouble("maxAlertKm", 0.0),
                        enabled = obj.optBoolean("enabled", true),
                    )
                )
            }
            list
        } catch (e: Exception) {
            // If an element fails to parse, for example a non-object entry that makes
            // getJSONObject throw, the friends read so far are returned and the rest are dropped.
            list
        }
    }

    fun saveFriends(context: Context, friends: List<FriendConfig>) {
        val arr = JSONArray()
        // Only the first MAX_FRIENDS entries are written. Blank callsigns are still saved, and
        // loadFriends skips them later.
        for (f in friends.take(MAX_FRIENDS)) {
            val obj = JSONObject()
            obj.put("callsign", f.callsign.trim().uppercase())
            obj.put("voiceName", f.voiceName)
            obj.put("pitch", f.pitch.toDouble())
            obj.put("speechRate", f.speechRate.toDouble())
            obj.put("maxAlertKm", f.maxAlertKm)
            obj.put("enabled", f.enabled)
            arr.put(obj)
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_FRIENDS, arr.toString()).apply()
    }
}
