/*
 * Uploads files to object storage in three steps: it asks the API for STS credentials for a prefix
 * and a list of extensions, puts the bytes through OssUploader under each granted storage key, and
 * then commits each file id with its image dimensions. Each public upload returns a cold Flow of
 * Resource built by uploadResourceFlow, which turns any non-cancellation exception into an error
 * Resource. The batch path gets every credential, in chunks, before it uploads anything, and
 * checks the account and an optional guard between steps. Content URIs are turned into tasks on
 * the IO dispatcher; uploadImage copies a URI into a cache file and hands it to uploadFile.
 */
package com.example.ppim.data.repository

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.dto.FileCommitItem
import com.example.ppim.data.remote.dto.FileCommitRequest
import com.example.ppim.data.remote.dto.FileStsGrant
import com.example.ppim.data.remote.dto.FileStsItem
import com.example.ppim.data.remote.dto.FileStsRequest
import com.example.ppim.data.remote.dto.FileStsResponse
import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.LogRedact
import com.example.ppim.util.Resource
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch

/**
 * A singleton whose fields are all read-only injected collaborators, so concurrent upload flows
 * share no mutable state of this class.
 */
@Singleton
class FileRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    internal val ossUploader: OssUploader,
    internal val accountManager: AccountManager,
    private val configManager: ConfigManager,
    @ApplicationContext private val context: Context
) {
    /**
     * The service is resolved on every call rather than cached, so each request uses whatever
     * service the factory currently returns.
     */
    internal fun api(): ApiService = dynamicRetrofitFactory.resolveApiService()

    /**
     * Returns a user-facing message when the size exceeds the configured maxUploadSize, or null
     * otherwise; a limit of zero or less turns the check off.
     */
    internal fun checkSizeLimit(sizeBytes: Long): String? {
        val limit = configManager.maxUploadSize
        if (limit > 0 && sizeBytes > limit) {
            // Integer division rounds the shown limit down, so a limit of 10485760 shows 10MB and
            // a 1.5 MB limit shows 1MB.
            return "文件超过上限（最大 ${limit / 1024 / 1024}MB）"
        }
        return null
    }

    /**
     * A local file to upload; fileName, when set, replaces file.name as the reported original name
     * and is used to pick the extension.
     */
    data class UploadTask(
        val file: File,
        val prefix: String,
        val mimeType: String = "application/octet-stream",
        val fileName: String? = null
    )

    /**
     * A snapshot of content-URI metadata made by prepareContentUriUploadTask; size and dimensions
     * stay null when the provider cannot supply them.
     */
    data class ContentUriUploadTask(
        val uri: Uri,
        val prefix: String,
        val mimeType: String = "application/octet-stream",
        val fileName: String? = null,
        val sizeBytes: Long? = null,
        val imageWidth: Int? = null,
        val imageHeight: Int? = null
    )

    /**
     * 直传 OSS：先获取上传凭证，上传后再提交文件。
     */
    fun uploadFile(
        file: File,
        prefix: String,
        mimeType: String = "application/octet-stream",
        fileName: String? = null
    ): Flow<Resource<UploadFileResponse>> = uploadResourceFlow("FILE: OSS upload exception") {
        emit(Resource.Loading())

        /**
         * The size check runs before any network call, so an oversized file costs no STS request.
         */
        val sizeErr = checkSizeLimit(file.length())
        if (sizeErr != null) {
            L.d("FILE: size precheck rejected size=${file.length()} max=${configManager.maxUploadSize}")
            emit(Resource.Error(sizeErr))
            return@uploadResourceFlow
        }

        /**
         * The same extension is sent in the STS request and reported back as ext_name in the
         * result.
         */
        val ext = resolveUploadExtension(fileName, mimeType)
        L.d("FILE: OSS upload start size=${file.length()} prefix=$prefix mime=$mimeType ext=$ext")
        val stsResp = api().requestFileSts(
            FileStsRequest(prefix = prefix, items = listOf(FileStsItem(ext = ext)))
        )
        /**
         * Either a non-zero code or a missing payload ends the flow, with the server message or a
         * fallback text.
         */
        if (stsResp.code != 0 || stsResp.data == null) {
            L.e("FILE: STS failed: ${stsResp.msg}")
            emit(Resource.Error(stsResp.msg ?: "获取上传凭证失败"))
            return@uploadResourceFlow
        }
        val data = stsResp.data!!
        /**
         * Only one item was requested, so only the first grant is used; an empty grant list ends
         * the flow with an error.
         */
        val fileInfo: FileStsGrant = data.files.firstOrNull()
            ?: run {
                emit(Resource.Error("上传凭证无授权项"))
                return@uploadResourceFlow
            }

        /**
         * The whole STS payload is passed as the credentials, and the grant's storage key is the
         * object name.
         */
        ossUploader.put(
            file = file,
            storageKey = fileInfo.storage_key,
            sts = data,
            mimeType = mimeType
        )

        /**
         * Bounds are read from the same local file after upload; both are null for anything
         * BitmapFactory cannot decode, and are sent that way in the commit.
         */
        val dims = decodeImageSize(file)
        val w = dims.first
        val h = dims.second
        val commitResp = api().commitFiles(
            FileCommitRequest(
                items = listOf(
                    FileCommitItem(
                        file_id = fileInfo.file_id,
                        image_width = w,
                        image_height = h
                    )
                )
            )
        )
        /**
         * The success result is built locally from the grant and the arguments; thumbnail_key is
         * always null, and the commit message rides along with it.
         */
        if (commitResp.code == 0) {
            L.d("FILE: OSS upload success key_ref=${LogRedact.storageKey(fileInfo.storage_key)} file_id=${fileInfo.file_id}")
            emit(
                Resource.Success(
                    UploadFileResponse(
                        id = fileInfo.file_id,
                        storage_key = fileInfo.storage_key,
                        thumbnail_key = null,
                        mime_type = mimeType,
                        size_bytes = file.length(),
                        image_width = w,
                        image_height = h,
                        ext_name = ext,
                        orig_filename = fileName ?: file.name
                    ),
                    commitResp.msg
                )
            )
        } else {
            L.e("FILE: commit failed: ${commitResp.msg}")
            emit(Resource.Error(commitResp.msg ?: "提交文件失败"))
        }
    }

    /**
     * Runs on the IO dispatcher because it makes two provider queries and opens the URI stream
     * twice, once for the header and once for the bounds; each lookup here falls back to null or
     * empty instead of throwing.
     */
    suspend fun prepareContentUriUploadTask(
        uri: Uri,
        prefix: String
    ): ContentUriUploadTask = withContext(Dispatchers.IO) {
        val displayName = displayName(uri)
        val header = readHeader(uri)
        // getType can throw, for example on a revoked permission; that case is treated as an
        // unknown provider type.
        val contentType = try {
            context.contentResolver.getType(uri)
        } catch (e: Exception) {
            null
        }
        // The MIME type is chosen from the sniffed header bytes, the provider type and the display
        // name together.
        val mime = resolveUploadMime(header, contentType, displayName)
        val dimensions = decodeImageSize(uri)
        ContentUriUploadTask(
            uri = uri,
            prefix = prefix,
            mimeType = mime,
            fileName = displayName,
            sizeBytes = contentLength(uri),
            imageWidth = dimensions.first,
            imageHeight = dimensions.second
        ).also { task ->
            val ext = resolveUploadExtension(task.fileName, task.mimeType)
            L.d(
                "[MEDIA-UPLOAD] prepared prefix=$prefix " +
                    "mime=${task.mimeType} ext=$ext bytes=${task.sizeBytes ?: -1} " +
                    "dimensions=${task.imageWidth ?: 0}x${task.imageHeight ?: 0}"
            )
        }
    }

    /**
     * URIs are prepared one at a time, in order, so the result list lines up with the input.
     */
    suspend fun prepareContentUriUploadTasks(
        uris: List<Uri>,
        prefix: String
    ): List<ContentUriUploadTask> {
        return uris.map { uri -> prepareContentUriUploadTask(uri, prefix) }
    }

    /** 失败或无授权的条目以 null 占位。 */
    fun uploadFilesBatch(
        tasks: List<UploadTask>,
        continueGuard: (() -> Boolean)? = null
    ): Flow<Resource<List<UploadFileResponse?>>> = uploadResourceFlow("FILE: OSS batch exception") {
        emit(Resource.Loading())
        // The owner is captured once; every later check compares against this value.
        val ownerId = accountManager.getCurrentUserId()

        // 账号切换或调用方要求停止时中断上传
        fun ensureCurrentOwner() {
            // This throws CancellationException, which both the per-item catch and
            // uploadResourceFlow rethrow, so a switch of account or a false guard aborts the whole
            // batch without emitting a result.
            if (ownerId != accountManager.getCurrentUserId() || continueGuard?.invoke() == false) {
                throw CancellationException("upload account/session changed")
            }
        }

        // An empty batch succeeds at once with an empty list and makes no request.
        if (tasks.isEmpty()) {
            emit(Resource.Success(emptyList()))
            return@uploadResourceFlow
        }
        // Every chunk is requested under the first task's prefix; the other tasks' prefixes are
        // ignored.
        val prefix = tasks.first().prefix
        // A logged-out user (null id) or an id that already differs gives an error Resource here
        // rather than a cancellation.
        if (ownerId == null || ownerId != accountManager.getCurrentUserId()) {
            emit(Resource.Error("账号已切换，请重新选择文件"))
            return@uploadResourceFlow
        }
        ensureCurrentOwner()
        // One oversized file rejects the whole batch before any credential is requested.
        for (task in tasks) {
            val sizeErr = checkSizeLimit(task.file.length())
            if (sizeErr != null) {
                L.d("FILE: batch size precheck rejected size=${task.file.length()} max=${configManager.maxUploadSize}")
                emit(Resource.Error(sizeErr))
                return@uploadResourceFlow
            }
        }
        // All credentials are fetched before any upload, so an STS failure on a later chunk ends
        // the batch with nothing uploaded. For example, 20 tasks give chunks of 9, 9 and 2, which
        // means three STS requests.
        val stsResults = mutableListOf<Pair<List<UploadTask>, FileStsResponse>>()
        for (chunk in chunkForFileSts(tasks)) {
            val items = chunk.map { t ->
                FileStsItem(ext = resolveUploadExtension(t.fileName, t.mimeType))
            }
            L.d("FILE: OSS batch STS prefix=$prefix count=${chunk.size}")
            ensureCurrentOwner()
            val stsResp = api().requestFileSts(
                FileStsRequest(prefix = prefix, items = items)
            )
            if (stsResp.code != 0 || stsResp.data == null) {
                L.e("FILE: batch STS failed: ${stsResp.msg}")
                emit(Resource.Error(stsResp.msg ?: "获取上传凭证失败"))
                return@uploadResourceFlow
            }
            stsResults.add(chunk to stsResp.data!!)
            ensureCurrentOwner()
        }
        val out = mutableListOf<UploadFileResponse?>()
        for ((chunk, stsData) in stsResults) {
            // Each task adds exactly one entry to out unless cancelled, so out.size is the batch
            // index of this chunk's first task; for the third chunk above it is 18.
            val globalBase = out.size
            chunk.forEachIndexed { idx, task ->
                try {
                    ensureCurrentOwner()
                    // If the server granted fewer files than were requested, the unmatched tasks
                    // get null by position.
                    val fileInfo = stsData.files.getOrNull(idx) ?: run {
                        out.add(null)
                        return@forEachIndexed
                    }
                    ossUploader.put(
                        file = task.file,
                        storageKey = fileInfo.storage_key,
                        sts = stsData,
                        mimeType = task.mimeType
                    )
                    ensureCurrentOwner()
                    val dims = decodeImageSize(task.file)
                    val w = dims.first
                    val h = dims.second
                    ensureCurrentOwner()
                    val commitResp = api().commitFiles(
                        FileCommitRequest(
                            items = listOf(
                                FileCommitItem(
                                    file_id = fileInfo.file_id,
                                    image_width = w,
                                    image_height = h
                                )
                            )
                        )
                    )
                    // A failed commit nulls only this item, and the batch goes on with the next
                    // task.
                    if (commitResp.code != 0) {
                        out.add(null)
                    } else {
                        ensureCurrentOwner()
                        out.add(
                            UploadFileResponse(
                                id = fileInfo.file_id,
                                storage_key = fileInfo.storage_key,
                                thumbnail_key = null,
                                mime_type = task.mimeType,
                                size_bytes = task.file.length(),
                                image_width = w,
                                image_height = h,
                                ext_name = resolveUploadExtension(task.fileName, task.mimeType),
                                orig_filename = task.fileName ?: task.file.name
                            )
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that an owner or guard abort is not logged and
                    // swallowed as a single failed item.
                    throw e
                } catch (e: Exception) {
                    L.e("FILE: OSS batch item ${globalBase + idx} failed", e)
                    out.add(null)
                }
            }
        }
        // A final check discards all results if the owner changed after the last item.
        ensureCurrentOwner()
        emit(Resource.Success(out))
    }

    /**
     * 批量上传已准备好的 Uri 任务（OSS 直传）。
     */
    fun uploadContentUrisBatch(
        tasks: List<ContentUriUploadTask>,
        continueGuard: (() -> Boolean)? = null
    ): Flow<Resource<List<UploadFileResponse>>> = uploadResourceFlow("FILE: uri batch exception") {
        // The body runs in a helper that reinterprets this collector as accepting lists with null
        // entries.
        uploadContentUrisBatchBody(tasks, continueGuard)
    }

    /** Failed items stay in the list as null, in task order, so results line up with the tasks. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun FlowCollector<Resource<List<UploadFileResponse>>>.uploadContentUrisBatchBody(
        tasks: List<ContentUriUploadTask>,
        continueGuard: (() -> Boolean)?
    ) = (this as FlowCollector<Resource<List<UploadFileResponse?>>>)
        .uploadContentUrisBatch(tasks, this@FileRepository, continueGuard)

    /** 解码图片尺寸 */
    private fun decodeImageSize(file: File): Pair<Int?, Int?> {
        // With inJustDecodeBounds, only the image header is parsed and no bitmap is allocated;
        // Android sets the bounds to -1 on decode failure, which the positivity check turns into a
        // null pair.
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(file.absolutePath, options)
            val w = options.outWidth
            val h = options.outHeight
            // Both values are null or both are set, never just one.
            if (w > 0 && h > 0) {
                Pair(w, h)
            } else {
                Pair(null, null)
            }
        } catch (e: Exception) {
            Pair(null, null)
        }
    }

    /**
     * If the provider returns no stream, the options stay unfilled and fail the positivity check,
     * which gives a null pair.
     */
    private fun decodeImageSize(uri: Uri): Pair<Int?, Int?> {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            val w = options.outWidth
            val h = options.outHeight
            if (w > 0 && h > 0) Pair(w, h) else Pair(null, null)
        } catch (e: Exception) {
            Pair(null, null)
        }
    }

    /**
     * Returns null when the provider has no size column, no row, or a SQL null there, which
     * providers use for an unknown size.
     */
    private fun contentLength(uri: Uri): Long? {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getLong(index) else null
                }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null when the provider exposes no display name or no row; the caller then falls back to
     * other sources for the name and MIME type.
     */
    private fun displayName(uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A single read may return fewer than maxBytes; copyOf trims the buffer to the bytes actually
     * read, so a 20-byte file gives 20 bytes. End of stream, no stream or an error gives an empty
     * array.
     */
    private fun readHeader(uri: Uri, maxBytes: Int = 64): ByteArray {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(maxBytes)
                val count = input.read(buffer)
                if (count > 0) buffer.copyOf(count) else ByteArray(0)
            } ?: ByteArray(0)
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * 上传图片（从 Uri，自动处理流转 File）
     */
    fun uploadImage(
        uri: Uri,
        prefix: String
    ): Flow<Resource<UploadFileResponse>> = uploadResourceFlow("FILE: Upload image exception") {
        // Collectors see Loading twice, because the uploadFile flow passed through below emits its
        // own Loading.
        emit(Resource.Loading())

        // 从 Uri 创建临时文件
        val file = createTempFileFromUri(uri)
        if (file == null) {
            emit(Resource.Error("无法读取图片"))
            return@uploadResourceFlow
        }

        L.d("FILE: Uploading image from Uri: $uri, prefix: $prefix")

        // The URI is read again here for the header and bounds; only the MIME type and display
        // name of the task are used.
        val uploadTask = prepareContentUriUploadTask(uri, prefix)
        try {
            // The finally block deletes the temp file whether the inner flow succeeds, emits an
            // error, throws, or is cancelled.
            emitAll(uploadFile(file, prefix, uploadTask.mimeType, uploadTask.fileName))
        } finally {
            // 清理临时文件
            file.delete()
        }
    }

    /** 创建临时文件 from Uri */
    internal fun createTempFileFromUri(uri: Uri): File? {
        // Returns null when the provider gives no stream or the copy fails; on success the caller
        // owns the file and must delete it.
        return try {
            val inputStream: InputStream = context.contentResolver.openInputStream(uri) ?: return null
            inputStream.use { input ->
                val tempFile = File.createTempFile("upload_", ".tmp", context.cacheDir)
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
                tempFile
            }
        } catch (e: Exception) {
            L.e("FILE: Create temp file failed", e)
            null
        }
    }

    /** 验证图片 */
    fun validateImage(file: File, maxSizeBytes: Long = 10 * 1024 * 1024): String? {
        // The size is checked first, then the lowercased file-name extension; the first failing
        // rule's message is returned, or null if both pass.
        if (file.length() > maxSizeBytes) {
            return "图片大小不能超过 ${maxSizeBytes / 1024 / 1024}MB"
        }
        val ext = file.extension.lowercase()
        if (ext !in setOf("jpg", "jpeg", "png", "gif", "webp")) {
            return "不支持的图片格式"
        }
        return null
    }

    /** 验证文件 */
    fun validateFile(file: File, maxSizeBytes: Long = 50 * 1024 * 1024): String? {
        // This limit is separate from configManager.maxUploadSize and defaults to 50 MB.
        if (file.length() > maxSizeBytes) {
            return "文件大小不能超过 ${maxSizeBytes / 1024 / 1024}MB"
        }
        return null
    }

    /** 格式化文件大小 */
    fun formatFileSize(bytes: Long): String {
        // Zero is handled first because the log of zero is negative infinity.
        if (bytes == 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        // The unit index is the floor of the base-1024 log; 1536 bytes gives about 1.06, so index
        // 1 and "1.50 KB".
        val unitIndex = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
        val size = bytes / Math.pow(1024.0, unitIndex.toDouble())
        return String.format("%.2f %s", size, units[unitIndex])
    }

}

/** Maximum number of fileIds sent per file STS request. */
internal const val FILE_STS_BATCH_LIMIT = 9

/**
 * chunked keeps the order and lets the last chunk be smaller; an empty list gives no chunks.
 */
internal fun <T> chunkForFileSts(items: List<T>): List<List<T>> =
    items.chunked(FILE_STS_BATCH_LIMIT)

/**
 * Runs [block] as a flow; any failure other than cancellation is logged
 * and emitted as a [Resource] error.
 */
internal fun <T> uploadResourceFlow(
    failureLog: String,
    logFailure: (String, Throwable) -> Unit = { msg, err -> L.e(msg, err) },
    block: suspend FlowCollector<Resource<T>>.() -> Unit,
): Flow<Resource<T>> =
    flow {
        // The block runs anew on each collection; catch below sees only exceptions from the block,
        // not those thrown by a downstream collector.
        block()
    }.catch { e ->
        if (e is CancellationException) throw e
        // Cancellation was rethrown just above, so a cancelled upload is neither logged nor turned
        // into an error.
        logFailure(failureLog, e)
        // After the error is emitted, the flow completes normally, so collectors see an error
        // Resource instead of an exception.
        emit(e.toResourceError())
    }
