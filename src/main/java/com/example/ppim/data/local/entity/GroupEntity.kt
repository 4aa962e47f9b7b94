package com.example.ppim.data.local.entity

import androidx.room.Entity

/**
 * Only id, ownerId and name are required; every other field falls back to its default.
 * muteExemptRoles defaults to 3 (1 | 2), so both the group owner and admins are exempt from
 * muting.
 */
@Entity(tableName = "groups", primaryKeys = ["id", "ownerId"])
data class GroupEntity(
    val id: Int,
    val ownerId: Int,
    val name: String,
    val description: String? = null,
    val avatarStorageKey: String? = null,
    val memberCount: Int = 0,
    val myRole: Int = 0,        // 0:成员 1:管理员 2:群主
    val forbiddenSpeech: Boolean = false,
    // 成员已读相关
    val allowShowReadStatus: Int = 1,  // 1:公开 2:私密 3:仅群管理可见
    val showReadDetails: Int = 1,
    // 群控制字段
    val invitePermission: Int = 1,      // 1:所有成员 2:仅管理及群主
    val joinApproval: Int = 0,           // 0:无需审核 1:需要管理员审核
    val canManageMembers: Boolean = false, // 管理员是否可以设置群成员
    // 成员权限
    val allowImages: Boolean = true,     // 允许传图片
    val allowFiles: Boolean = true,      // 允许传文件
    val allowReadMsgHistory: Boolean = false, // 允许阅读群聊消息历史(未进群成员)
    val allowProfileView: Boolean = false,    // 允许查看主页资料(未进群成员)
    val allowNicknameEdit: Boolean = true, // 允许修改名片昵称
    val allowNameSearch: Boolean = false,   // 允许被群用户搜索姓名
    val showServiceMessage: Boolean = true, // 显示服务台消息
    // 群成员搜索与可见性
    val isPublic: Boolean = false,                // false=隐藏(默认), true=公开
    // 静音例外角色位掩码: bit0(1)=群主例外 bit1(2)=管理员例外
    val muteExemptRoles: Int = 3,
    // 本地：置顶（列表排序）、禁言中（开启全员禁言且非群主时置 1）
    val isTop: Boolean = false,
    val isMuted: Boolean = false
)
