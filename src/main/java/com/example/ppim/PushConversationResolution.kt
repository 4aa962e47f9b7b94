/*
 * Holds an optional conversation entity and a flag telling whether the account changed.
 */
package com.example.ppim

import com.example.ppim.data.local.entity.ConversationEntity

internal data class PushConversationResolution(
    val conversation: ConversationEntity?,
    val accountChanged: Boolean,
)
