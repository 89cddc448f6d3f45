/*
 * Only draftRevision is required; publishedVersionId defaults to null and versions to empty.
 */
package com.melritec.app.models

data class WorldLifecycle(
    val draftRevision: Int,
    val publishedVersionId: String? = null,
    val versions: List<WorldVersionMeta> = emptyList()
)
