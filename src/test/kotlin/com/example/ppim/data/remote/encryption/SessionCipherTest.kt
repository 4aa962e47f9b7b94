/*
 * Exercises SessionCipher's encrypt and decrypt round trip using the key from snapshot() after
 * configure. Sealing the same plaintext twice gives different strings. A key from another session,
 * or a single changed byte, fails GCM authentication, and a malformed short input is reported as
 * SecurityViolation.
 */
package com.example.ppim.data.remote.encryption

import java.util.Base64
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SessionCipherTest {
    /**
     * Each byte is its index plus seed, so seeds 1 and 2 give two different 32-byte keys.
     */
    private fun key(seed: Int) = Base64.getEncoder().encodeToString(ByteArray(32) { (it + seed).toByte() })

    private val cipher = SessionCipher().apply { configure("sid-1", key(1)) }
    private val session = cipher.snapshot()!!
    /**
     * The non-ASCII character checks that multi-byte UTF-8 survives the round trip.
     */
    private val plain = """{"code":0,"msg":"好"}""".toByteArray()

    @Test
    fun roundTripsWithTheSessionKeyAndAFreshNonceEachTime() {
        val sealed = cipher.encrypt(plain, session.encKey)
        assertArrayEquals(plain, cipher.decrypt(sealed, session.encKey))
        // Two outputs for the same plaintext and key differ, which shows a fresh nonce is drawn on
        // every encrypt call.
        assertNotEquals(sealed, cipher.encrypt(plain, session.encKey))
    }

    @Test
    fun rejectsAnotherSessionsKeyAndTamperedPayloads() {
        val sealed = cipher.encrypt(plain, session.encKey)
        val other = SessionCipher().apply { configure("sid-2", key(2)) }.snapshot()!!
        assertThrows(AEADBadTagException::class.java) { cipher.decrypt(sealed, other.encKey) }

        val bytes = Base64.getDecoder().decode(sealed)
        // Changing a byte in the middle alters the ciphertext, so the tag no longer matches.
        bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        assertThrows(AEADBadTagException::class.java) {
            cipher.decrypt(Base64.getEncoder().encodeToString(bytes), session.encKey)
        }
        // Input that is not a full sealed payload fails with SecurityViolation before any tag
        // check, unlike the two cases above.
        assertThrows(SecurityViolation::class.java) { cipher.decrypt("AAEC", session.encKey) }
    }
}
