/*
 * Sends anonymous feedback before login. It makes a fresh client log ID, builds JSON metadata, and
 * has BugReportPackager zip it with the log and crash report directories into a cache file. The
 * zip and the metadata are then posted as multipart to the public API, and
 * preLoginFeedbackUploadResult reduces the response to the server's log ID. Every failure except
 * coroutine cancellation becomes a failed Result, and the temporary zip is deleted afterwards in
 * both cases.
 */
package com.example.ppim.data.repository

import android.content.Context
import android.os.Build
import com.example.ppim.data.remote.PublicApiService
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import com.example.ppim.data.remote.ClientLogUploadResponse
import com.example.ppim.data.remote.dto.ApiResponse

@Singleton
class PreLoginFeedbackRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val publicApi: PublicApiService,
) {
    suspend fun submit(description: String, includeLocalLogs: Boolean): Result<String> =
        upload(description, includeLocalLogs)

    /**
     * Packaging and upload do file and network I/O, so the whole body runs on the IO dispatcher.
     */
    private suspend fun upload(description: String, includeLocalLogs: Boolean): Result<String> = withContext(Dispatchers.IO) {
        val clientLogId = UUID.randomUUID().toString()
        val deviceId = DeviceUtils.getDeviceId(context)
        val metadata = buildMetadata(description, deviceId, clientLogId)
        // The random ID in the name keeps concurrent submissions from sharing one zip file.
        val bundle = File(context.cacheDir, "pre-login-feedback-$clientLogId.zip")
        try {
            BugReportPackager.packageReport(
                bundle,
                L.getLogsDir(),
                File(context.filesDir, "crash_reports"),
                metadata,
                includeLocalLogs,
            )
            val file = MultipartBody.Part.createFormData(
                "file", bundle.name, bundle.asRequestBody("application/zip".toMediaTypeOrNull()),
            )
            val metadataBody = metadata.toRequestBody("application/json".toMediaTypeOrNull())
            // A non-zero code or a blank ID is returned as a failed Result here, not thrown.
            preLoginFeedbackUploadResult(publicApi.uploadClientLog(file, metadataBody))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the caller's coroutine still cancels instead of seeing
            // an ordinary failure.
            if (e is CancellationException) throw e
            L.e("[PreLoginFeedback] 匿名问题反馈提交失败", e)
            Result.failure(e)
        } finally {
            // runCatching keeps a failed delete from replacing the upload result.
            runCatching { bundle.delete() }
        }
    }

    /**
     * The same JSON string is packaged into the zip and sent as the separate metadata part.
     */
    private fun buildMetadata(description: String, deviceId: String, clientLogId: String): String = JSONObject().apply {
        put("device_id", deviceId)
        put("client_type", 0)
        put("app_version", "1.0.13")
        put("os_version", "Android ${Build.VERSION.RELEASE}")
        put("device_model", Build.MODEL)
        put("severity", 2)
        put("category", "user_report")
        put("description", description)
        put("client_log_id", clientLogId)
    }.toString()
}

/** 将日志上传响应转换为日志 ID；失败时返回带提示信息的异常。 */
fun preLoginFeedbackUploadResult(
    response: ApiResponse<ClientLogUploadResponse>,
): Result<String> =
    if (response.code != 0) {
        Result.failure(IllegalStateException(response.msg ?: "提交失败，请稍后重试"))
    } else {
        // Success needs both code 0 and a non-blank ID; for example, data with an id of "" falls
        // through to the missing-ID failure.
        val id = response.data?.id?.takeIf { it.isNotBlank() }
        if (id != null) {
            Result.success(id)
        } else {
            Result.failure(IllegalStateException("提交失败：服务端未返回日志 ID"))
        }
    }
