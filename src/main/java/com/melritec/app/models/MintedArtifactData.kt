/*
 * Describes one artifact with plain string fields for kind, rarity and source action; only
 * imagePrompt may be null.
 */
package com.melritec.app.models

data class MintedArtifactData(
    val id: String,
    val kind: String,
    val name: String,
    val rarity: String,
    val summary: String,
    val imagePrompt: String? = null,
    val shareCaption: String,
    val sourceAction: String,
)
