/*
 * Reads the ids of the user's local-only messages in one conversation.
 */
package com.example.ppim.data.repository

internal suspend fun ChatRepository.localMessageIdsAtRequest(
    convId: Int,
    myUserId: Int
): List<String> = messageDao.getLocalOnlyMessageIds(convId, myUserId)
