/*
 * Holds seven optional progress values; every field defaults to null, so callers can pass any
 * subset by name.
 */
package com.melritec.app.models

data class PlotProgressData(
    val mainObjective: String? = null,
    val immediateObjective: String? = null,
    val currentBeat: String? = null,
    val driftStatus: String? = null,
    val driftTurns: Int? = null,
    val recenterHint: String? = null,
    val suggestedDirection: String? = null
)
