/*
 * Holds one picked attachment: its key, optional Uri, display name and upload state.
 */
package com.example.ppim.ui.screen

import android.net.Uri

data class SelectedFile(
    val key: String,
    val uri: Uri? = null,
    val name: String,
    val uploadedId: Int? = null,
    val uploading: Boolean = false
)
