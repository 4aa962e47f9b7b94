/*
 * Searches users by keyword through the API as a cold flow: Loading comes first, then one Success
 * or Error, which is computed inside the try and emitted after it.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.UserSearchItemDto
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 根据关键字搜索用户。
 */
fun FriendRepository.searchUser(keyword: String): Flow<Resource<List<UserSearchItemDto>>> = flow {
    emit(Resource.Loading())
    val result: Resource<List<UserSearchItemDto>> = try {
        L.d("FRIEND: Searching user: $keyword")
        val req = mapOf("keyword" to keyword)
        val resp = api.searchUser(req)
        if (resp.code == 0) {
            // The response holds at most one user, so it is wrapped as a one-item list; null data
            // gives an empty list.
            val list = resp.data?.let { listOf(it) } ?: emptyList()
            L.d("FRIEND: Found ${list.size} users")
            Resource.Success(list, resp.msg)
        } else {
            L.e("FRIEND: Search failed: ${resp.msg}")
            Resource.Error(resp.msg!!)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        L.e("FRIEND: Search exception", e)
        e.toResourceError()
    }
    emit(result)
}
