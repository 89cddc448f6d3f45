package com.melritec.app.models

/** The signed-in user. */
data class AuthUser(val id: String, val nickname: String? = null)
