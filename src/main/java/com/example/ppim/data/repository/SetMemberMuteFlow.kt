/*
 * Builds a cold flow that asks the server to mute or unmute one member of a group. It emits
 * Loading, then one Success or Error, and changes no local storage.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun GroupRepository.setMemberMute(
    groupId: Int,
    userId: Int,
    mute: Boolean
): Flow<Resource<Unit>> = flow {
    emit(Resource.Loading())
    try {
        // The map is the request body: userId goes out as target_user_id, and mute = false asks
        // for an unmute.
        val request = mapOf(
            "group_id" to groupId,
            "target_user_id" to userId,
            "mute" to mute
        )
        L.d("GROUP: Set member mute: $mute")

        val response = api.setMemberMute(request)
        if (response.code == 0) {
            L.d("GROUP: Member mute set")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Set mute failed: ${response.msg}")
            emit(
                Resource.Error(
                    response.msg!!
                )
            )
        }
    } catch (e: Exception) {
        // Exceptions thrown while building the request or calling the API end the flow with an
        // Error from toResourceError.
        L.e("GROUP: Set mute exception", e)
        emit(e.toResourceError())
    }
}
