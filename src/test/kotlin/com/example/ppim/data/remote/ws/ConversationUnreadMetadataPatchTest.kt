/*
 * Tests two top-level functions. conversationUnreadMetadataPatch pulls only the unread fields out
 * of a conversation JSON object and returns null when none is usable.
 * requiresAuthoritativeUnreadSnapshot says whether the local last message id has moved past the
 * patch's unread anchor.
 */
package com.example.ppim.data.remote.ws

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationUnreadMetadataPatchTest {
    private fun patch(json: String) = conversationUnreadMetadataPatch(JsonParser.parseString(json).asJsonObject)

    @Test
    fun readsOnlyTheUnreadFields() {
        assertNull(patch("""{"is_pinned":true}"""))
        // An explicit null counts the same as a missing field, so no patch is built.
        assertNull(patch("""{"unread_count":null}"""))
        val p = patch("""{"unread_count":3,"unread_anchor_msg_id":"120"}""")!!
        assertEquals(3, p.unreadCount)
        // hasAtMe stays null when has_mention_me is absent, so a missing flag is kept distinct
        // from false.
        assertNull(p.hasAtMe)
        assertEquals(false, patch("""{"has_mention_me":false}""")!!.hasAtMe)
    }

    @Test
    fun anAnchorBehindTheLocalLastMessageNeedsASnapshot() {
        val p = patch("""{"unread_count":3,"unread_anchor_msg_id":"99"}""")!!
        // ids compare as numbers: 99 is older than 100
        assertTrue(requiresAuthoritativeUnreadSnapshot("100", p))
        // Equal ids need no snapshot, because only an anchor strictly behind the local id triggers
        // one.
        assertFalse(requiresAuthoritativeUnreadSnapshot("99", p))
        // Without a local last message id there is nothing to compare, so no snapshot is
        // requested.
        assertFalse(requiresAuthoritativeUnreadSnapshot(null, p))
        // A patch without an anchor never requires a snapshot.
        assertFalse(requiresAuthoritativeUnreadSnapshot("100", patch("""{"unread_count":3}""")!!))
    }
}
