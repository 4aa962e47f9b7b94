/*
 * Builds a cold flow that asks the server to hand a group's ownership to another member and
 * reports progress as Resource values. The private class emits Loading, posts group_id and
 * new_owner_id through the repository api, and on code 0 updates the local role through groupDao
 * before emitting Success. Other codes become Error, and thrown exceptions go through
 * toResourceError.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

private class TransferOwnerFlow(
    private val groupId: Int,
    private val newOwnerId: Int,
    private val repository: GroupRepository,
) {
    suspend operator fun invoke(collector: FlowCollector<Resource<Unit>>) {
        try {
            collector.emit(Resource.Loading())

            val requestBody = mapOf(
                "group_id" to groupId,
                "new_owner_id" to newOwnerId
            )

            L.d("GROUP: Transferring owner to $newOwnerId")
            val apiResponse = repository.api.transferGroupOwner(requestBody)

            // The local role changes only after the server accepts the transfer, so the cache
            // never runs ahead of the server.
            if (apiResponse.code == 0) {
                val meId = repository.accountManager.getUserId() ?: run {
                    L.e("GROUP: No user logged in")
                    return
                }

                // 更新当前用户在本地的角色
                repository.groupDao.updateMyRole(groupId, meId, 0)

                L.d("GROUP: Owner transferred")
                collector.emit(Resource.Success(Unit, apiResponse.msg))
            } else {
                L.e("GROUP: Transfer owner failed: ${apiResponse.msg}")
                collector.emit(Resource.Error(apiResponse.msg!!))
            }

        } catch (e: Exception) {
            L.e("GROUP: Transfer owner exception", e)
            collector.emit(e.toResourceError())
        }
    }
}

/** 转让群主；成功后把自己在本地的角色改为普通成员。 */
fun GroupRepository.transferGroupOwner(groupId: Int, newOwnerId: Int): Flow<Resource<Unit>> = flow {
    // Passing the builder's collector lets the class emit straight into this flow, and the request
    // runs again on each collection.
    TransferOwnerFlow(groupId, newOwnerId, this@transferGroupOwner)(this)
}
