/*
 * Holds level, experience and stat values; a default instance starts at level 1 with 0 experience,
 * 20 needed for the next level, and mana and stamina at their maxima.
 */
package com.melritec.app.models

data class JourneyAbilitiesData(
    val level: Int = 1,
    val experience: Int = 0,
    val nextLevelExperience: Int = 20,
    val mana: Int = 24,
    val maxMana: Int = 24,
    val stamina: Int = 30,
    val maxStamina: Int = 30,
    val focus: Int = 10,
    val charm: Int = 5,
    val lastGain: Int = 0,
)
