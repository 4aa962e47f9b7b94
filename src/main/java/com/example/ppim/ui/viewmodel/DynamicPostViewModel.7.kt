package com.example.ppim.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.util.Resource
import com.example.ppim.util.VideoMetadata
import com.example.ppim.util.VideoThumbnailExtractor
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DynamicPostViewModel(
    private val appContext: Context,
    private val repository: DynamicPostRepository,
    private val fileRepository: FileRepository,
    private val accountManager: AccountManager
) : ViewModel() {

    companion object {
        private const val DYNAMIC_UPLOAD_SCOPE = "dynamic_posts"
        private const val MAX_MEDIA = 9
    }

    /**
     * Each job captures this value at launch and passes it to every isCurrentAccountWork check, so
     * a job that outlives its session stops before touching state.
     */
    @Volatile private var sessionEpoch: Long = 0

    private val _draftMedia = MutableStateFlow<List<DynamicPostMediaItem>>(emptyList())

    private val _uploading = MutableStateFlow(false)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private var draftUploadJob: Job? = null

    fun addDraftMedia(uris: List<Uri>) {
        // The shortfall is clamped at zero because take() throws on a negative count once the
        // draft already holds MAX_MEDIA items.
        val available = (MAX_MEDIA - _draftMedia.value.size).coerceAtLeast(0)
        val selected = uris.take(available)
        if (selected.isEmpty()) return
        // Only one draft upload batch may run at a time.
        if (draftUploadJob?.isActive == true) return
        val epoch = sessionEpoch
        val uploadUserId = getCurrentUserId()
        val uploadSessionToken = accountManager.getCurrentAccount()?.token ?: ""
        if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) {
            _message.value = "请先登录"
            return
        }

        draftUploadJob = viewModelScope.launch {
            _uploading.value = true
            val tempFiles = mutableListOf<File>()
            try {
                val uploadTasks = fileRepository.prepareContentUriUploadTasks(
                    selected,
                    DYNAMIC_UPLOAD_SCOPE
                )

                val prepared = mutableListOf<Pair<Int, VideoMetadata>>()
                uploadTasks.forEachIndexed { index, task ->
                    if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                    val metadata = if (task.mimeType.startsWith("video/")) {
                        VideoThumbnailExtractor.extract(appContext, task.uri)?.also { tempFiles += it.coverFile }
                    } else {
                        null
                    }
                    if (metadata != null) {
                        prepared += index to metadata
                    }
                }
                val preparedMap = prepared.toMap()
                if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                // This relies on uploadTasks holding one task per selected URI in the same order.
                // A video without extracted metadata fails the whole batch before anything is
                // uploaded.
                val hasUnreadableVideo = selected.indices.any { index ->
                    uploadTasks[index].mimeType.startsWith("video/") && !preparedMap.containsKey(index)
                }
                if (hasUnreadableVideo) {
                    _message.value = "有视频无法读取，请重新选择"
                    return@launch
                }

                val uploadFlow =
                    fileRepository.uploadContentUrisBatch(uploadTasks) {
                        isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)
                    }

                // Only the first non-Loading emission is used; later emissions are ignored.
                val originalResult = uploadFlow.first { it !is Resource.Loading }
                if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                val uploaded = when (originalResult) {
                    is Resource.Success -> originalResult.data ?: emptyList()
                    else -> {
                        _message.value = originalResult.message ?: "媒体上传失败"
                        return@launch
                    }
                }
                // A result list shorter or longer than the selection counts as a failure, just
                // like a null entry.
                val hasTransportFailure = uploaded.size != selected.size || uploaded.any { it == null }

                // Covers are uploaded only for videos whose original succeeded. Sorting fixes the
                // order so that cover results line up with coverTasks by position.
                val videoIndexesWithCovers = preparedMap.keys.filter { index -> uploaded.getOrNull(index) != null }.sorted()
                val coverTasks = videoIndexesWithCovers.map { index ->
                    FileRepository.UploadTask(preparedMap.getValue(index).coverFile, DYNAMIC_UPLOAD_SCOPE, "image/jpeg")
                }
                val coverUploads = if (coverTasks.isNotEmpty()) {
                    val coverBatch = fileRepository.uploadFilesBatch(coverTasks) {
                        isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)
                    }
                    val result = coverBatch.first { it !is Resource.Loading }
                    if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                    when (result) {
                        is Resource.Success -> result.data ?: emptyList()
                        else -> {
                            _message.value = result.message ?: "视频封面上传失败"
                            return@launch
                        }
                    }
                } else {
                    emptyList()
                }
                // The batch result is matched by position. For example, videos at indexes 1 and 4
                // take coverUploads[0] and [1]. A missing result maps to null.
                val coverMap = videoIndexesWithCovers.mapIndexed { coverIndex, originalIndex ->
                    originalIndex to coverUploads.getOrNull(coverIndex)
                }.toMap()
                val hasCoverFailure = videoIndexesWithCovers.any { index -> coverMap[index] == null }

                val uploadedMedia = uploaded.mapIndexedNotNull { index, info ->
                    if (info == null) return@mapIndexedNotNull null
                    val metadata = preparedMap[index]
                    val coverInfo = coverMap[index]
                    // 视频封面是必备展示资源；缺封面的视频不进入草稿。
                    if (metadata != null && coverInfo == null) return@mapIndexedNotNull null
                    val type = if (uploadTasks[index].mimeType.startsWith("video/")) "video" else "image"
                    // duration_ms is the metadata duration times 1000, so 12 gives 12000. Images
                    // get 0.
                    DynamicPostMediaItem(
                        type = type,
                        key = info.storage_key,
                        thumbnail_key = if (metadata == null) info.thumbnail_key else coverInfo?.storage_key,
                        cover_key = coverInfo?.storage_key,
                        width = metadata?.width ?: info.image_width,
                        height = metadata?.height ?: info.image_height,
                        duration_ms = (metadata?.duration ?: 0).toLong() * 1_000L,
                        original_file_id = info.id.toString(),
                        cover_file_id = coverInfo?.id?.toString()
                    )
                }
                if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch

                // The list is capped again here so the draft never exceeds MAX_MEDIA, even if it
                // changed while the upload ran.
                _draftMedia.update { (it + uploadedMedia).take(MAX_MEDIA) }
                // The size check also catches videos dropped for lacking a cover, which are not
                // transport failures.
                if (hasTransportFailure || hasCoverFailure || uploadedMedia.size != selected.size) {
                    _message.value = when {
                        uploadedMedia.isEmpty() -> "媒体上传失败，请重新选择"
                        else -> "部分媒体上传失败，请重新选择失败项"
                    }
                }
            } finally {
                // The flag is cleared only while the epoch is unchanged, so a stale job cannot
                // reset the uploading state of a newer session.
                if (epoch == sessionEpoch) _uploading.value = false
                // This runs on every exit, including early returns and cancellation, so extracted
                // cover files are always removed.
                tempFiles.forEach { it.delete() }
                // 只有当前 Job 自己清空引用
                if (draftUploadJob === coroutineContext[Job]) draftUploadJob = null
            }
        }
    }

}
