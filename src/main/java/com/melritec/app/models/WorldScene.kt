/*
 * Immutable record of one scene's narration, media, gestures, transitions and dialogue.
 */
package com.melritec.app.models

/**
 * Only id, title and narration lack defaults; every other field defaults to null or an empty list.
 */
data class WorldScene(
    val id: String,
    val title: String,
    val narration: String,
    val ambientSound: String? = null,
    val image: SceneImage? = null,
    val sources: List<SceneAudioSource> = emptyList(),
    val supportedGestures: List<GestureSpec> = emptyList(),
    val transitions: List<SceneTransition> = emptyList(),
    val location: String? = null,
    val mood: String? = null,
    val dialogues: List<SceneDialogue>? = null,
    val dynamicExpandable: Boolean? = null
)
