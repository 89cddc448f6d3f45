package com.melritec.app.models

/** Spatial cue data. */
data class SpatialCueData(
    val sound: String,
    val direction: String,
    val distance: String,
    val purpose: String? = null
)
