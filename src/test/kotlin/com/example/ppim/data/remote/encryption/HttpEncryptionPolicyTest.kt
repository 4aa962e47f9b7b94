/*
 * Pins which calls HttpEncryptionPolicy.action marks ENCRYPT or PLAIN, judged from the path and
 * the content type. Business JSON under /ppim, and calls with no media type, are encrypted.
 * Session-init, config, the multipart log upload and paths outside /ppim stay plain.
 */
package com.example.ppim.data.remote.encryption

import okhttp3.MediaType.Companion.toMediaType
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpEncryptionPolicyTest {
    private val json = "application/json; charset=UTF-8".toMediaType()

    @Test
    fun encryptsBusinessJsonAndBodylessCalls() {
        assertEquals(HttpEncryptionAction.ENCRYPT, HttpEncryptionPolicy.action("/ppim/auth/login", json))
        // A business path is encrypted even without a media type.
        assertEquals(HttpEncryptionAction.ENCRYPT, HttpEncryptionPolicy.action("/ppim/conversations", null))
    }

    @Test
    fun leavesHandshakeConfigUploadsAndForeignPathsPlain() {
        assertEquals(HttpEncryptionAction.PLAIN, HttpEncryptionPolicy.action("/ppim/session-init", json))
        // The config path stays plain whatever the body type, so here the path alone decides.
        assertEquals(HttpEncryptionAction.PLAIN, HttpEncryptionPolicy.action("/ppim/config", null))
        assertEquals(
            HttpEncryptionAction.PLAIN,
            HttpEncryptionPolicy.action("/ppim/client-log/upload", "multipart/form-data; boundary=x".toMediaType())
        )
        // Paths outside the /ppim prefix are never encrypted.
        assertEquals(HttpEncryptionAction.PLAIN, HttpEncryptionPolicy.action("/files/a.jpg", null))
    }
}
