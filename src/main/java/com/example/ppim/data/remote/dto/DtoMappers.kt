/*
 * Extension functions turn network DTOs for conversations, pinned messages, friends, groups, group
 * invites and friend requests into local entity objects, each tagged with the ownerId passed in so
 * rows belong to one account. Nullable server fields are replaced with fixed defaults, so the
 * entities get concrete values for times, flags and names. Nested objects such as sender, inviter
 * or peer are flattened into separate columns, and list or object fields are turned into strings.
 * Only the group invite mapper checks its input, throwing IllegalArgumentException instead of
 * returning an entity.
 */
package com.example.ppim.data.remote.dto

import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.data.local.entity.FriendRequestEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.data.local.entity.PinnedMessageEntity
import com.google.gson.Gson

/**
 * Maps a ConversationDto to its local storage entity.
 */
fun ConversationDto.toEntity(ownerId: Int): ConversationEntity {
    // Null last_msg_time and pinned_at become 0L, so sorting by time never sees null.
    // avatarStorageKey receives the storage key unchanged.
    return ConversationEntity(
        id = this.id,
        ownerId = ownerId,
        type = this.conv_type,
        name = this.name,
        peerId = this.peer_id,
        groupId = this.group_id,
        lastMsgPreview = this.last_msg_preview,
        lastMsgTime = this.last_msg_time ?: 0L,
        lastMsgId = this.last_msg_id,
        lastMsgSenderId = this.last_msg_sender_id,
        lastMsgSenderName = this.last_msg_sender_name,
        lastMsgType = this.last_msg_type,
        unreadCount = this.unread_count,
        isPinned = this.is_pinned,
        pinnedAt = this.pinned_at ?: 0L,
        remark = this.remark,
        description = this.description,
        avatarStorageKey = this.avatar_storage_key,
        peerLastReadMsgId = this.friend_last_read_msg_id,
        isMuted = this.is_muted,
        clearedBeforeMsgId = this.cleared_before_msg_id
    )
}

/**
 * Copies the pinned message, taking sender nickname and avatar key from sender_info, each null
 * when sender_info is absent. content and quoted_snapshot are stored as their toString text, and a
 * null pinned_at becomes 0L.
 */
fun PinnedMessageDto.toEntity(ownerId: Int, convId: Int): PinnedMessageEntity {
    val senderName = this.sender_info?.nickname
    val senderAvatar = this.sender_info?.avatar_storage_key
    val content = this.content.toString()
    // Non-empty mention_uids are written as JSON text with Gson; null and empty both store null,
    // so an empty value is never written.
    val mentionUids = this.mention_uids
        ?.takeIf { it.isNotEmpty() }
        ?.let { Gson().toJson(it) }
    val quotedMsg = this.quoted_snapshot?.toString()

    return PinnedMessageEntity(
        ownerId = ownerId,
        convId = convId,
        messageId = this.id,
        senderId = this.sender_id,
        senderNickname = senderName,
        senderAvatarStorageKey = senderAvatar,
        msgType = this.msg_type,
        content = content,
        mentionUids = mentionUids,
        quotedMsgId = this.quoted_msg_id,
        quotedSnapshot = quotedMsg,
        pinnedAt = this.pinned_at ?: 0L,
        pinnedBy = this.pinned_by,
        createdAt = this.created_at
    )
}

/**
 * isFriend and isBlocked come from the caller, not the DTO, and default to a plain unblocked
 * friend. A null nickname is stored as an empty string and a null is_deactivated as false.
 */
fun FriendDto.toEntity(ownerId: Int, isFriend: Boolean = true, isBlocked: Boolean = false): FriendEntity {
    val safeNickname = this.nickname ?: ""
    // A blocked user is always stored as offline whatever online says; otherwise a null online
    // counts as false.
    val safeIsOnline = if (isBlocked) false else (this.online ?: false)
    val safeIsDeactivated = this.is_deactivated ?: false

    return FriendEntity(
        id = this.id,
        ownerId = ownerId,
        username = this.username,
        nickname = safeNickname,
        remark = this.remark,
        avatarStorageKey = this.avatar_storage_key,
        sex = this.sex,
        description = this.description,
        isBlocked = isBlocked,
        isFriend = isFriend,
        online = safeIsOnline,
        lastSeen = this.last_seen,
        isDeactivated = safeIsDeactivated
    )
}
/**
 * Null settings fall back to fixed defaults: images, files, nickname edits and service messages
 * default to true, the other boolean flags to false. The two read-status flags become Int, and
 * only an explicit false gives 0, so null or true both give 1.
 */
