/*
 * Resolves a content Uri's display name and copies its bytes into a new file in cacheDir. The copy
 * uses the name only for its extension, so a failed name lookup still yields a file ending in
 * ".tmp".
 */
package com.example.ppim.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** 内容 Uri 的显示文件名；查不到时为 null。 */
fun getFileNameFromUri(context: Context, uri: Uri): String? =
    try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column or an empty cursor gives null here, and a null cursor skips the
                // block; in both cases the elvis falls back to the Uri's last path segment.
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
            ?: uri.lastPathSegment
    } catch (e: Exception) {
        L.e("FILE: query display name failed", e)
        null
    }

/**
 * Copies the content into a new file in cacheDir, keeping the original extension; the caller
 * deletes it. Null when the content can't be read.
 */
fun createTempFileFromUri(context: Context, uri: Uri): File? {
    // For example, "photo.jpg" gives ".jpg", while "README" has no dot, so substringAfterLast
    // returns "" and the extension becomes null.
    val extension = getFileNameFromUri(context, uri)
        ?.substringAfterLast('.', "")
        ?.takeIf { it.isNotBlank() }
        ?.let { ".$it" }
    // The file is recorded as soon as it exists, so the catch can delete a partly written copy.
    var tempFile: File? = null
    return try {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { source ->
            val file = File.createTempFile("upload_", extension ?: ".tmp", context.cacheDir)
            tempFile = file
            file.outputStream().use { source.copyTo(it) }
            file
        }
    } catch (e: Exception) {
        L.e("FILE: create temp file failed", e)
        tempFile?.delete()
        null
    }
}
