/*
 * Tests ConfigRouteCipher.decryptUrls against payloads sealed locally with AES-GCM: a 12-byte IV
 * followed by the ciphertext and its 128-bit tag, all Base64 encoded. URLs come back trimmed and
 * without fragments. Wrong keys, tampered bytes, short keys, URLs that become duplicates after
 * normalising, and JSON without urls are all rejected.
 */
package com.example.ppim.data.remote

import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConfigRouteCipherTest {
    private val keyHex = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"

    private fun seal(json: String, hex: String = keyHex): String {
        // The hex string is parsed two characters at a time into one byte each.
        val key = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The IV is fixed to the bytes 0 through 11, so sealing the same JSON with the same key
        // always gives the same output.
        val iv = ByteArray(12) { it.toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The IV is prepended to the GCM output, which already ends with the tag, so decryptUrls
        // must split the first 12 bytes off before decrypting.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(json.toByteArray()))
    }

    @Test
    fun decryptsAndNormalizesConfigUrls() {
        // Surrounding spaces are trimmed and the "#x" fragment is dropped, while the second URL
        // comes back unchanged.
        val urls = ConfigRouteCipher.decryptUrls(seal("""{"urls":[" https://a.example/cfg#x ","http://127.0.0.1:8080/c"]}"""), keyHex)
        assertEquals(listOf("https://a.example/cfg", "http://127.0.0.1:8080/c"), urls)
    }

    @Test
    fun rejectsWrongKeysTamperingAndBadPayloads() {
        val sealed = seal("""{"urls":["https://a.example/"]}""")
        // The reversed hex string still has 64 characters, so the key has a valid length but a
        // different value, and the GCM tag check fails.
        assertThrows(AEADBadTagException::class.java) { ConfigRouteCipher.decryptUrls(sealed, keyHex.reversed()) }
        // Changing the last byte alters the GCM tag, so authentication fails even with the right
        // key.
        val tampered = Base64.getDecoder().decode(sealed).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) {
            ConfigRouteCipher.decryptUrls(Base64.getEncoder().encodeToString(tampered), keyHex)
        }
        // "0011" yields only two bytes, which is rejected as an argument error and not as a tag
        // failure.
        assertThrows(IllegalArgumentException::class.java) { ConfigRouteCipher.decryptUrls(sealed, "0011") }
        assertThrows(IllegalArgumentException::class.java) {
            // These two URLs differ only by their fragment, so after normalising they are
            // identical and the list is rejected as containing duplicates.
            ConfigRouteCipher.decryptUrls(seal("""{"urls":["https://a.example/#1","https://a.example/#2"]}"""), keyHex)
        }
        // A payload that decrypts cleanly but has no urls field is still rejected.
        assertThrows(IllegalArgumentException::class.java) { ConfigRouteCipher.decryptUrls(seal("{}"), keyHex) }
    }
}
