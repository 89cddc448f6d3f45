/*
 * Holds an image reference as a cdn string, with an optional prompt that defaults to null.
 */
package com.melritec.app.models

data class SceneImage(val cdn: String, val prompt: String? = null)
