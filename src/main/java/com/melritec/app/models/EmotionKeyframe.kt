/*
 * Records tension, curiosity and comfort as Double values for a numbered scene.
 */
package com.melritec.app.models

data class EmotionKeyframe(
    val sceneNumber: Int,
    val tension: Double,
    val curiosity: Double,
    val comfort: Double
)
