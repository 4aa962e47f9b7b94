package com.example.ppim.data.local.entity

import androidx.room.Entity

/**
 * 群邀请 / 入群申请记录。
 */
@Entity(tableName = "group_invites", primaryKeys = ["id", "ownerId"])
data class GroupInviteEntity(
    val id: Int,
    val ownerId: Int,
    val groupId: Int,
    val groupName: String?,
    val joinMethod: Int,
    val fromUserId: Int,
    val toUserId: Int,
    val message: String?,
    val status: Int,
    val createdAt: Long,
    val inviterId: Int?,
    val inviterNickname: String?,
    val inviterAvatarKey: String?,
    val inviteeId: Int?,
    val inviteeNickname: String?,
    val inviteeAvatarKey: String?,
    val operateAs: String?,
    val canOperate: Boolean,
    val allowedActions: String?, // 逗号分隔
    val myRoleInGroup: Int?,
    val joinApproval: Int?,
    val isIncoming: Boolean,
    /** 申请人昵称，用于 joinMethod=1 的申请记录 */
    val applicantNickname: String? = null,
    val applicantAvatarKey: String? = null,
)
