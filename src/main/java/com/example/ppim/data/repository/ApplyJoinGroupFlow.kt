/*
 * Sends a join request for a group through the repository's api and exposes it as a flow that
 * emits Loading, then a single Success or Error taken from the response code or a caught
 * exception.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun GroupRepository.applyJoinGroupFlow(
    groupId: Int,
    message: String? = null
): Flow<Resource<Unit>> = flow {
    emit(Resource.Loading())
    // The try yields a value and the emit comes after it, so an exception thrown by the collector
    // is not caught here.
    val result: Resource<Unit> = try {
        val body = mutableMapOf<String, Any>("group_id" to groupId)
        message?.let { body["message"] = it }
        L.d("GROUP: Applying to join group $groupId")
        val response = api.applyJoinGroup(body)
        if (response.code == 0) {
            L.d("GROUP: Join application sent")
            Resource.Success(Unit, response.msg)
        } else {
            L.e("GROUP: Apply join failed: ${response.msg}")
            Resource.Error(response.msg ?: "Apply join failed (code ${response.code})")
        }
    } catch (e: Exception) {
        L.e("GROUP: Apply join exception", e)
        toResourceError(e)
    }
    emit(result)
}
