package com.example.ppim.util

import java.io.File
import java.io.FileInputStream

/**
 * Needs exactly six bytes; any longer or shorter array never matches.
 */
fun hasGifSignature(header: ByteArray): Boolean =
    header.contentEquals("GIF87a".toByteArray(Charsets.US_ASCII)) ||
        header.contentEquals("GIF89a".toByteArray(Charsets.US_ASCII))

fun chatGifKeyRef(storageKey: String?): String = LogRedact.storageKey(storageKey)

private fun File.readHeader(): ByteArray {
    return FileInputStream(this).use { input ->
        val data = ByteArray(6)
        // An empty file returns -1, giving an empty array.
        val read = input.read(data)
        // Short files yield only the bytes actually read
        if (read == data.size) data else data.copyOf(read.coerceAtLeast(0))
    }
}
