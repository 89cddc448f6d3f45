/*
 * Bundles a token, its expiry as a string, the AuthUser and an isMock flag.
 */
package com.melritec.app.models

data class LoginResponse(
    val token: String,
    val expiresAt: String,
    val user: AuthUser,
    val isMock: Boolean,
)
