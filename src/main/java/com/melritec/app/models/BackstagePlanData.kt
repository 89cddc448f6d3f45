/*
 * Groups four optional strings, each of which is null when omitted.
 */
package com.melritec.app.models

data class BackstagePlanData(
    val voicePersona: String? = null,
    val ambientStem: String? = null,
    val imagePrompt: String? = null,
    val artifactPrompt: String? = null
)
