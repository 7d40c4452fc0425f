/*
 * Shares live monitor state as read-only StateFlows backed by private mutable flows, which only
 * the setter methods write. Collectors see each new value. Every change to the friend map replaces
 * the whole map instead of mutating it. StateFlow only emits a value that is unequal to the
 * current one, so replacing the map is what makes the change visible.
 */
package com.example.aprsalert

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton StateFlow bus through which UI and Service share live status.
 */
object MonitorBus {
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    private val _connectionStatus = MutableStateFlow("Stopped")
    val connectionStatus: StateFlow<String> = _connectionStatus.asStateFlow()

    private val _myLocation = MutableStateFlow<Location?>(null)
    val myLocation: StateFlow<Location?> = _myLocation.asStateFlow()

    private val _liveStates = MutableStateFlow<Map<String, FriendLiveState>>(emptyMap())
    val liveStates: StateFlow<Map<String, FriendLiveState>> = _liveStates.asStateFlow()

    private val _recentLog = MutableStateFlow("Waiting for packets...")
    val recentLog: StateFlow<String> = _recentLog.asStateFlow()

    fun setRunning(running: Boolean) {
        _isRunning.value = running
        // Stopping also resets the status text, so a stopped monitor never shows an old connection
        // status.
        if (!running) _connectionStatus.value = "Stopped"
    }

    fun setStatus(status: String) {
        _connectionStatus.value = status
    }

    fun appendLog(line: String) {
        // Keep only the 4 most recent lines, newest first.
        val current = _recentLog.value.lines().filter { it.isNotBlank() && it != "Waiting for packets..." }
        // The new line goes first and the oldest lines fall off. For example, lines [a, b, c, d]
        // plus a new line e become [e, a, b, c].
        val newLines = (listOf(line) + current).take(4)
        _recentLog.value = newLines.joinToString("\n")
    }

    fun setLocation(loc: Location?) {
        _myLocation.value = loc
        // Re-compute distance for all existing friend states when our location changes.
        if (loc != null) {
            // Recomputes distance and bearing from the new own position to each friend's last
            // reported lat/lon. A null location updates only myLocation and leaves the friend
            // values as they were.
            val updated = _liveStates.value.mapValues { (_, state) ->
                val d = GeoUtils.distanceMeters(loc.latitude, loc.longitude, state.lat, state.lon)
                val b = GeoUtils.bearingDegrees(loc.latitude, loc.longitude, state.lat, state.lon)
                state.copy(distanceMeters = d, bearingDeg = b)
            }
            _liveStates.value = updated
        }
    }

    fun updateFriendState(state: FriendLiveState) {
        // Builds a new map so the StateFlow sees a new value. A state with an existing callsign
        // replaces that friend's entry.
        val map = _liveStates.value.toMutableMap()
        map[state.callsign] = state
        _liveStates.value = map
    }
}
