package com.example.ppim

import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Suspends until the conversation exists or the current account's userId differs from ownerId. A
 * null account counts as changed unless ownerId is also null.
 */
internal suspend fun resolvePushConversation(
    conversationFlow: Flow<ConversationEntity?>,
    accountManager: AccountManager,
    ownerId: Int?,
): PushConversationResolution? =
    conversationFlow.combine(
        accountManager.currentAccountFlow,
    ) { entity, info -> PushConversationResolution(entity, info?.userId != ownerId) }
        // Wait until the conversation is available or the active account no longer matches the owner
        .first { it.accountChanged || it.conversation != null }
