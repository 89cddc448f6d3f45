package com.melritec.app.models

/** Space slot data. */
data class SpaceSlotData(
    val id: String,
    val intent: String,
    val label: String,
    val hint: String,
    val direction: String,
    val role: String,
    val gesture: String? = null,
    val boundary: String? = null,
    val distance: String? = null,
    val focusCue: String? = null,
    val rewardHint: String? = null
)
