/*
 * Pairs an id and a sound string with SpatialAudioParams, and every field is required.
 */
package com.melritec.app.models

data class SceneAudioSource(val id: String, val sound: String, val spatial: SpatialAudioParams)
