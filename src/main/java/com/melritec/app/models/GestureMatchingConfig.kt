/*
 * Bundles algorithm, stroke order and score threshold with nullable sample point and window
 * counts.
 */
package com.melritec.app.models

data class GestureMatchingConfig(
    val algorithm: String,
    val strokeOrder: String,
    val scoreThreshold: Double,
    val samplePoints: Int? = null,
    val dtwWindow: Int? = null
)
