/*
 * Holds one world version's metadata: identity, creation time, content counts, start scene,
 * schema, and an optional note and draft revision.
 */
package com.melritec.app.models

data class WorldVersionMeta(
    val versionId: String,
    val createdAt: String,
    val note: String? = null,
    val sceneCount: Int,
    val templateCount: Int,
    val startSceneId: String,
    val schemaVersion: String,
    val fromDraftRevision: Int? = null
)
