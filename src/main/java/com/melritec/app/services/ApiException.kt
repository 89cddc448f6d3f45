package com.melritec.app.services

/**
 * Exception thrown when an API call returns an error response.
 */
class ApiException(
    val statusCode: Int,
    val code: String,
    override val message: String,
    cause: Throwable? = null
) : Exception(message, cause)
