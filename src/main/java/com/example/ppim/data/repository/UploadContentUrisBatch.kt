/*
 * Uploads a batch of content URIs that share one business prefix and reports progress to a flow as
 * Loading followed by either Error or Success. Inputs are checked first (same prefix, signed-in
 * user, size limits), then upload credentials are fetched for every chunk, and only then is each
 * file stored and committed. The user id captured at the start is rechecked between steps through
 * ensureCurrentOwner, which throws to cancel the whole batch.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.FileCommitItem
import com.example.ppim.data.remote.dto.FileCommitRequest
import com.example.ppim.data.remote.dto.FileStsItem
import com.example.ppim.data.remote.dto.FileStsRequest
import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.LogRedact
import com.example.ppim.util.Resource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each task of each chunk adds exactly one entry to the result, in order; it is null when that
 * item could not be uploaded or committed, so callers can match entries to tasks by position.
 */
internal suspend fun FlowCollector<Resource<List<UploadFileResponse?>>>.uploadContentUrisBatch(
    tasks: List<FileRepository.ContentUriUploadTask>,
    repository: FileRepository,
    continueGuard: (() -> Boolean)? = null,
) {
    emit(Resource.Loading())
    if (tasks.isEmpty()) {
        emit(Resource.Success(emptyList()))
        return
    }
    val prefix = tasks.map { it.prefix }
    // One prefix is required because each credential request takes its prefix from the first task
    // of its chunk.
    if (prefix.distinct().size != 1) {
        emit(Resource.Error("同一上传批次的业务目录必须一致"))
        return
    }
    val currentUserId = repository.accountManager.currentUserId
        ?: run {
            emit(Resource.Error("请先登录"))
            return
        }
    ensureCurrentOwner(currentUserId, repository, continueGuard)
    // Every known size is checked before any upload grant is requested.
    val sizes = chunkForFileSts(tasks).map { chunk -> chunk to chunk.map { it.sizeBytes } }
    // Sizes that are null are skipped, and the first size that checkSizeLimit rejects ends the
    // batch with its message.
    sizes.forEach { (_, values) ->
        values.forEach { size ->
            size?.let { value ->
                repository.checkSizeLimit(value)?.let {
                    emit(Resource.Error(it))
                    return
                }
            }
        }
    }

    // Because map is inline, the return below leaves the whole function, so one failed credential
    // request aborts the batch before any file has been uploaded.
    val requests = sizes.map { (chunk, values) ->
        ensureCurrentOwner(currentUserId, repository, continueGuard)
        val request = FileStsRequest(
            chunk.first().prefix,
            chunk.map { FileStsItem(resolveUploadExtension(it.fileName, it.mimeType)) },
        )
        ensureCurrentOwner(currentUserId, repository, continueGuard)
        val result = repository.api().requestFileSts(request)
        val response = result.data
        if (result.code != 0 || response == null) {
            emit(Resource.Error(result.msg ?: "获取上传凭证失败"))
            return
        }
        Triple(chunk, values, response)
    }
    val out = ArrayList<UploadFileResponse?>()
    requests.forEach { (chunk, values, response) ->
        chunk.forEachIndexed { index, task ->
            try {
                ensureCurrentOwner(currentUserId, repository, continueGuard)
                // Credential entries are matched to tasks by index, so if the response has fewer
                // files than the chunk, the extra tasks get null.
                val file = response.files.getOrNull(index)
                if (file == null) out.add(null) else {
                    repository.ossUploader.put(
                        task.uri,
                        file.storage_key,
                        response,
                        values[index],
                        task.mimeType,
                    )
                    ensureCurrentOwner(currentUserId, repository, continueGuard)
                    val (width, height) = task.imageWidth to task.imageHeight
                    ensureCurrentOwner(currentUserId, repository, continueGuard)
                    // Each file is committed on its own, and a nonzero code turns that item into
                    // null without stopping the others.
                    repository.api().commitFiles(
                        FileCommitRequest(listOf(FileCommitItem(file.file_id, width, height))),
                    ).takeIf { it.code == 0 }?.let {
                        ensureCurrentOwner(currentUserId, repository, continueGuard)
                        val size = values[index]
                        val extension = resolveUploadExtension(task.fileName, task.mimeType)
                        L.d(
                            "[MEDIA-UPLOAD] item_success prefix=${task.prefix} index=$index " +
                                "file_id=${file.file_id} key_ref=${LogRedact.storageKey(file.storage_key)} " +
                                "mime=${task.mimeType} ext=$extension bytes=${size ?: -1L} " +
                                "dimensions=${width ?: 0}x${height ?: 0}",
                        )
                        out.add(
                            UploadFileResponse(
                                file.file_id,
                                file.storage_key,
                                null,
                                task.mimeType,
                                size ?: 0L,
                                width,
                                height,
                                extension,
                                task.fileName ?: "upload",
                            ),
                        )
                    } ?: out.add(null)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a change of account or a false guard stops the
                // batch instead of being recorded as one failed item.
                throw error
            } catch (error: Exception) {
                // Only the exception class is logged, and the loop goes on with the next task.
                val size = values[index]
                L.e(
                    "[MEDIA-UPLOAD] item_failed prefix=${task.prefix} index=$index " +
                        "mime=${task.mimeType} ext=${resolveUploadExtension(task.fileName, task.mimeType)} " +
                        "bytes=${size ?: -1L} exception=${error::class.java.name}",
                )
                out.add(null)
            }
        }
        ensureCurrentOwner(currentUserId, repository, continueGuard)
    }
    // Success is emitted even when every entry is null.
    emit(Resource.Success(out))
}


/**
 * Cancels the upload when the signed-in user is no longer [currentUserId]
 * or [continueGuard] says the upload should stop.
 */
private fun ensureCurrentOwner(
    currentUserId: Int,
    repository: FileRepository,
    continueGuard: (() -> Boolean)?,
) {
    // A null guard never cancels; only an explicit false from it does.
    if (repository.accountManager.currentUserId != currentUserId || continueGuard?.invoke() == false) {
        throw CancellationException("upload account/session changed")
    }
}
