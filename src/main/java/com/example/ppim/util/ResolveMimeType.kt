/*
 * Gives null for unreadable or empty files, otherwise the resolver's MIME type, falling back to
 * getMimeType on the last path segment.
 */
package com.example.ppim.util

import android.content.Context
import android.net.Uri

internal fun FileDownloadManager.resolveLocalFileMimeType(
        context: Context,
        uri: Uri
    ): String? {
        if (!FileDownloadManager.isReadableNonEmpty(context, uri)) return null
        return context.contentResolver.getType(uri)
            ?: getMimeType(uri.lastPathSegment.orEmpty())
    }
