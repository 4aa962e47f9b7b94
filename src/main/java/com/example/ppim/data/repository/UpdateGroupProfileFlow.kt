/*
 * Builds a cold flow that changes a group's name, description or avatar on the server and then
 * copies the server's returned GroupDto into the local group cache. invoke emits Loading and sends
 * only the fields that were given. On code 0 with data, it fetches the current user id, calls
 * groupDao.updateGroupSettings and emits Success carrying that GroupDto. Other responses become
 * Error, and thrown exceptions go through toResourceError.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

private class UpdateGroupProfileFlow(
    private val groupId: Int,
    private val name: String?,
    private val description: String?,
    private val clearAvatar: Boolean,
    private val avatarStorageKey: String?,
    private val repository: GroupRepository,
) {
    suspend operator fun invoke(collector: FlowCollector<Resource<GroupDto>>) {
        try {
            collector.emit(Resource.Loading())

            val requestBody = mutableMapOf<String, Any>(
                "group_id" to groupId
            )
            name?.let { requestBody["name"] = it }
            description?.let { requestBody["description"] = it }
            // clearAvatar takes priority over avatarStorageKey: when it is true, the key is not
            // sent even if it is non-null, so one request never both clears and sets the avatar.
            if (clearAvatar) {
                requestBody["clear_avatar"] = true
            } else if (avatarStorageKey != null) {
                requestBody["avatar_storage_key"] = avatarStorageKey
            }

            L.d("GROUP: Updating profile for group $groupId")
            val apiResponse = repository.api.updateGroupProfile(requestBody)

            if (apiResponse.code == 0 && apiResponse.data != null) {
                // updateGroupSettings takes the current user id along with the group id, so the id
                // is read only after the server has accepted the change.
                val meId = repository.accountManager.getUserId() ?: run {
                    L.e("GROUP: No user logged in")
                    return
                }

                // 更新本地缓存（以服务端返回的群资料为准）
                repository.groupDao.updateGroupSettings(groupId, meId, apiResponse.data.name, apiResponse.data.description, apiResponse.data.avatar_storage_key)

                L.d("GROUP: Profile updated")
                collector.emit(Resource.Success(apiResponse.data, apiResponse.msg))
            } else {
                L.e("GROUP: Update profile failed: ${apiResponse.msg}")
                collector.emit(Resource.Error(apiResponse.msg!!))
            }

        } catch (e: Exception) {
            L.e("GROUP: Update profile exception", e)
            collector.emit(e.toResourceError())
        }
    }
}

/** 修改群资料；成功后同步本地缓存。 */
fun GroupRepository.updateGroupProfile(
    groupId: Int,
    name: String? = null,
    description: String? = null,
    avatarStorageKey: String? = null,
    clearAvatar: Boolean = false
): Flow<Resource<GroupDto>> = flow {
    // The constructor takes clearAvatar before avatarStorageKey, the reverse of this function's
    // parameter order, so both must be kept in step when either changes.
    UpdateGroupProfileFlow(groupId, name, description, clearAvatar, avatarStorageKey, this@updateGroupProfile)(this)
}
