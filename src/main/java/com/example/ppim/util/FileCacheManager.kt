/*
 * Keeps a disk cache of downloaded media under the app's files directory, with one subdirectory
 * per Category and each entry's file name built from the storage key plus an optional variant
 * suffix taken from the query. Three download paths share one OkHttp client and a map of per-key
 * mutexes: a suspending download that returns the file, a Flow that reports progress and then the
 * file, and a GIF path that runs at most two downloads at once and checks the GIF signature before
 * committing. Each path writes to a uniquely named ".part" file and then renames it into place, so
 * lookups that take no lock do not see a half-written entry. init must run before any path, query
 * or size method, because the root directory is assigned there.
 */
package com.example.ppim.util

import java.io.File
import java.io.FileInputStream
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * True only when the header is exactly six bytes and equals one of the two ASCII GIF version tags.
 * A shorter array from a small file never matches, because contentEquals also compares lengths.
 */
fun hasGifSignature(header: ByteArray): Boolean =
    header.contentEquals("GIF87a".toByteArray(Charsets.US_ASCII)) ||
        header.contentEquals("GIF89a".toByteArray(Charsets.US_ASCII))

/**
 * Produces the key reference printed in the GIF log lines, so those lines carry LogRedact's form
 * of the storage key instead of the raw key.
 */
fun chatGifKeyRef(storageKey: String?): String = LogRedact.storageKey(storageKey)

/**
 * Reads the first bytes with a single read call into a six-byte buffer, the length the GIF check
 * compares against. For an empty file, read returns -1, which is coerced to 0 and yields an empty
 * array; a 4-byte file yields a 4-byte array.
 */
private fun File.readHeader(): ByteArray {
    return FileInputStream(this).use { input ->
        val data = ByteArray(6)
        val read = input.read(data)
        // Short files yield only the bytes actually read
        if (read == data.size) data else data.copyOf(read.coerceAtLeast(0))
    }
}

/**
 * Process-wide singleton: the root directory, the HTTP client and the mutex map are shared by
 * every caller.
 */
object FileCacheManager {

    /**
     * Assigned only by init. Reading it earlier throws UninitializedPropertyAccessException, so
     * every method that builds a path or sizes the cache depends on init having run.
     */
    private lateinit var rootDir: File

    /**
     * One client means one connection pool for all downloads. Connect, read and write each time
     * out after 15 seconds, and a timeout surfaces as an IOException in the callers' catch blocks.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    // Per-key mutexes prevent duplicate concurrent downloads of the same cache entry.
    private val downloadMutexes = ConcurrentHashMap<String, Mutex>()

    // At most two chat GIF downloads run at the same time.
    private val chatGifDownloadSlots = Semaphore(permits = 2)

    // Storage keys whose cached GIF must be downloaded again on the next request.
    private val invalidChatGifCacheKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Each dir value names a subdirectory under rootDir. init and clearAll create one directory
     * per entry, and the dir string is also the prefix of every mutex key.
     */
    enum class Category(val dir: String) {
        AVATAR("avatars"),
        IMAGE("images"),
        VIDEO("videos"),
        VOICE("voices"),
        FILE("files")
    }

