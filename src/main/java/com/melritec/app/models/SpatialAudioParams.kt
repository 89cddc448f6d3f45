package com.melritec.app.models

/** Spatial audio parameters. */
data class SpatialAudioParams(
    val position: Vec3,
    val gain: Double? = null,
    val spread: Double? = null,
    val reverbMix: Double? = null,
    val loop: Boolean? = null
)
