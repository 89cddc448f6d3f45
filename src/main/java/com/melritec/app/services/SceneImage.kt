/*
 * Read-only snapshot of one illustration; defaults describe an idle, empty image.
 */
package com.melritec.app.services

data class SceneImage(
    val key: String = "",
    val locationId: String = "",
    val status: String = "idle",
    val imageUrl: String? = null,
    val message: String? = null
)
