package com.melritec.app.models

/**
 * The server's response envelope: data when success is true, error otherwise.
 */
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiError? = null
)

/** The error part of the envelope. */
data class ApiError(val code: String? = null, val message: String? = null)
