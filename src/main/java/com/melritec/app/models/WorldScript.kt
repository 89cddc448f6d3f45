/*
 * Immutable record of a whole world, holding its scenes keyed by string.
 */
package com.melritec.app.models

/**
 * id, schemaVersion, name, startSceneId, lifecycle, createdAt and updatedAt are required; tags,
 * gestureTemplates and scenes default to empty, the rest to null.
 */
data class WorldScript(
    val id: String,
    val schemaVersion: String,
    val name: String,
    val description: String? = null,
    val tags: List<String> = emptyList(),
    val startSceneId: String,                       // Explicit entry point
    val gestureTemplates: Map<String, GestureTemplate> = emptyMap(),
    val scenes: Map<String, WorldScene> = emptyMap(),
    val lifecycle: WorldLifecycle,
    val characters: Map<String, WorldCharacter>? = null,
    val emotionArc: List<EmotionKeyframe>? = null,
    val extensions: Map<String, Any>? = null,
    val createdAt: String,
    val updatedAt: String
)
