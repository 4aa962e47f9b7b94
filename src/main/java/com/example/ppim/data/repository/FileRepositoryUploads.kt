/*
 * Extension functions on FileRepository that build upload flows on top of its single-file and
 * batch upload calls. The avatar upload emits Loading itself and then forwards every emission of
 * uploadFile, using a fixed folder and JPEG type. The batch upload copies each Uri to a temporary
 * file, wraps it in an UploadTask and forwards uploadFilesBatch, deleting the copies once that
 * flow stops.
 */
package com.example.ppim.data.repository

import android.net.Uri
import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 上传头像
 */
fun FileRepository.uploadAvatar(
    croppedImageFile: File
): Flow<Resource<UploadFileResponse>> = flow {
    emit(Resource.Loading())
    L.d("FILE: Uploading avatar: ${croppedImageFile.name}")
    // 头像统一 image/jpeg
    val flow = uploadFile(croppedImageFile, "user_avatars", "image/jpeg")
    emitAll(flow)
}

/**
 * 批量上传图片
 */
fun FileRepository.uploadImagesBatch(
    uris: List<Uri>,
    prefix: String
): Flow<Resource<List<UploadFileResponse?>>> = flow {
    // 步骤 1：将 URI 列表转换为 UploadTask 列表
    val tasks = mutableListOf<FileRepository.UploadTask>()
    // Copies are kept in a separate list so that cleanup can delete them whatever happens to the
    // upload.
    val tempFiles = mutableListOf<File>()

    // A Uri whose copy returns null is skipped, so the task list can be shorter than the input.
    // For example, three Uris with one failed copy give two tasks.
    for (uri in uris) {
        val tempFile = createTempFileFromUri(uri)
        if (tempFile != null) {
            val taskInfo = prepareContentUriUploadTask(uri, prefix)
            tempFiles.add(tempFile)
            tasks.add(
                FileRepository.UploadTask(
                    tempFile,
                    prefix,
                    taskInfo.mimeType,
                    taskInfo.fileName
                )
            )
        }
    }

    // The finally block runs when emitAll completes, throws, or the collector cancels, so the
    // temporary files are removed in every one of these cases.
    try {
        // 步骤 2：调用 uploadFilesBatch 批量上传
        emitAll(uploadFilesBatch(tasks))
    } finally {
        // 步骤 3：统一清理所有临时文件
        tempFiles.forEach { it.delete() }
    }
}
