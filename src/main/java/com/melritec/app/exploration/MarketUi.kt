/*
 * Pairs the world state with its display text, pause flag, beacon and ritual.
 */
package com.melritec.app.exploration

import com.melritec.app.models.SpellcastingOpportunityData

data class MarketUi(
    val world: MarketState,
    val text: String = "",
    val paused: Boolean = true,
    val beacon: String? = null,
    val ritual: SpellcastingOpportunityData? = null,
)
