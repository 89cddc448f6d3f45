/*
 * Holds anchor label, mood and mode, an optional focus intent, and slots that default to empty.
 */
package com.melritec.app.models

data class ElasticSpaceData(
    val anchorLabel: String,
    val anchorMood: String,
    val mode: String,
    val focusIntent: String? = null,
    val slots: List<SpaceSlotData> = emptyList()
)
