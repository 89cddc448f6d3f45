/*
 * Pairs a SessionData with the isNew flag; neither field has a default.
 */
package com.melritec.app.models

data class StartSessionResponse(
    val session: SessionData,
    val isNew: Boolean
)
