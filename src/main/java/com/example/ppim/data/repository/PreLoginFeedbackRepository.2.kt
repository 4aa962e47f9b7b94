package com.example.ppim.data.repository

import com.example.ppim.data.remote.ClientLogUploadResponse
import com.example.ppim.data.remote.dto.ApiResponse

/** 将日志上传响应转换为日志 ID；失败时返回带提示信息的异常。 */
fun preLoginFeedbackUploadResult(
    response: ApiResponse<ClientLogUploadResponse>,
): Result<String> =
    if (response.code != 0) {
        Result.failure(IllegalStateException(response.msg ?: "提交失败，请稍后重试"))
    } else {
        // A blank id counts as missing, so code 0 without a usable id still fails.
        val id = response.data?.id?.takeIf { it.isNotBlank() }
        if (id != null) {
            Result.success(id)
        } else {
            Result.failure(IllegalStateException("提交失败：服务端未返回日志 ID"))
        }
    }
