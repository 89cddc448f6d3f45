/*
 * Immutable snapshot of the current location id plus an optional time of day.
 */
package com.melritec.app.models

data class SessionState(
    val currentLocationId: String,
    val timeOfDay: String? = null
)
