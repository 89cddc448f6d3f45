/*
 * Immutable record of a traced spell pattern with its numeric scores and optional raw ink strokes.
 */
package com.melritec.app.models

import com.melritec.app.interaction.InkPoint

/**
 * Omitted optional fields default to null, and assisted defaults to false.
 */
data class SpellTracePayload(
    val pattern: String,
    val confidence: Double,
    val speed: Double,
    val stability: Double,
    val strokes: List<List<InkPoint>>? = null,
    val assisted: Boolean = false,
    val templateVersion: String? = null,
    val templateId: String? = null
)
