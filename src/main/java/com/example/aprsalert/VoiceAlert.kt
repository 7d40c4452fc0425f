package com.example.aprsalert

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

class VoiceAlert(context: Context) {

    private var tts: TextToSpeech? = null
    /**
     * Set from the init listener, which can run after the constructor returns; until then every
     * speak call is silently dropped.
     */
    @Volatile private var ready = false
    private var cachedVoices: List<Voice> = emptyList()

    init {
        tts = TextToSpeech(context.applicationContext) { status: Int ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                refreshVoices()
            }
        }
    }

    private fun refreshVoices() {
        val engine = tts ?: return
        // Any failure while listing voices yields an empty list, which the next options or speak
        // call retries.
        val all: List<Voice> = try {
            engine.voices?.toList() ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        // English voices first, then everything else. Within each group, sort by
        // locale name then voice name so speaker selection feels consistent.
        cachedVoices = all.sortedWith(
            compareBy(
                { it.locale.language != "en" },
                { it.isNetworkConnectionRequired },  // offline voices before online
                { it.locale.displayName },
                { it.name },
            ),
        )
    }

    /** Returns option list where the first entry is the system default placeholder. */
    fun getVoiceOptions(): List<VoiceOption> {
        // Voices read before the engine was ready leave the cache empty, so fetch again once it
        // is.
        if (ready && cachedVoices.isEmpty()) refreshVoices()
        // Index 0 is always the default entry; its empty name makes speakRaw fall back to the
        // device locale.
        val opts = mutableListOf(VoiceOption("", "Default System Voice"))
        cachedVoices.forEachIndexed { idx, v ->
            val onlineMark = if (v.isNetworkConnectionRequired) " [online]" else ""
            val tag = v.name.substringAfterLast("-").take(12)
            // Numbering starts at 1 because the default entry comes first.
            opts += VoiceOption(
                name = v.name,
                label = "${idx + 1}. ${v.locale.displayName} ($tag)$onlineMark",
            )
        }
        return opts
    }

    /** Speaks the proximity phrase for [friend] using their configured voice/pitch/rate. */
    fun speakDistance(
        friend: FriendConfig,
        distanceMeters: Double?,
        bearingDeg: Double?,
        useMiles: Boolean,
    ) {
        val call = formatCallsignForSpeech(friend.callsign)
        val text: String
        if (distanceMeters != null && bearingDeg != null) {
            val dist = GeoUtils.formatSpokenDistance(distanceMeters, useMiles)
            val dir = GeoUtils.cardinalDirection(bearingDeg)
            text = "$call is $dist away, $dir"
        } else {
            text = "$call beacon received"
        }
        speakRaw(text, friend.voiceName, friend.pitch, friend.speechRate, friend.callsign)
    }

    /** Previews a voice with a sample proximity phrase. */
    fun testVoice(callsign: String, voiceName: String, pitch: Float, rate: Float) {
        val call = formatCallsignForSpeech(callsign.ifBlank { "W1AW" })
        speakRaw(
            "$call is 2.4 kilometers away, northeast",
            voiceName, pitch, rate,
            utteranceId = "test_${System.currentTimeMillis()}",
        )
    }

    private fun speakRaw(text: String, voiceName: String, pitch: Float, rate: Float, utteranceId: String) {
        val engine = tts ?: return
        if (!ready) return
        if (cachedVoices.isEmpty()) refreshVoices()
        if (voiceName.isNotBlank()) {
            // An unknown name leaves whatever voice the engine last used.
            cachedVoices.firstOrNull { it.name == voiceName }?.let {
                try { engine.voice = it } catch (_: Exception) {}
            }
        } else {
            // Default system voice: use the device default locale.
            try { engine.language = Locale.getDefault() } catch (_: Exception) {}
        }
        // Out-of-range values are clamped, e.g. 3.0 becomes 2.0 and 0.1 becomes 0.5.
        engine.setPitch(pitch.coerceIn(0.5f, 2.0f))
        engine.setSpeechRate(rate.coerceIn(0.5f, 2.0f))
        // Alerts queue behind earlier speech instead of cutting it off.
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId)
    }

    /**
     * Spells callsigns letter-by-letter so SSID and prefix are unambiguous, e.g.
     *   "N0CALL-9"  spoken as "N 0 C A L L dash 9"
     *   "W1AW"      spoken as "W 1 A W"
     */
    private fun formatCallsignForSpeech(callsign: String): String {
        val upper = callsign.uppercase(Locale.ROOT)
        // "n0-9" becomes "N 0 dash 9"; each original space turns into an empty item, leaving double
        // spaces.
        val spaced = upper.toCharArray()
            .joinToString(" ") { ch -> if (ch == ' ') "" else ch.toString() }.replace("-", "dash")
        // Collapse repeated whitespace from the join.
        return spaced.replace(Regex("\\s+"), " ").trim()
    }

    fun shutdown() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {}
        // TTS is only created in init, so after this every speak call does nothing.
        tts = null
        ready = false
    }
}
