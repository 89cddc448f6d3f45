/*
 * Immutable snapshot of the reading settings. Its defaults match the fallbacks
 * AppPreferences.read() uses for missing keys.
 */
package com.melritec.app.preferences

data class ReadingPreferences(
    val illustrations: Boolean = true,
    val haptics: Boolean = true,
    val keepAwake: Boolean = false,
    val largeText: Boolean = false,
    val ambience: Boolean = true,
    val nickname: String = "旅人",
    val speechSpeed: Float = 1f,
    val spatialAudio: Boolean = true,
    val soundEffects: Boolean = true,
    val touchZones: Boolean = true,
    val hapticStrength: Float = 0.65f
)
