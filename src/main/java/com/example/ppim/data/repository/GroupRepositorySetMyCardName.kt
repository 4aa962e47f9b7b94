/*
 * Updates the caller's own card name in a group on the server. It emits Loading, then Success when
 * the response code is 0, or Error carrying the server message otherwise, and exceptions from the
 * request are logged and emitted as an error.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.FlowCollector

/**
 * 设置自己的群名片
 */
internal suspend fun FlowCollector<Resource<Unit>>.setMyCardName(
    groupId: Int,
    cardName: String,
    repository: GroupRepository
) {
    try {
        emit(Resource.Loading())
        val body = mapOf(
            "group_id" to groupId,
            "card_name" to cardName
        )
        L.d("GROUP: Setting my card name: $cardName")
        val response = repository.api.setMemberCardName(body)
        if (response.code == 0) {
            L.d("GROUP: Card name set successfully")
            // Success carries the server's msg alongside Unit so the collector can show it.
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Set card name failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Set card name exception", e)
        emit(e.toResourceError())
    }
}
