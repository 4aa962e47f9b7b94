/*
 * Declares two suspending Retrofit calls: a GET for public configuration and a multipart POST
 * sending a client log file plus a "meta" part. Paths are relative and resolve against the
 * Retrofit base URL.
 */
package com.example.ppim.data.remote

import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.PublicConfigResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface PublicApiService {
    @GET("ppim/config")
    suspend fun getPublicConfig(): ApiResponse<PublicConfigResponse>

    @Multipart
    @POST("ppim/client-log/upload")
    suspend fun uploadClientLog(
        @Part file: MultipartBody.Part,
        @Part("meta") meta: RequestBody,
    ): ApiResponse<ClientLogUploadResponse>
}
