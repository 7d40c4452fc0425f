/*
 * Shows saved friends as RecyclerView rows, one per FriendConfig, each merged with that friend's
 * live status. The owner pushes data through submit, which replaces the whole snapshot and redraws
 * every row. onBindViewHolder reads the config, looks up its live state and fills in the distance,
 * voice and last-heard text. Row buttons hand the config or its position back through the three
 * constructor callbacks. Edits and deletes therefore happen in the owner, which must call submit
 * again to refresh the list.
 */
package com.example.aprsalert

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class FriendAdapter(
    private val onTest: (FriendConfig) -> Unit,
    private val onEdit: (index: Int, item: FriendConfig) -> Unit,
    private val onDelete: (index: Int) -> Unit
) : RecyclerView.Adapter<FriendAdapter.VH>() {

    private var items: List<FriendConfig> = emptyList()
    private var liveStates: Map<String, FriendLiveState> = emptyMap()
    private var useMiles: Boolean = false
    private var voiceLabels: Map<String, String> = emptyMap()

    fun submit(newItems: List<FriendConfig>, newLive: Map<String, FriendLiveState>, miles: Boolean, voices: List<VoiceOption>) {
        // Copied so that later changes to the caller's list don't reach the rows until the next
        // submit.
        items = newItems.toList()
        liveStates = newLive
        useMiles = miles
        // Turns the voice list into a name-to-label lookup; if two voices share a name, the last
        // label wins.
        voiceLabels = voices.associate { it.name to it.label }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
        return VH(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Looked up by the saved callsign text as is, not through FriendConfig.matches.
        val live = liveStates[item.callsign]

        holder.tvCall.text = item.callsign
        
        // Distance shows only when both distance and bearing exist; a live state missing either
        // one reads GPS pending.
        holder.tvDist.text = if (live?.distanceMeters != null && live.bearingDeg != null) {
            val distText = GeoUtils.formatDistance(live.distanceMeters, useMiles)
            val dirText = GeoUtils.shortCardinal(live.bearingDeg)
            "$distText $dirText"
        } else if (live != null) {
            "GPS pending"
        } else {
            "--"
        }

        val voiceName = voiceLabels[item.voiceName] ?: "Default System Voice"
        // Pitch is formatted with one decimal in the default locale, so 1.25 shows as 1.3.
        holder.tvVoice.text = "Voice: $voiceName (Pitch ${String.format("%.1f", item.pitch)}x)"

        holder.tvHeard.text = if (live != null) {
            // Relative phrase measured against the current clock, at a resolution of seconds.
            val timeStr = DateUtils.getRelativeTimeSpanString(live.lastHeardMs, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS)
            "Last heard: $timeStr"
        } else {
            "Not heard yet"
        }

        holder.btnTest.setOnClickListener { onTest(item) }
        // The position is fixed at bind time and is passed back as the list index.
        holder.btnEdit.setOnClickListener { onEdit(position, item) }
        holder.btnDelete.setOnClickListener { onDelete(position) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvCall: TextView = v.findViewById(R.id.tvFriendCallsign)
        val tvDist: TextView = v.findViewById(R.id.tvFriendDistance)
        val tvVoice: TextView = v.findViewById(R.id.tvFriendVoice)
        val tvHeard: TextView = v.findViewById(R.id.tvFriendHeard)
        val btnTest: MaterialButton = v.findViewById(R.id.btnFriendTest)
        val btnEdit: MaterialButton = v.findViewById(R.id.btnFriendEdit)
        val btnDelete: MaterialButton = v.findViewById(R.id.btnFriendDelete)
    }
}
