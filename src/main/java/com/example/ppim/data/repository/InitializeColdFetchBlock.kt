/*
 * Performs the cold-initialization fetch by loading the friend list and blacklist for the given
 * account snapshot.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

internal class InitializeColdFetchBlock(
    private val repository: ChatRepository,
    private val owner: AccountEpochSnapshot,
) {
    suspend operator fun invoke() {
        repository.fetchFriendListAndBlacklist(owner)
    }
}
