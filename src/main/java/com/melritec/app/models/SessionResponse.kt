/*
 * Bundles an AuthUser with its expiresAt value, which is kept as a plain String rather than
 * parsed.
 */
package com.melritec.app.models

data class SessionResponse(val user: AuthUser, val expiresAt: String)
