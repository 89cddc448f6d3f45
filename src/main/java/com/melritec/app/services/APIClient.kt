package com.melritec.app.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.melritec.app.models.ApiResponse
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Central HTTP client for API calls.
 *
 * Uses OkHttp under the hood with Gson for JSON serialization/deserialization.
 * Handles auth tokens, response envelope unwrapping, and error normalization.
 *
 * The Type overload handles nested generic types that are erased at runtime.
 */
object APIClient {

    private val baseUrl: String = "https://api.backend.example/api"

    private val gson: Gson = GsonBuilder()
        .create()

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so a token set on one thread is seen by requests running on IO threads.
     */
    @Volatile
    private var authToken: String? = null

    /**
     * Set the auth token for all subsequent requests.
     */
    fun setToken(token: String) {
        authToken = token
    }

    /**
     * Clear the auth token.
     */
    fun clearToken() {
        authToken = null
    }

    /**
     * Whether a non-empty token is currently set.
     */
    val hasToken: Boolean
        get() = !authToken.isNullOrEmpty()

    /**
     * The underlying OkHttpClient.
     */
    val client: OkHttpClient
        get() = httpClient

    /**
     * Get the base URL for constructing request URLs.
     */
    fun getBaseUrl(): String = baseUrl

    /**
     * Get the Gson instance for JSON serialization/deserialization.
     */
    fun getGson(): Gson = gson

    /**
     * Make an HTTP request and decode the response envelope.
     *
     * The response Type describes the whole envelope so that generic data types
     * survive type erasure.
     *
     * @param path    The API path
     * @param method  HTTP method (GET, POST, PUT, DELETE)
     * @param body    Optional request body object (will be JSON-serialized)
     * @param responseType The Type of the expected response envelope
     * @return        The decoded data from the response envelope
     * @throws        ApiException if the server returns an error
     */
    suspend fun <T> request(
        path: String,
        method: String = "GET",
        body: Any? = null,
        responseType: Type
    ): T = withContext(Dispatchers.IO) {
        // The path is appended as-is, so it needs its own leading slash: "/users" gives
        // ".../api/users".
        val url = baseUrl + path

        val requestBody: RequestBody? = when {
            body != null -> {
                val json = gson.toJson(body)
                json.toRequestBody(JSON_MEDIA_TYPE)
            }
            // OkHttp's method() rejects POST and PUT without a body, so they get an empty JSON
            // object. A body passed with GET makes the same call throw instead.
            method == "POST" || method == "PUT" -> {
                "{}".toRequestBody(JSON_MEDIA_TYPE)
            }
            else -> null
        }

        val requestBuilder = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")

        // Inject auth token if available
        authToken?.let { token ->
            requestBuilder.header("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()
        val response = httpClient.awaitCall(request)

        // This null check runs before the status check, so a response with no body reports
        // statusCode 0 even when the HTTP status was an error.
        val responseBody = response.body?.string()
            ?: throw ApiException(
                statusCode = 0,
                code = "EMPTY_RESPONSE",
                message = "Empty response body from $method $path"
            )

        if (!response.isSuccessful) {
            // Try to parse error envelope
            try {
                // Unparseable JSON, or an empty body that yields a null envelope, ends in the
                // generic HTTP_ERROR below, with the raw body in the message.
                val errorEnvelope = gson.fromJson<ApiResponse<Any>>(
                    responseBody,
                    object : TypeToken<ApiResponse<Any>>() {}.type
                )
                val apiError = errorEnvelope.error
                throw ApiException(
                    statusCode = response.code,
                    code = apiError?.code ?: "HTTP_ERROR",
                    message = apiError?.message ?: "HTTP ${response.code}: $responseBody"
                )
            } catch (e: ApiException) {
                // Rethrows the exception built from the parsed envelope so the generic catch below
                // does not replace its code and message.
                throw e
            } catch (_: Exception) {
                throw ApiException(
                    statusCode = response.code,
                    code = "HTTP_ERROR",
                    message = "HTTP ${response.code}: $responseBody"
                )
            }
        }

        // Decode success envelope with the correct generic type; an empty body decodes to null
        val apiResponse: ApiResponse<T>? = gson.fromJson(responseBody, responseType)

        // A 2xx response with an empty body, success false or null data still throws, keeping the
        // real status code and "NO_DATA" when the envelope has no error.
        if (apiResponse?.success == true && apiResponse.data != null) {
            apiResponse.data
        } else {
            throw ApiException(
                statusCode = response.code,
                code = apiResponse?.error?.code ?: "NO_DATA",
                message = apiResponse?.error?.message ?: "No data in response from $method $path"
            )
        }
    }

    /**
     * Reified convenience version that builds the envelope Type from [T].
     */
    suspend inline fun <reified T> request(
        path: String,
        method: String = "GET",
        body: Any? = null
    ): T = request(path, method, body, object : TypeToken<ApiResponse<T>>() {}.type)
}

/**
 * Executes the request asynchronously and suspends until the response arrives.
 */
private suspend fun OkHttpClient.awaitCall(request: Request): Response {
    val call = newCall(request)
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            call.cancel()
        }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call has already been handled by invokeOnCancellation, so its
                // failure must not resume the continuation a second time.
                if (call.isCanceled()) return
                continuation.resumeWithException(e)
            }
        })
    }
}
