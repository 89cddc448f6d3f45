/*
 * Carries narrative text and an action prompt; deferPlayback defaults to false.
 */
package com.melritec.app.models

data class TextEventData(
    val narrative: String,
    val actionPrompt: String,
    val deferPlayback: Boolean = false
)
