package com.example.ppim.data.repository

/**
 * 逐个文件的上传结果：进度、成功（已提交的文件）或失败。
 */
sealed class UploadResult {
    data class Progress(val imageIndex: Int, val percentage: Int) : UploadResult()

    data class Success(val content: Content) : UploadResult()

    data class Error(val message: String) : UploadResult()

    /** An uploaded file; the fields are the keys a media message item carries. */
    data class Content(
        val type: String,
        val storageKey: String,
        val size: Long,
        val mime: String?,
        val name: String?,
        val width: Int?,
        val height: Int?,
        val contentType: Int?
    )
}
