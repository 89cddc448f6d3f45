/*
 * Describes a session tied to a world; state defaults to null and totalActions to zero when
 * omitted.
 */
package com.melritec.app.models

data class SessionData(
    val id: String,
    val worldId: String,
    val state: SessionState? = null,
    val totalActions: Int = 0
)
