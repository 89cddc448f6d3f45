/*
 * Immutable exploration snapshot holding position, heading, progress sets, ending and abilities,
 * where the defaults describe a fresh arrival.
 */
package com.melritec.app.exploration

import com.melritec.app.models.JourneyAbilitiesData

data class MarketState(
    val revision: Int = 1,
    val x: Double = 9.0,
    val y: Double = 14.0,
    val heading: Double = 270.0,
    val flags: Set<String> = emptySet(),
    val discovered: Set<String> = emptySet(),
    val rewarded: Set<String> = emptySet(),
    val ending: String? = null,
    val abilities: JourneyAbilitiesData = JourneyAbilitiesData(),
    val lastEvent: String = "arrival",
)
