package com.melritec.app.interaction

/**
 * One talisman tracing template: the strokes in 0..1 coordinates of a 0.6-aspect paper, in
 * tracing order, with where the original image comes from.
 */
data class TalismanTemplate(
    val id: String,
    val name: String,
    val provenance: String,
    val sourceUrl: String,
    val licenseNote: String,
    val strokes: List<List<InkPoint>>,
)
