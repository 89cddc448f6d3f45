/*
 * Fixes the five allowed speech speeds and maps any float to one of them and its label.
 */
package com.melritec.app.preferences

object SpeechSpeed {
    val options = listOf(1f, 1.2f, 1.5f, 2f, 3f)

    // Unknown values fall back to normal speed.
    fun normalize(value: Float): Float = options.firstOrNull { it == value } ?: 1f

    /**
     * Values off the list, such as 1.3, normalize to 1 and show "1×".
     */
    fun label(value: Float): String = when (normalize(value)) {
        1.2f -> "1.2×"
        1.5f -> "1.5×"
        2f -> "2×"
        3f -> "3×"
        else -> "1×"
    }
}
