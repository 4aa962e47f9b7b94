/*
 * Pins the fallback order of resolveUploadMime and resolveUploadExtension. For MIME, a specific
 * given type wins, a generic one yields to the content bytes, and the file name comes last. When
 * nothing matches, the results are application/octet-stream and bin.
 */
package com.example.ppim.data.repository

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadFileTypesTest {
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A)

    @Test
    fun mimeComesFromResolverThenHeaderThenName() {
        assertEquals("image/heic", resolveUploadMime(png, "image/heic", "a.png"))
        // application/octet-stream counts as no answer, so the bytes decide over the .jpg name.
        assertEquals("image/png", resolveUploadMime(png, "application/octet-stream", "a.jpg"))
        // Name matching ignores case, so .PDF resolves.
        assertEquals("application/pdf", resolveUploadMime(byteArrayOf(1, 2), null, "report.PDF"))
        assertEquals("application/octet-stream", resolveUploadMime(byteArrayOf(), null, "noext"))
    }

    @Test
    fun extensionComesFromNameThenMime() {
        // The name's extension wins over the MIME type and comes back lowercased.
        assertEquals("jpeg", resolveUploadExtension("Photo.JPEG", "image/png"))
        assertEquals("png", resolveUploadExtension(null, "image/png"))
        assertEquals("bin", resolveUploadExtension("noext", "application/x-unknown"))
    }
}
