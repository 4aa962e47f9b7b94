/*
 * Shared helpers: which OSS error still allows committing, and how a MIME string becomes
 * Content-Type.
 */
@file:JvmName("OssUploaderKt")

package com.example.ppim.data.remote

import com.alibaba.sdk.android.oss.model.ObjectMetadata

/** OSS 返回 FileAlreadyExists 时对象已存在，可继续提交。 */
internal fun canCommitAfterOSSServiceError(errorCode: String?): Boolean = errorCode == "FileAlreadyExists"

internal fun uploadObjectMetadata(mimeType: String): ObjectMetadata =
    ObjectMetadata().apply {
        // Parameters and case are dropped, e.g. "Text/Plain; charset=UTF-8" becomes "text/plain";
        // a blank type falls back to application/octet-stream.
        contentType = mimeType.substringBefore(';').trim().lowercase().ifBlank { "application/octet-stream" }
    }
