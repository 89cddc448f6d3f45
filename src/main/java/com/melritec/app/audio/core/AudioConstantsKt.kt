@file:JvmName("AudioConstantsKt")

package com.melritec.app.audio.core

/**
 * Throws IllegalArgumentException when min exceeds max, as coerceIn does.
 */
internal fun Float.clamped(min: Float, max: Float): Float = coerceIn(min, max)
