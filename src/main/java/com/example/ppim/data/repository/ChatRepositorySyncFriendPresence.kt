/*
 * Applies a server presence snapshot to one account's local friend rows.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.FriendPresenceDto
import com.example.ppim.util.L

/**
 * Marks all friends offline, then applies the online state reported in the presence response.
 */
internal suspend fun syncFriendPresence(
    response: ApiResponse<List<FriendPresenceDto>>,
    repository: ChatRepository,
    myUserId: Int,
) {
    // A non-zero code or null data leaves the local presence unchanged.
    if (response.code != 0) return
    val presences = response.data ?: return
    L.d("CHAT: Presence sync - ${presences.size} friends returned")

    val friendDao = repository.friendDao
    // Resetting first means friends that are absent from the response or reported offline stay
    // offline. Only online entries are written.
    friendDao.setAllOffline(myUserId)
    presences.forEach { dto ->
        if (dto.online) {
            friendDao.updateOnlineStatus(dto.id, myUserId, true, dto.last_seen)
        }
    }
}
