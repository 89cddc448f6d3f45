/*
 * Holds one dialogue line with its character, emotion and position; only ttsUrl may be omitted,
 * and it defaults to null.
 */
package com.melritec.app.models

data class SceneDialogue(val characterId: String, val text: String, val emotion: String, val ttsUrl: String? = null, val spatialPosition: Vec3)