fun GroupDto.toEntity(ownerId: Int): GroupEntity {
    return GroupEntity(
        id = this.id,
        ownerId = ownerId,
        name = this.name,
        description = this.description,
        avatarStorageKey = this.avatar_storage_key,
        memberCount = this.member_count,
        myRole = this.my_role ?: 0,
        forbiddenSpeech = this.forbidden_speech ?: false,
        allowShowReadStatus = if (this.allow_show_read_status == false) 0 else 1,
        showReadDetails = if (this.show_read_details == false) 0 else 1,
        invitePermission = this.invite_permission ?: 1,
        joinApproval = this.join_approval ?: 0,
        canManageMembers = this.can_manage_members ?: false,
        allowImages = this.allow_images ?: true,
        allowFiles = this.allow_files ?: true,
        allowReadMsgHistory = this.allow_read_msg_history ?: false,
        allowProfileView = this.allow_profile_view ?: false,
        allowNicknameEdit = this.allow_nickname_edit ?: true,
        allowNameSearch = this.allow_name_search ?: false,
        showServiceMessage = this.show_service_message ?: true,
        isPublic = this.is_public ?: false,
        muteExemptRoles = this.mute_exempt_roles ?: 3
    )
}

/**
 * Checks the invite before mapping and throws IllegalArgumentException at the first failed check,
 * so an invalid item ends the call instead of being skipped. isIncoming is supplied by the caller.
 */
fun GroupInviteDto.toEntity(ownerId: Int, isIncoming: Boolean): GroupInviteEntity {
    // Ids and created_at must be positive; zero or a negative value counts as invalid.
    if (id <= 0 || group_id <= 0 || from_user_id <= 0 || created_at <= 0L) {
        throw IllegalArgumentException("Invalid group request identity/time")
    }
    // Only join methods 0 and 1 are accepted; any other value throws.
    if (join_method != 0 && join_method != 1) {
        throw IllegalArgumentException("Invalid group request join_method")
    }
    // Join method 1 (application) has no target user; invitations must name one
    if (join_method != 1 && (to_user_id ?: 0) <= 0) {
        throw IllegalArgumentException("Group invitation missing target user")
    }

    // Inviter, invitee and applicant are flattened into id, nickname and avatar columns, each null
    // when that object is absent; allowed_actions is joined with commas, so two actions x and y
    // become "x,y".
    return GroupInviteEntity(
        id = id,
        ownerId = ownerId,
        groupId = group_id,
        groupName = group_name,
        joinMethod = join_method,
        fromUserId = from_user_id,
        toUserId = to_user_id ?: 0,
        message = message,
        status = status,
        createdAt = created_at,
        inviterId = inviter?.id,
        inviterNickname = inviter?.nickname,
        inviterAvatarKey = inviter?.avatar_storage_key,
        inviteeId = invitee?.id,
        inviteeNickname = invitee?.nickname,
        inviteeAvatarKey = invitee?.avatar_storage_key,
        operateAs = operate_as,
        canOperate = can_operate,
        allowedActions = allowed_actions?.joinToString(","),
        myRoleInGroup = my_role_in_group,
        joinApproval = join_approval,
        isIncoming = isIncoming,
        applicantNickname = applicant?.nickname,
        applicantAvatarKey = applicant?.avatar_storage_key
    )
}

/**
 * Flattens the peer into its own columns; a null created_at or updated_at becomes 0L and a null
 * peer nickname becomes an empty string.
 */
fun FriendRequestDto.toEntity(ownerId: Int, isReceived: Boolean): FriendRequestEntity {
    return FriendRequestEntity(
        id = this.id,
        ownerId = ownerId,
        senderId = this.sender_id,
        receiverId = this.receiver_id,
        message = this.message,
        status = this.status,
        createdAt = this.created_at ?: 0L,
        updatedAt = this.updated_at ?: 0L,
        peerId = this.peer.id,
        peerNickname = this.peer.nickname ?: "",
        peerUsername = this.peer.username,
        peerAvatarKey = this.peer.avatar_storage_key,
        peerSex = this.peer.sex
    )
}
