/*
 * Holds one action as gesture, intent and hint strings, plus an optional kind.
 */
package com.melritec.app.models

data class AvailableAction(
    val gesture: String,
    val intent: String,
    val hint: String,
    val kind: String? = null
)
