/*
 * Each function makes one APIClient request and returns the payload type named inside its
 * ApiResponse TypeToken; the object keeps no state.
 */
package com.melritec.app.services

import com.google.gson.reflect.TypeToken
import com.melritec.app.models.ApiResponse
import com.melritec.app.models.LoginResponse
import com.melritec.app.models.WorldScript

/**
 * 世界故事模式的 API 封装：拉世界列表、拉探索故事、微信登录。
 */
object WorldService {

    /**
     * Leaves method and body at request's defaults; the anonymous TypeToken keeps the generic list
     * type.
     */
    suspend fun loadWorlds(): List<WorldScript> =
        APIClient.request(
            "/worlds",
            responseType = object : TypeToken<ApiResponse<List<WorldScript>>>() {}.type
        )

    /** 探索故事：拉取一批可玩剧本。 */
    suspend fun discoverWorlds(): List<WorldScript> =
        APIClient.request(
            "/worlds/discover",
            responseType = object : TypeToken<ApiResponse<List<WorldScript>>>() {}.type
        )

    /**
     * Sends the code as a single-entry map body under the key "code".
     */
    suspend fun login(code: String): LoginResponse =
        APIClient.request(
            "/auth/wechat/login",
            "POST",
            mapOf("code" to code),
            object : TypeToken<ApiResponse<LoginResponse>>() {}.type
        )
}
