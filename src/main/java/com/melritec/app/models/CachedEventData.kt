/*
 * Pairs required narrative and action prompt strings with an optional audio URL.
 */
package com.melritec.app.models

data class CachedEventData(
    val audioUrl: String? = null,
    val narrative: String,
    val actionPrompt: String
)
