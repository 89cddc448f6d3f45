package com.melritec.app.models

/** Audio commands of one turn; every field stays null when the server leaves it out. */
data class AudioCommandsData(
    val ambient: String? = null,
    val spatialCues: List<SpatialCueData>? = null,
    val mood: String? = null,
    val footstepSurface: String? = null,
    val uiCue: String? = null,
    val guidanceIntensity: String? = null
)
