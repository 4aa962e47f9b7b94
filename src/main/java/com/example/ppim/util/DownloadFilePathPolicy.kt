/*
 * Lays out where downloaded attachments live under a downloads directory and how their names are
 * made safe. Each storage key maps to its own folder, "PPIM/<SHA-256 hex of the key>/". That
 * folder holds a sanitized target file and in-progress ".ppim-<token>.part" files beside it.
 * Lookup and cleanup tell the two kinds apart only by that prefix and suffix.
 */
package com.example.ppim.util

import java.io.File
import java.security.MessageDigest

object DownloadFilePathPolicy {
    const val ROOT_DIRECTORY: String = "PPIM"
    const val PART_SUFFIX: String = ".part"

    private const val PART_PREFIX: String = ".ppim-"
    private const val FALLBACK_FILE_NAME: String = "file"
    private const val MAX_FILE_NAME_UTF8_BYTES: Int = 180
    private const val MAX_EXTENSION_UTF8_BYTES: Int = 24
    private val INVALID_FILE_NAME_CHARACTERS = setOf(
        '/',
        '\\',
        ':',
        '*',
        '?',
        '"',
        '<',
        '>',
        '|',
    )

    fun attachmentDirectory(downloadsDirectory: File, storageKey: String): File =
        File(downloadsDirectory, attachmentRelativeDirectory(storageKey))

    fun attachmentRelativeDirectory(storageKey: String): String {
        // Blank keys are rejected here, while the lookup and cleanup methods treat a blank key as
        // nothing found (null or 0).
        require(storageKey.isNotBlank()) { "storageKey must not be blank" }
        return "$ROOT_DIRECTORY/${sha256Hex(storageKey)}/"
    }

    fun targetFile(downloadsDirectory: File, storageKey: String, displayName: String): File =
        File(attachmentDirectory(downloadsDirectory, storageKey), sanitizeDisplayName(displayName))

    fun partialFile(targetFile: File, taskToken: String): File =
        File(
            requireNotNull(targetFile.parentFile),
            "$PART_PREFIX$taskToken$PART_SUFFIX",
        )

    fun findDownloadedFile(downloadsDirectory: File, storageKey: String): File? {
        if (storageKey.isBlank()) return null
        // Zero-length and partial files are skipped. If several files remain, the
        // lexicographically first name wins, and a missing folder gives null.
        return attachmentDirectory(downloadsDirectory, storageKey)
            .listFiles()
            ?.asSequence()
            ?.filter { it.isFile && !isPartialFileName(it.name) && it.length() > 0L }
            ?.sortedBy(File::getName)
            ?.firstOrNull()
    }

    /**
     * Returns how many partial files were actually deleted; files that fail to delete are not
     * counted.
     */
    fun deletePartialFiles(downloadsDirectory: File, storageKey: String): Int {
        if (storageKey.isBlank()) return 0
        return attachmentDirectory(downloadsDirectory, storageKey)
            .listFiles()
            ?.asSequence()
            ?.filter { it.isFile && isPartialFileName(it.name) }
            ?.count { it.delete() }
            ?: 0
    }

    fun sanitizeDisplayName(displayName: String): String {
        val safe = buildString(displayName.length) {
            // Characters below space, DEL and the reserved set each become '_', so "a/b:c.txt"
            // becomes "a_b_c.txt".
            displayName.trim().forEach { character ->
                append(if (character < ' ' || character.code == 127 || character in INVALID_FILE_NAME_CHARACTERS) '_' else character)
            }
        }
            .trim()
            .trim(*charArrayOf())
            .ifBlank { FALLBACK_FILE_NAME }
        // Truncation can leave spaces at the edges, so the result is trimmed and checked for blank
        // again.
        return truncateUtf8PreservingExtension(safe, MAX_FILE_NAME_UTF8_BYTES)
            .trim()
            .trim(*charArrayOf())
            .ifBlank { FALLBACK_FILE_NAME }
    }

    private fun isPartialFileName(fileName: String): Boolean =
        fileName.startsWith(PART_PREFIX) && fileName.endsWith(PART_SUFFIX)

    private fun truncateUtf8PreservingExtension(value: String, maxBytes: Int): String {
        if (value.toByteArray(Charsets.UTF_8).size <= maxBytes) return value
        val extensionStart = value.lastIndexOf('.')
        // extensionStart > 0 means a leading dot, as in ".env", is not treated as an extension.
        val extension = if (extensionStart > 0) value.substring(extensionStart) else ""
        // An extension over 24 bytes is dropped, and the whole name is then cut as one piece.
        val boundedExtension = if (
            extension.toByteArray(Charsets.UTF_8).size <= MAX_EXTENSION_UTF8_BYTES
        ) {
            extension
        } else ""
        val baseName = if (boundedExtension.isNotEmpty()) {
            value.substring(0, extensionStart)
        } else value
        // For example, a 200-byte ASCII name ending in ".pdf" keeps 180 - 4 = 176 bytes of base
        // plus ".pdf", giving 180 bytes.
        val maxBaseBytes = (maxBytes - boundedExtension.toByteArray(Charsets.UTF_8).size)
            .coerceAtLeast(1)
        return truncateUtf8(baseName, maxBaseBytes) + boundedExtension
    }

    private fun truncateUtf8(value: String, maxBytes: Int): String {
        var bytes = 0
        var endExclusive = 0
        var index = 0
        while (index < value.length) {
            val codePoint = value.codePointAt(index)
            val encodedLength = String(Character.toChars(codePoint))
                .toByteArray(Charsets.UTF_8)
                .size
            // Walking by code point stops before a character that would overflow, so a 4-byte
            // emoji is never split.
            if (bytes + encodedLength > maxBytes) break
            bytes += encodedLength
            index += Character.charCount(codePoint)
            endExclusive = index
        }
        return value.substring(0, endExclusive)
    }

    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte ->
                (byte.toInt() and 0xff).toString(16).padStart(2, '0')
            }
}
