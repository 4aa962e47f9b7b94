package com.example.ppim.data.repository

import android.webkit.MimeTypeMap

private const val GENERIC_MIME = "application/octet-stream"

/**
 * The MIME type sent for an upload: the content resolver's type unless it is missing or generic,
 * then the type the file's first bytes show, then the one its name's extension maps to.
 */
internal fun resolveUploadMime(header: ByteArray, contentType: String?, displayName: String?): String {
    contentType?.takeIf { it.isNotBlank() && it != GENERIC_MIME }?.let { return it }
    sniffMime(header)?.let { return it }
    return displayName
        ?.substringAfterLast('.', "")
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        ?: GENERIC_MIME
}

/**
 * The extension the upload grant is asked for: the file name's own extension, else the one the
 * MIME type maps to, else "bin". Lower case, without the dot.
 */
internal fun resolveUploadExtension(fileName: String?, mimeType: String): String =
    fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() }
        ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        ?: "bin"

/** Recognises the common image, video and PDF signatures. */
private fun sniffMime(header: ByteArray): String? {
    fun at(offset: Int, vararg bytes: Int) =
        header.size >= offset + bytes.size && bytes.indices.all { header[offset + it] == bytes[it].toByte() }
    return when {
        at(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        at(0, 0x89, 0x50, 0x4E, 0x47) -> "image/png"
        at(0, 0x47, 0x49, 0x46, 0x38) -> "image/gif"
        at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
        at(4, 0x66, 0x74, 0x79, 0x70) && at(8, 0x68, 0x65, 0x69, 0x63) -> "image/heic"
        at(4, 0x66, 0x74, 0x79, 0x70) && at(8, 0x68, 0x65, 0x69, 0x78) -> "image/heic"
        at(4, 0x66, 0x74, 0x79, 0x70) && at(8, 0x6D, 0x69, 0x66, 0x31) -> "image/heif"
        at(4, 0x66, 0x74, 0x79, 0x70) && at(8, 0x61, 0x76, 0x69, 0x66) -> "image/avif"
        at(4, 0x66, 0x74, 0x79, 0x70) && at(8, 0x71, 0x74, 0x20, 0x20) -> "video/quicktime"
        at(4, 0x66, 0x74, 0x79, 0x70) -> "video/mp4"
        at(0, 0x25, 0x50, 0x44, 0x46) -> "application/pdf"
        else -> null
    }
}
