/*
 * Pairs a writing sample with its matching config under an id and label; description and tags
 * default to null.
 */
package com.melritec.app.models

data class GestureTemplate(
    val id: String,
    val label: String,
    val description: String? = null,
    val sample: GestureWritingSample,
    val matching: GestureMatchingConfig,
    val tags: List<String>? = null,
)
