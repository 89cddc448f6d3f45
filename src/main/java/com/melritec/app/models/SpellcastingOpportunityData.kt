/*
 * Immutable value for one spellcasting opportunity; equality compares all eight fields.
 */
package com.melritec.app.models

/**
 * Only the two hints and powerLimited have defaults, so callers must supply every string.
 */
data class SpellcastingOpportunityData(
    val id: String,
    val title: String,
    val prompt: String,
    val recommendedPattern: String,
    val threat: String,
    val rewardHint: String? = null,
    val failForwardHint: String? = null,
    val powerLimited: Boolean = false
)
