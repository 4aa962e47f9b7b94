/*
 * Fetches the friend list from the remote API, wrapped in the API response type.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.FriendDto

internal suspend fun ChatRepository.friendSnapshot(): ApiResponse<List<FriendDto>> =
    api.getFriendList()
