/*
 * Round-trips the chat and in-conversation search payloads through their codecs. It checks that
 * decode returns null, rather than throwing, for broken JSON, null input or a payload missing a
 * needed field.
 */
package com.example.ppim.domain.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavigationPayloadCodecTest {
    @Test
    fun chatPayloadRoundTripsAndRejectsBadInput() {
        val payload = ChatNavigationPayload("Alice", "42", "hello")
        assertEquals(payload, ChatNavigationPayloadCodec.decode(ChatNavigationPayloadCodec.encode(payload)))
        assertNull(ChatNavigationPayloadCodec.decode("{not json"))
        // Valid JSON holding only targetMessageId still decodes to null.
        assertNull(ChatNavigationPayloadCodec.decode("""{"targetMessageId":"0"}"""))
        assertNull(ChatNavigationPayloadCodec.decode(null))
    }

    @Test
    fun searchPayloadNeedsAKeyword() {
        val payload = InConvSearchNavigationPayload("report")
        assertEquals(payload, InConvSearchNavigationPayloadCodec.decode(InConvSearchNavigationPayloadCodec.encode(payload)))
        assertNull(InConvSearchNavigationPayloadCodec.decode("{}"))
    }
}
