/*
 * Loads a list of worlds over HTTP as soon as the view model is created, and publishes it with a
 * busy flag and a failure message as read-only state flows. loadWorlds sets the busy flag and
 * clears the message. fetchWorlds then runs the blocking request on the IO dispatcher and parses
 * the JSON body. On failure the previous list stays and only the message changes, and the busy
 * flag is reset either way.
 */
package com.melritec.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melritec.app.models.WorldScript
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches discoverable worlds from the remote API and exposes the list,
 * the loading flag and a status message.
 */
class DiscoverViewModel : ViewModel() {
    private val _worlds = MutableStateFlow<List<WorldScript>>(emptyList())
    val worlds: StateFlow<List<WorldScript>> = _worlds.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _statusText = MutableStateFlow("")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    init {
        loadWorlds()
    }

    /**
     * Each call launches its own coroutine, so when calls overlap the one that finishes last sets
     * the list.
     */
    fun loadWorlds() {
        viewModelScope.launch {
            _loading.value = true
            _statusText.value = ""
            try {
                _worlds.value = fetchWorlds()
            } catch (e: Exception) {
                _statusText.value = "加载失败: ${e.localizedMessage}"
            } finally {
                _loading.value = false
            }
        }
    }

    private suspend fun fetchWorlds(): List<WorldScript> = withContext(Dispatchers.IO) {
        val url = "https://worlds-api.example/api/worlds/discover"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = client.newCall(request).execute()
        // A missing body throws before the status check, so such a failure reports "Empty
        // response" rather than the HTTP code.
        val body = response.body?.string() ?: throw Exception("Empty response")

        if (!response.isSuccessful) {
            throw Exception("HTTP ${response.code}")
        }

        val listType = object : TypeToken<List<WorldScript>>() {}.type
        gson.fromJson(body, listType)
    }
}
