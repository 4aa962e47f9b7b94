/*
 * Builds a cold flow that queries the server for public groups by keyword and emits Loading, then
 * one Success with the returned list or one Error.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.GroupSearchDto
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun GroupRepository.searchPublicGroups(keyword: String): Flow<Resource<List<GroupSearchDto>>> = flow {
    emit(Resource.Loading())
    try {
        L.d("GROUP: Searching public groups: $keyword")

        val response = api.searchPublicGroups(keyword)
        // A code 0 reply with null data still counts as a failure. A null msg falls back to a text
        // built from the code, so code 3 gives "Search failed (code 3)".
        if (response.code == 0 && response.data != null) {
            L.d("GROUP: Found ${response.data.size} groups")
            emit(Resource.Success(response.data, response.msg))
        } else {
            L.e("GROUP: Search failed: ${response.msg}")
            emit(
                Resource.Error(
                    response.msg ?: "Search failed (code ${response.code})"
                )
            )
        }
    } catch (e: Exception) {
        L.e("GROUP: Search exception", e)
        emit(e.toResourceError())
    }
}
