/*
 * Builds a friend card message body from the friend row stored for the owner account.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

internal class SendCardContentLoader(
    private val friendUserId: Int,
    private val repository: ChatRepository,
    private val owner: AccountEpochSnapshot,
) {
    suspend fun load(): Map<String, Any> = with(repository) {
        val contentMap = mutableMapOf<String, Any>("user_id" to friendUserId)
        // If no row is found, only user_id is sent, and null avatar key or username fields are
        // left out.
        friendDao.getFriend(friendUserId, owner.userId)?.let { friend ->
            contentMap["nickname"] = friend.nickname
            friend.avatarStorageKey?.let { contentMap["avatar_storage_key"] = it }
            friend.username?.let { contentMap["username"] = it }
        }
        contentMap
    }
}