    /**
     * Downloads a chat GIF into the image cache through a temporary ".part" file and only
     * commits it when the downloaded bytes carry a GIF signature. Returns null on failure.
     */
    suspend fun downloadChatGifAndCache(
        storageKey: String,
        remoteUrl: String
    ): File? {
        val keyReference = chatGifKeyRef(storageKey)
        // Taken before waiting for a permit, so elapsed_ms in the later log lines includes the
        // time spent queued behind other GIF downloads.
        val queuedAt = SystemClock.elapsedRealtime()
        L.d("[MEDIA-GIF] load_queued key_ref=$keyReference")
        return try {
            withContext(Dispatchers.IO) {
                // The permit is taken before the per-key mutex. A third GIF request waits here
                // even when its key differs from the two running ones.
                chatGifDownloadSlots.withPermit {
                    // "images/<storageKey>" is the same lock key that downloadAndCache and
                    // downloadAndCacheFlow build for this key with an empty variant. A GIF
                    // download and a plain image download of one key therefore run one after the
                    // other.
                    val mutex = downloadMutexes.getOrPut(
                        "${Category.IMAGE.dir}/$storageKey"
                    ) { Mutex() }

                    mutex.withLock {
                        // A key marked invalid is always downloaded again, even when a cached file exists.
                        val shouldForceDownload = invalidChatGifCacheKeys.remove(storageKey)
                        // A cached file is returned only when it is not marked invalid and its
                        // header carries a GIF signature. Otherwise the file is deleted and
                        // execution falls through to a fresh download.
                        getFile(storageKey, Category.IMAGE)?.let { cached ->
                            if (shouldForceDownload) {
                                cached.delete()
                            } else if (hasGifSignature(cached.readHeader())) {
                                L.d(
                                    "[MEDIA-GIF] cache_hit key_ref=$keyReference bytes=${cached.length()}"
                                )
                                return@withLock cached
                            } else {
                                cached.delete()
                            }
                        }

                        // The empty variant makes this the same file that getFile(storageKey,
                        // IMAGE) looks up.
                        val destination = file(storageKey, Category.IMAGE, "")
                        // Removes part files left by earlier attempts for this entry, matched as
                        // "<name>.*.part". This runs while holding the key's mutex, which the
                        // other writers of this entry name also take.
                        destination.parentFile
                            ?.listFiles { candidate ->
                                candidate.name.startsWith("${destination.name}.") &&
                                    candidate.name.endsWith(".part")
                            }
                            ?.forEach { it.delete() }

                        // A random UUID in the name keeps each attempt's part file distinct from
                        // the committed name and from other attempts.
                        val partial = File(
                            destination.parentFile,
                            "${destination.name}.${UUID.randomUUID()}.part"
                        )
                        try {
                            L.d("[MEDIA-GIF] download_start key_ref=$keyReference")
                            // Suspends until the body has been fully written to partial and
                            // synced, or throws.
                            downloadChatGifToPart(remoteUrl, partial)

                            // The check uses the downloaded bytes, not the Content-Type header, so
                            // a non-GIF body returned with status 200 is rejected and its part
                            // file is deleted.
                            if (!hasGifSignature(partial.readHeader())) {
                                throw IOException("Downloaded response is not a GIF")
                            }
                            // renameTo reports failure by returning false instead of throwing, so
                            // the failure is turned into an exception that reaches the catch
                            // below.
                            if (!partial.renameTo(destination)) {
                                throw IOException("Unable to commit GIF cache entry")
                            }

                            L.d(
                                "[MEDIA-GIF] download_success key_ref=$keyReference " +
                                    "bytes=${destination.length()} " +
                                    "elapsed_ms=${SystemClock.elapsedRealtime() - queuedAt}"
                            )
                            destination
                        } catch (e: CancellationException) {
                            partial.delete()
                            throw e
                        } catch (e: Exception) {
                            // Every other failure, including HTTP errors, a missing signature and
                            // a failed commit, deletes the part file, logs only the exception
                            // class and yields null.
                            partial.delete()
                            L.e(
                                "[MEDIA-GIF] download_failed key_ref=$keyReference " +
                                    "exception=${e.javaClass.name} " +
                                    "elapsed_ms=${SystemClock.elapsedRealtime() - queuedAt}"
                            )
                            null
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Reached on cancellation while waiting for the permit or the mutex as well as during
            // the download; it only logs and rethrows.
            L.d(
                "[MEDIA-GIF] load_cancelled key_ref=$keyReference " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - queuedAt}"
            )
            throw e
        }
    }

    /**
     * Null or blank keys are ignored. Only the next downloadChatGifAndCache call for the key reads
     * and clears the mark; downloadAndCache does not look at it.
     */
    fun markChatGifCacheInvalid(storageKey: String?) {
        if (!storageKey.isNullOrBlank()) invalidChatGifCacheKeys.add(storageKey)
    }

    /**
     * Bridges OkHttp's asynchronous callback to a suspend call. The coroutine resumes with Unit
     * once the body is written, or with the error. The isActive checks before each resume keep a
     * cancelled continuation from being resumed.
     */
    private suspend fun downloadChatGifToPart(remoteUrl: String, destination: File) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val call = client.newCall(Request.Builder().url(remoteUrl).build())
            // On cancellation the HTTP call is aborted and the part file removed. The copy loop
            // also detects the cancellation through isActive.
            continuation.invokeOnCancellation {
                call.cancel()
                destination.delete()
            }

            call.enqueue(object : Callback {
                // Network failures and timeouts arrive here, and so does the IOException OkHttp
                // raises after call.cancel(). After a cancellation isActive is false, so nothing
                // is resumed.
                override fun onFailure(call: Call, error: IOException) {
                    destination.delete()
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                // Runs on an OkHttp dispatcher thread, so the blocking copy below does not hold a
                // coroutine dispatcher thread.
                override fun onResponse(call: Call, response: Response) {
                    response.use { completedResponse ->
                        try {
                            // A non-2xx status becomes an IOException naming the code, for example
                            // "HTTP 404". The generic catch below deletes the file and passes the
                            // exception to the caller.
                            if (!completedResponse.isSuccessful) {
                                throw IOException("HTTP ${completedResponse.code}")
                            }
                            val body = completedResponse.body ?: throw IOException("Empty response body")

                            body.byteStream().use { input ->
                                destination.outputStream().use { output ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    while (true) {
                                        // Checked once per buffer, so a cancelled request stops
                                        // after at most one more read instead of copying the whole
                                        // body.
                                        if (!continuation.isActive) {
                                            throw CancellationException("GIF request cancelled")
                                        }
                                        val bytesRead = input.read(buffer)
                                        if (bytesRead == -1) break
                                        output.write(buffer, 0, bytesRead)
                                    }
                                    // Forces the written bytes to the storage device before the
                                    // caller renames the part file into place.
                                    output.fd.sync()
                                }
                            }

                            // If cancellation arrived after the last read, the file is deleted
                            // instead of resuming.
                            if (continuation.isActive) continuation.resume(Unit)
                            else destination.delete()
                        } catch (e: CancellationException) {
                            // The continuation is already cancelled here, so nothing is resumed;
                            // only the file is removed.
                            destination.delete()
                        } catch (e: Exception) {
                            destination.delete()
                            if (continuation.isActive) continuation.resumeWithException(e)
                        }
                    }
                }
            })
        }

    /**
     * Derives a cache-variant suffix from the URL's query string, so that URLs differing only
     * in their query are cached as separate files.
     */
    fun variantOf(remoteUrl: String?): String {
        // substringAfter('?', "") returns "" when there is no '?', and a URL ending in '?' also
        // gives an empty query, so both produce no suffix.
        val query = remoteUrl?.substringAfter('?', "").orEmpty()
        // The query's hashCode is reinterpreted as unsigned and printed in hex, so a negative hash
        // still yields "@" followed only by hex digits. Equal queries always map to the same
        // suffix, and different queries can map to the same one.
        return if (query.isEmpty()) "" else "@${query.hashCode().toUInt().toString(16)}"
    }

    /**
     * Reduces a URL to scheme, host, non-default port and path for logging; the query is dropped.
     */
    internal fun safeUrlForLog(remoteUrl: String?): String {
        if (remoteUrl.isNullOrBlank()) return "<empty>"
        // Strings that are not parseable http or https URLs are logged as "<invalid-url>".
        val parsed = remoteUrl.toHttpUrlOrNull() ?: return "<invalid-url>"
        val port = when {
            parsed.scheme == "https" && parsed.port == 443 -> ""
            parsed.scheme == "http" && parsed.port == 80 -> ""
            else -> ":${parsed.port}"
        }
        return "${parsed.scheme}://${parsed.host}$port${parsed.encodedPath}"
    }

    internal fun variantForLog(variant: String): String {
        // An empty or blank variant means the original file.
        if (variant.isBlank()) return "original"
        // variantOf yields "@" plus hex digits, so "@1f3a" logs as "thumbnail(1f3a)". take(16)
        // caps longer variant strings.
        val requestToken = variant.removePrefix("@").take(16)
        return "thumbnail($requestToken)"
    }

    internal fun storageKeyForLog(storageKey: String?): String =
        LogRedact.storageKey(storageKey?.replace('\n', '_')?.replace('\r', '_'))

    /**
     * Detailed [MEDIA-IMAGE] tracing applies only to IMAGE. The other categories log a single
     * error line when a download fails.
     */
    private fun shouldTraceImage(category: Category): Boolean = category == Category.IMAGE

    // ─── Init ─────────────────────────────────────────────────────────────────

    fun init(context: Context) {
        // mkdirs returns false without throwing when a directory already exists, so calling init
        // again leaves existing cache files in place.
        rootDir = File(context.filesDir, "ppim_files")
        Category.values().forEach { cat ->
            File(rootDir, cat.dir).mkdirs()
        }
    }

    // ─── Path helpers ────────────────────────────────────────────────────────

    private fun sanitize(key: String, variant: String) = "${key.replace("/", "_")}$variant"

    private fun file(key: String, category: Category, variant: String): File =
        File(File(rootDir, category.dir), sanitize(key, variant))

    // ─── Cache queries ────────────────────────────────────────────────────────

    fun has(storageKey: String?, category: Category, variant: String = ""): Boolean {
        // Blank or null keys answer false without touching the disk.
        if (storageKey.isNullOrBlank()) return false
        return file(storageKey, category, variant).exists()
    }

    /**
     * Part files have a different name, so only committed entries are found. Returns null for
     * blank keys and for absent files.
     */
    fun getFile(storageKey: String?, category: Category, variant: String = ""): File? {
        if (storageKey.isNullOrBlank()) return null
        val f = file(storageKey, category, variant)
        return if (f.exists()) f else null
    }

    fun getUri(storageKey: String?, category: Category, variant: String = ""): Uri? {
        return getFile(storageKey, category, variant)?.let { Uri.fromFile(it) }
    }

    // ─── Download & cache ─────────────────────────────────────────────────────

    /**
     * ── Suspending download ────────────────────────────────────────────────────
     * Returns cached file if already present, otherwise downloads and stores it.
     * A 4xx response for a variant URL with a query falls back to the original URL without it.
     *
     * Uses a per-key mutex to prevent duplicate concurrent downloads.
     */
    suspend fun downloadAndCache(
        storageKey: String,
        remoteUrl: String,
        category: Category,
        variant: String = ""
    ): File? {
        // The log strings are computed once, before the fast path, and reused by every trace line
        // below.
        val traceImage = shouldTraceImage(category)
        val keyLog = storageKeyForLog(storageKey)
        val variantLog = variantForLog(variant)
        val urlLog = safeUrlForLog(remoteUrl)

        // Fast path: already cached (no lock for hits)
        getFile(storageKey, category, variant)?.let { return it }

        // Per-key mutex, keyed by category dir, storage key and variant
        val lockKey = "${category.dir}/$storageKey$variant"
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent callers for one
        // lock key end up sharing a single Mutex.
        val mutex = downloadMutexes.getOrPut(lockKey) { Mutex() }

        // Mutex is not reentrant; the fallback call below locks a different key, so it does not
        // wait on the mutex held here.
        return mutex.withLock {
            // Double-check after acquiring lock (another coroutine may have downloaded)
            getFile(storageKey, category, variant)?.let { return@withLock it }

            // execute() blocks, so the network call and file write run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                try {
                    if (traceImage) {
                        L.d(
                            "[MEDIA-IMAGE] http_start storage_key=$keyLog variant=$variantLog " +
                                "url=$urlLog"
                        )
                    }
                    val request = Request.Builder().url(remoteUrl).build()
                    // Connection errors and timeouts throw here and land in the catch at the end,
                    // which yields null.
                    val response = client.newCall(request).execute()
                    response.use { r ->
                        val body = r.body
                        // Content type and length are read only for the trace line. contentLength
                        // is -1 when the server declares no length.
                        val contentType = body?.contentType()?.toString()
                            ?: r.header("Content-Type")
                            ?: "<none>"
                        val contentLength = body?.contentLength() ?: -1L
                        if (traceImage) {
                            L.d(
                                "[MEDIA-IMAGE] http_response storage_key=$keyLog " +
                                    "variant=$variantLog code=${r.code} " +
                                    "content_type=$contentType " +
                                    "content_length=$contentLength url=$urlLog"
                            )
                        }
                        if (!r.isSuccessful) {
                            // The fallback needs all three: a 4xx code, a query in the URL and a
                            // non-empty variant. A 404 for ".../a.jpg?w=200" with variant "@..."
                            // retries ".../a.jpg" and caches the result as the original file. A
                            // 5xx code or an original-variant URL returns null instead.
                            if (r.code in 400..499 && remoteUrl.contains('?') && variant.isNotEmpty()) {
                                if (traceImage) {
                                    L.w(
                                        "[MEDIA-IMAGE] thumbnail_fallback " +
                                            "storage_key=$keyLog from_variant=$variantLog " +
                                            "reason=http_${r.code} original_url=" +
                                            safeUrlForLog(remoteUrl.substringBefore('?'))
                                    )
                                }
                                // The recursive call takes the empty-variant key's mutex. The
                                // current response stays open until the call returns, and its
                                // result becomes this call's result.
                                return@use downloadAndCache(
                                    storageKey = storageKey,
                                    remoteUrl = remoteUrl.substringBefore('?'),
                                    category = category,
                                    variant = ""
                                )
                            }
                            if (traceImage) {
                                L.w(
                                    "[MEDIA-IMAGE] http_failed storage_key=$keyLog " +
                                        "variant=$variantLog code=${r.code} url=$urlLog"
                                )
                            }
                            // Returning null from use makes withContext, and so the whole call,
                            // yield null.
                            return@use null
                        }
                        // bytes() reads the whole body into memory before anything touches the
                        // disk.
                        val bytes = body?.bytes() ?: run {
                            if (traceImage) {
                                L.e(
                                    "[MEDIA-IMAGE] body_missing storage_key=$keyLog " +
                                        "variant=$variantLog url=$urlLog"
                                )
                            }
                            return@use null
                        }
                        if (traceImage) {
                            L.d(
                                "[MEDIA-IMAGE] body_read storage_key=$keyLog " +
                                    "variant=$variantLog declared_bytes=$contentLength " +
                                    "actual_bytes=${bytes.size} url=$urlLog"
                            )
                        }
                        val dest = file(storageKey, category, variant)
                        // Written to a part file and renamed, so the lock-free fast path never
                        // sees a partly written file.
                        val partial = File(dest.parentFile, "${dest.name}.${UUID.randomUUID()}.part")
                        try {
                            partial.writeBytes(bytes)
                            // A failed rename throws into the outer catch, so the caller receives
                            // null.
                            if (!partial.renameTo(dest)) throw IOException("Unable to commit cache entry")
                        } finally {
                            // After a successful rename the part file no longer exists and this
                            // delete does nothing. After a failed write or rename it removes the
                            // leftover.
                            partial.delete()
                        }
                        if (traceImage) {
                            L.d(
                                "[MEDIA-IMAGE] cache_write storage_key=$keyLog " +
                                    "variant=$variantLog bytes=${dest.length()} " +
                                    "path=${dest.name}"
                            )
                        }
                        // dest passes out through use, withContext and withLock as the function's
                        // result.
                        dest
                    }
                } catch (e: Exception) {
                    if (traceImage) {
                        // Only the class names of the exception and its cause are logged, not
                        // their messages.
                        val causeClass = e.cause?.javaClass?.name ?: "<none>"
                        L.e(
                            "[MEDIA-IMAGE] download_exception storage_key=$keyLog " +
                                "variant=$variantLog url=$urlLog " +
                                "exception=${e.javaClass.name} cause=$causeClass"
                        )
                    } else {
                        L.e("FileCacheManager: download failed for $keyLog", e)
                    }
                    null
                }
            }
        }
    }

    /**
     * ── Flow-based download ───────────────────────────────────────────────────
     * Emits [DownloadState] updates so callers can show progress.
     */
    fun downloadAndCacheFlow(
        storageKey: String,
        remoteUrl: String,
        category: Category,
        variant: String = ""
    ): Flow<DownloadState> = flow {
        // Already cached
        getFile(storageKey, category, variant)?.let {
            // A cache hit emits a single Done with no progress states and ends the flow.
            emit(DownloadState.Done(it))
            return@flow
        }

        // Per-key mutex, keyed by category dir, storage key and variant
        val lockKey = "${category.dir}/$storageKey$variant"
        // This is the same lock key that downloadAndCache uses, so a flow download and a
        // suspending download of one entry exclude each other.
        val mutex = downloadMutexes.getOrPut(lockKey) { Mutex() }

        // withLock is inline, so the return@flow statements inside it still release the mutex
        // through its finally block.
        mutex.withLock {
            // Double-check after acquiring lock
            getFile(storageKey, category, variant)?.let {
                emit(DownloadState.Done(it))
                return@withLock
            }

            try {
                val request = Request.Builder().url(remoteUrl).build()
                // This blocking call runs on the IO dispatcher because of the flowOn at the end.
                val response = client.newCall(request).execute()

                // A non-2xx response closes the response and emits Failed with a null error, so
                // collectors do not receive the status code.
                if (!response.isSuccessful) {
                    response.close()
                    emit(DownloadState.Failed())
                    return@flow
                }

                val body = response.body ?: run {
                    emit(DownloadState.Failed())
                    return@flow
                }

                // -1 when the length is unknown; then no Downloading states are emitted, only Done
                // or Failed.
                val totalBytes = body.contentLength()
                val dest = file(storageKey, category, variant)
                val partial = File(dest.parentFile, "${dest.name}.${UUID.randomUUID()}.part")

                // Set only after the rename succeeds, so the finally block deletes the part file
                // on every other exit.
                var completed = false
                try {
                    body.byteStream().use { inputStream ->
                        partial.outputStream().use { outputStream ->
                            val buffer = ByteArray(8 * 1024)
                            var totalRead = 0L
                            var lastEmittedProgress = -1f
                            var bytesRead: Int

                            // The assignment inside also stores the byte count. The loop ends when
                            // read returns -1.
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                outputStream.write(buffer, 0, bytesRead)
                                totalRead += bytesRead

                                // Emit progress (throttled by 1%)
                                if (totalBytes > 0) {
                                    val progress = (totalRead.toFloat() / totalBytes).coerceIn(0f, 1f)
                                    // lastEmittedProgress starts at -1, so the first chunk always
                                    // emits. With a total of 1,000,000 bytes and 8192-byte reads,
                                    // 0.0082 is emitted, 0.0164 is skipped (a step of 0.0082), and
                                    // 0.0246 is emitted.
                                    if (progress - lastEmittedProgress >= 0.01f) {
                                        emit(DownloadState.Downloading(progress))
                                        lastEmittedProgress = progress
                                    }
                                }
                            }
                        }
                    }
                    if (!partial.renameTo(dest)) {
                        throw IOException("Unable to commit cache entry")
                    }
                    completed = true
                } finally {
                    // A download that throws or is cancelled deletes its part file. Otherwise
                    // a truncated file could later be committed as a cache hit.
                    if (!completed) partial.delete()
                }

                // Done is emitted only after the rename has committed the file.
                emit(DownloadState.Done(dest))

            } catch (e: CancellationException) {
                // Rethrown so that a cancelled collector is not reported as Failed.
                throw e
            } catch (e: Exception) {
                L.e("FileCacheManager: stream download failed for $storageKey", e)
                // Unlike the HTTP-status case, Failed here carries the exception.
                emit(DownloadState.Failed(e))
            }
        }
    }.flowOn(Dispatchers.IO)

