package com.example.ppim.util.crash

import com.example.ppim.util.L
import com.google.gson.Gson
import kotlinx.coroutines.delay
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * CrashReportUploader — uploads pending crash reports to the server.
 *
 * - Exponential backoff: delays = 2^n * 2s (up to 3 attempts)
 * - Authorization header uses a bearer token if available
 * - Server rejection (4xx) → skip retry
 * - Server error (5xx) → retry with backoff
 * - Network error → retry with backoff
 */
class CrashReportUploader(
    private val store: CrashReportStore
) {
    var uploadUrl: String? = null
    var tokenProvider: (() -> String?)? = null

    @Volatile
    private var isUploading = false

    /**
     * Upload all pending crash reports.
     */
    suspend fun uploadAll() {
        // A run already marked in progress makes this call return at once.
        synchronized(this) {
            if (isUploading) return
            isUploading = true
        }

        try {
            val pending = store.pendingReports()
            // This early return still passes through finally, so the flag is cleared.
            if (pending.isEmpty()) return

            L.d("CrashUploader: Found ${pending.size} pending reports")

            // Reports go up one at a time, oldest first. A failure keeps that file and moves on to
            // the next.
            for ((file, report) in pending) {
                val uploaded = uploadSingle(report)
                if (uploaded) {
                    store.remove(file)
                    L.d("CrashUploader: Uploaded and removed ${report.id}")
                } else {
                    L.d("CrashUploader: Failed to upload ${report.id}, keeping local")
                }
            }
        } finally {
            isUploading = false
        }
    }

    /**
     * Upload a single crash report with exponential backoff retry.
     *
     * @return true if upload succeeded (2xx response)
     * @return false if all retries exhausted or server rejected (4xx)
     */
    private suspend fun uploadSingle(report: CrashReport): Boolean {
        // Read once into a local, so every attempt for this report uses the same endpoint.
        val endpoint = uploadUrl
        if (endpoint == null) {
            // No endpoint configured: keep reports locally for now
            L.d("CrashUploader: No upload URL configured, local-only mode")
            return false
        }

        // If serialization fails, the report stays on disk and is tried again on the next run.
        val json = try {
            Gson().toJson(report)
        } catch (_: Exception) {
            return false
        }

        repeat(MAX_RETRIES) { attempt ->
            var conn: HttpURLConnection? = null
            try {
                val url = URL(endpoint)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-App-Id", "com.example.ppim")
                conn.setRequestProperty("X-App-Version", "1.0.13")
                conn.setRequestProperty("X-Platform", "android")

                // Attach bearer token if available
                val token = tokenProvider?.invoke()
                if (!token.isNullOrEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                conn.connectTimeout = 15000
                conn.readTimeout    = 15000
                conn.doOutput       = true

                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(json)
                }

                val code = conn.responseCode
                conn.disconnect()

                // Any status outside 2xx and 4xx, including 3xx, falls through to a retry.
                when (code) {
                    in 200..299 -> return true // success
                    in 400..499 -> {
                        // Server rejected — don't retry
                        L.d("CrashUploader: Server rejected ($code), not retrying")
                        return false
                    }
                    else -> {
                        // Other status (e.g. 5xx) — retry with backoff
                    }
                }
            } catch (e: Exception) {
                conn?.disconnect()
                // Timeouts and I/O errors land here and are retried.
                L.d("CrashUploader: Upload error (attempt ${attempt + 1}): ${e.message}")
            }

            // Exponential backoff before retry
            if (attempt < MAX_RETRIES - 1) {
                // attempt 0 waits 2000 ms and attempt 1 waits 4000 ms. The last attempt has no
                // wait after it.
                val delayMs = BASE_DELAY_MS * (1L shl attempt)
                delay(delayMs)
            }
        }

        // Reached only when every attempt ended in an exception or a non-2xx, non-4xx status.
        return false
    }

    companion object {
        private const val MAX_RETRIES    = 3
        private const val BASE_DELAY_MS  = 2000L
    }
}
