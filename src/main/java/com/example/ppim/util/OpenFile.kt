/*
 * Launches a viewer activity for a content URI with an explicit MIME type.
 */
package com.example.ppim.util

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun FileDownloadManager.openFile(
        context: Context,
        uri: Uri,
        mimeType: String
    ) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Read permission lets the receiving app open the URI, and NEW_TASK allows
                // starting from a context that is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }
