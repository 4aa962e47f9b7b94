/*
 * Returns the candidate ids already stored for the user, with duplicates collapsed into a set.
 */
package com.example.ppim.data.repository

internal suspend fun ChatRepository.pendingLocalIds(
    candidateClientIds: List<String>,
    myUserId: Int
): Set<String> = messageDao.findExistingIds(candidateClientIds, myUserId).toSet()
