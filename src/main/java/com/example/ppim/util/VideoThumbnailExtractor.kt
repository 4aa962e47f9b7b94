/*
 * Reads a video's first frame and its duration through MediaMetadataRetriever, from either a file
 * path or a content Uri. withRetriever creates the retriever, applies the source, runs the read,
 * releases it in finally, and turns any exception into null. extract writes the frame as a JPEG
 * cover in cacheDir, while extractCoverOnly returns the Bitmap itself without writing a file.
 */
package com.example.ppim.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * 视频封面与时长：coverFile 是写在 cacheDir 的 JPEG 封面（用完由调用方删除），duration 为秒。
 */
data class VideoMetadata(
    val coverFile: File,
    val duration: Int
)

object VideoThumbnailExtractor {
    private const val COVER_QUALITY = 85

    fun extract(context: Context, file: File): VideoMetadata? =
        extract(context) { setDataSource(file.absolutePath) }

    fun extract(context: Context, uri: Uri): VideoMetadata? =
        extract(context) { setDataSource(context, uri) }

    /** Only the first frame, for a preview before anything is uploaded. */
    fun extractCoverOnly(context: Context, file: File): Bitmap? =
        withRetriever({ setDataSource(file.absolutePath) }) { getFrameAtTime(0) }

    /**
     * Null when the video can't be read or has no frame; the duration is rounded to whole
     * seconds.
     */
    private fun extract(context: Context, source: MediaMetadataRetriever.() -> Unit): VideoMetadata? =
        withRetriever(source) {
            // Ending here returns null before any cover file is created in cacheDir.
            val frame = getFrameAtTime(0) ?: return@withRetriever null
            // A missing or non-numeric duration counts as 0, so the metadata reports 0 seconds.
            val durationMs = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val coverFile = File.createTempFile("video_cover_", ".jpg", context.cacheDir)
            FileOutputStream(coverFile).use { frame.compress(Bitmap.CompressFormat.JPEG, COVER_QUALITY, it) }
            // The bitmap is recycled only after compress has written it, and from then on the
            // cover file is the only copy.
            frame.recycle()
            // Adding 500 rounds half up; for example, 1499 ms gives 1 s and 1500 ms gives 2 s.
            VideoMetadata(coverFile, ((durationMs + 500) / 1000).toInt())
        }

    private fun <T> withRetriever(source: MediaMetadataRetriever.() -> Unit, read: MediaMetadataRetriever.() -> T?): T? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.source()
            retriever.read()
        } catch (e: Exception) {
            L.e("VIDEO: extract failed", e)
            null
        } finally {
            // Runs after a success, after a caught exception and after a null read alike, so no
            // retriever is left unreleased.
            retriever.release()
        }
    }
}