    // ─── Invalidate / Evict ──────────────────────────────────────────────────

    /** Delete a specific cached file (original variant) */
    fun delete(storageKey: String, category: Category) {
        // Only the original-variant file is removed; files with a variant suffix stay. If the file
        // is absent, File.delete returns false and nothing happens.
        file(storageKey, category, "").delete()
    }

    /** Convenience: delete a cached avatar when the key is not blank */
    fun deleteOldAvatar(storageKey: String?) {
        // Null or blank keys are skipped.
        if (!storageKey.isNullOrBlank()) delete(storageKey, Category.AVATAR)
    }

    /** Wipe entire cache and recreate the category directories */
    fun clearAll() {
        // Removes every entry of every category, then recreates the empty category directories so
        // later writes have a parent directory.
        rootDir.deleteRecursively()
        Category.values().forEach { cat ->
            File(rootDir, cat.dir).mkdirs()
        }
    }

    // ─── Size helpers ─────────────────────────────────────────────────────────

    /** Total bytes used by all cached files */
    fun totalSize(): Long {
        if (!rootDir.exists()) return 0L
        // Walks every file under the root, including any part files present, and skips
        // directories.
        return rootDir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /** Human-readable cache size */
    fun formattedSize(): String {
        val bytes = totalSize()
        // Each step divides by 1024. For example, 1536 bytes gives "1.5 KB" and 5,242,880 bytes
        // gives "5.0 MB". String.format uses the default locale, so the decimal separator can be a
        // comma.
        return when {
            bytes < 1024L -> "$bytes B"
            bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024L * 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
            else -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    // ─── DownloadState sealed class ───────────────────────────────────────────

    sealed class DownloadState {
        /**
         * Inside FileCacheManager this name resolves to the nested type, not the top-level
         * DownloadState of the same package, whose progress is an Int. Here progress is a
         * fraction, coerced into 0 to 1 by the flow.
         */
        data class Downloading(val progress: Float) : DownloadState() // 0.0 – 1.0
        /**
         * Emitted once, last, on success or on a cache hit.
         */
        data class Done(val file: File) : DownloadState()
        /**
         * error is null for a non-2xx status or a missing body, and holds the exception for other
         * failures.
         */
        data class Failed(val error: Throwable? = null) : DownloadState()
    }
}
