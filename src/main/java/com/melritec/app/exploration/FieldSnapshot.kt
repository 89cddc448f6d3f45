/*
 * Bundles market state, reading preferences, speech flag and selected beacon id for acoustics.
 */
package com.melritec.app.exploration

import com.melritec.app.preferences.ReadingPreferences

data class FieldSnapshot(
    val state: MarketState,
    val prefs: ReadingPreferences,
    val speech: Boolean,
    val beacon: String?,
)
