/*
 * Turns a group invite or join-request record into display text, and decides whether the viewer,
 * identified by ownerId, may act on it. Both description and allowsAction treat joinMethod 1 with
 * fromUserId equal to ownerId as the viewer's own join request.
 */
@file:JvmName("GroupInviteEntityKt")

package com.example.ppim.data.local.entity

fun GroupInviteEntity.description(): String {
    // joinMethod=1 且 fromUserId==ownerId：自己申请加群
    if (joinMethod == 1 && fromUserId == ownerId) {
        return "你申请加入此群"
    }
    // joinMethod=1 且 fromUserId!=ownerId：别人申请加群
    if (joinMethod == 1) {
        val name = applicantNickname?.takeIf { it.isNotBlank() } ?: "用户 $fromUserId"
        return "$name 申请加入此群"
    }
    // For invitations, the wording depends on whether the viewer sent the invite, received it, or
    // neither.
    return when {
        fromUserId == ownerId -> {
            val name = inviteeNickname?.takeIf { it.isNotBlank() } ?: "用户 $toUserId"
            "你邀请 $name 加入此群"
        }
        toUserId == ownerId -> {
            val name = inviterNickname?.takeIf { it.isNotBlank() } ?: "用户 $fromUserId"
            "$name 邀请你加入此群"
        }
        else -> {
            val inviter = inviterNickname?.takeIf { it.isNotBlank() } ?: "用户 $fromUserId"
            val invitee = inviteeNickname?.takeIf { it.isNotBlank() } ?: "用户 $toUserId"
            "$inviter 邀请 $invitee 加入此群"
        }
    }
}

fun GroupInviteEntity.allowsAction(agree: Boolean): Boolean {
    if (!canOperate) return false
    // 自己是申请人（joinMethod=1 且 fromUserId==ownerId），不能处理自己的申请
    if (joinMethod == 1 && fromUserId == ownerId) return false
    // Any operateAs other than "admin" or "user", including null, returns false.
    val action = if (operateAs == "admin") {
        if (agree) "approve" else "deny"
    } else if (operateAs == "user") {
        if (agree) "agree" else "reject"
    } else {
        return false
    }
    // Requires an exact token match, so null allowedActions gives false. For example, admin with
    // agree=true and "approve,deny" gives true.
    return allowedActions?.split(",")?.contains(action) == true
}

/**
 * Codes not listed here, such as 3 or 4, give an empty string.
 */
fun GroupInviteEntity.statusDescription(): String = when (status) {
    0 -> "待处理"
    1 -> "已同意"
    2 -> "已拒绝"
    5 -> "待管理员审批"
    6 -> "管理员已拒绝"
    7 -> "已入群"
    else -> ""
}
