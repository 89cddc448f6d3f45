package com.melritec.app.ui.screens

/**
 * Display text for one world, as built by buildWorldPresentation.
 */
data class WorldPresentation(
    val isFeatured: Boolean,
    val badge: String?,
    val statsText: String,
    val capabilityText: String?,
    val pathTitles: List<String>,
    val pathPreviewText: String?,
    val primaryCta: String,
)
