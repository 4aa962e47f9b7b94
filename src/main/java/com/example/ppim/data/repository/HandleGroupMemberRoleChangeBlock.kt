/*
 * Applies a group member role change locally: the member-table role is always updated, and the
 * user's own group role is also updated when the member is the current user.
 */
package com.example.ppim.data.repository

internal class HandleGroupMemberRoleChangeBlock(
    private val userId: Int,
    private val myUserId: Int,
    private val repository: ChatRepository,
    private val groupId: Int,
    private val newRole: Int,
) {
    suspend operator fun invoke() {
            if (userId == myUserId) { // 如果改变的是自己的权限
                repository.groupDao.updateMyRole(groupId, myUserId, newRole)
            }

            // 更新该成员在本地成员表中的角色
            repository.groupDao.updateMemberRole(groupId, userId, newRole, myUserId)
    }
}
