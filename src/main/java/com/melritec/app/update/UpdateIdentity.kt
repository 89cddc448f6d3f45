/*
 * Holds package metadata that verifyIdentity compares for installed and candidate APKs.
 */
package com.melritec.app.update

data class UpdateIdentity(
    val name: String,
    val version: String?,
    val code: Long,
    val minSdk: Int,
    val signers: Set<String>
)
