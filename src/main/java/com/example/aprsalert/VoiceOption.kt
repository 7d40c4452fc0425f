package com.example.aprsalert

/**
 * name is matched exactly against the engine's voice names.
 */
data class VoiceOption(
    /** Empty string means "use the system default voice". */
    val name: String,
    /** Human-readable label for the picker. */
    val label: String,
)
