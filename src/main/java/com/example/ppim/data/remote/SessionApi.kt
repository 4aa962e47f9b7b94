/*
 * Retrofit declaration of a suspending POST to the relative path session-init, which sends
 * SessionInitRequest as the body and returns SessionInitData inside ApiResponse.
 */
package com.example.ppim.data.remote

import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.SessionInitData
import com.example.ppim.data.remote.dto.SessionInitRequest
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 会话初始化 API。
 */
interface SessionApi {

    @POST("session-init")
    suspend fun initSession(
        @Body body: SessionInitRequest
    ): ApiResponse<SessionInitData>
}
