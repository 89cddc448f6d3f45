/*
 * Immutable character record whose four string fields are all required.
 */
package com.melritec.app.models

data class WorldCharacter(
    val id: String,
    val name: String,
    val voiceId: String,
    val description: String
)
