/*
 * Routes one Timeline event, identified by a numeric type and carrying a JSON payload, to the
 * matching ChatRepository handler or to inline logic that writes the owning user's rows through
 * the DAOs. The payload is first unwrapped from a nested "data" object when there is one. Each
 * branch then reads its own fields and may emit UI events, cancel notifications or request a
 * conversation snapshot refresh. Required fields that are missing or invalid raise
 * IllegalStateException through error, check or checkNotNull instead of being skipped. Within this
 * function, only type 3 takes timelineCommitMutex and calls ensureTimelineOwner.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.ws.conversationUnreadMetadataPatch
import com.example.ppim.data.remote.ws.requiresAuthoritativeUnreadSnapshot
import com.example.ppim.util.L
import com.google.gson.JsonObject
import kotlinx.coroutines.sync.withLock

/**
 * Timeline 事件分发器。
 */
internal suspend fun ChatRepository.processTimelineItem(
    type: Int,
    seq: Long,
    updateConversation: Boolean,
    event: JsonObject,
    myUserId: Int,
    ownerEpoch: Long,
    conversationSnapshotLastMsgIds: Map<Int, String?>
) {
    val safeEvent = event
    L.d("CHAT: WS dispatch type=$type seq=$seq updateConv=$updateConversation")
    // A nested "data" object is used when present, otherwise the event itself, so
    // {"data":{"conv_id":5}} and a flat {"conv_id":5} both give a payload holding conv_id 5;
    // branches that also need top-level fields get safeEvent passed separately.
    val data = if (safeEvent.has("data") && safeEvent.get("data").isJsonObject) {
        safeEvent.getAsJsonObject("data")
    } else {
        safeEvent
    }

    when (type) {
        // Types 2 and 103 share message handling: a "list" array produces one handleSingleMessage
        // call per element, all with the same seq, otherwise the whole payload is treated as a
        // single message; an array element that is not an object throws from asJsonObject.
        2, 103 -> {
            if (data.has("list") && data.get("list").isJsonArray) {
                data.getAsJsonArray("list").forEach {
                    handleSingleMessage(
                        it.asJsonObject,
                        seq,
                        myUserId,
                        ownerEpoch,
                        updateConversation,
                        conversationSnapshotLastMsgIds
                    )
                }
            } else {
                handleSingleMessage(
                    data,
                    seq,
                    myUserId,
                    ownerEpoch,
                    updateConversation,
                    conversationSnapshotLastMsgIds
                )
            }
        }
        4 -> handleServiceMessage(
            data,
            seq,
            myUserId,
            ownerEpoch,
            updateConversation,
            conversationSnapshotLastMsgIds
        )
        3 -> {
            // Send receipts must carry seq of zero or less; a positive seq fails here before the
            // mutex is taken or anything is written.
            check(seq <= 0L) { "Type 3 发送回执不得携带 Timeline seq" }
            timelineCommitMutex.withLock {
                // The owner check runs on entry and again after the ack work, both while
                // timelineCommitMutex is still held.
                ensureTimelineOwner(myUserId, ownerEpoch, type, seq)
                // A missing "code" counts as 0, so a receipt without a code takes the success path
                // through handleSendAck.
                val code = data.get("code")?.asInt ?: 0
                if (code == 0) {
                    handleSendAck(data, myUserId, ownerEpoch, updateConversation)
                } else {
                    // On failure, client_msg_id and msg both tolerate JSON null, and a missing msg
                    // falls back to the default failure text.
                    val clientMsgId = data.get("client_msg_id")?.takeIf { !it.isJsonNull }?.asString
                    val errMsg = data.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: "消息发送失败"
                    // Local rows are touched only when a non-empty client_msg_id is present: the
                    // fail reason is written first, then the status becomes FAILED, then the send
                    // timeout is cancelled; the failure event and the warning log fire even
                    // without an id.
                    if (!clientMsgId.isNullOrEmpty()) {
                        val messageDao = messageDao
                        messageDao.updateFailReasonIfSending(clientMsgId, errMsg, myUserId)
                        messageDao.updateStatusIfSending(clientMsgId, MessageStatus.FAILED, myUserId)
                        cancelMessageSendTimeout(myUserId, ownerEpoch, clientMsgId)
                    }
                    _sendFailureEvent.tryEmit(errMsg)
                    L.w("CHAT: Send failed - $errMsg")
                }
                ensureTimelineOwner(myUserId, ownerEpoch, type, seq)
            }
        }
        6 -> {
            // Hard delete needs a non-blank msg_id and a conv_id, and last_msg_preview is
            // optional. preview_anchor_msg_id is optional as a key, but once present it must be a
            // non-blank string, so {"preview_anchor_msg_id":null} throws while omitting the key
            // gives null.
            val msgId = data.get("msg_id")
                ?.takeUnless { it.isJsonNull }
                ?.asString
                ?.takeIf(String::isNotBlank)
                ?: error("Type 6 缺少有效 msg_id")
            val convId = data.get("conv_id")
                ?.takeUnless { it.isJsonNull }
                ?.asInt
                ?: error("Type 6 缺少 conv_id")
            val lastMsgPreview = data.get("last_msg_preview")
                ?.takeUnless { it.isJsonNull }
                ?.asString
            val previewAnchorMsgId = if (data.has("preview_anchor_msg_id")) {
                data.get("preview_anchor_msg_id")
                    ?.takeUnless { it.isJsonNull }
                    ?.asString
                    ?.takeIf(String::isNotBlank)
                    ?: error("Type 6 preview_anchor_msg_id 无效")
            } else {
                null
            }
            L.d("CHAT: Message hard deleted by admin: $msgId")

            // 插入已删除记录
            val deletedDao = deletedMessageDao
            // The tombstone is stored with the current wall-clock time before the pin, quoted
            // references and the message row itself are removed, in that order.
            deletedDao.insertDeletedMessage(
                com.example.ppim.data.local.entity.DeletedMessageEntity(
                    messageId = msgId,
                    ownerId = myUserId,
                    deletedAt = System.currentTimeMillis()
                )
            )

            val pinnedDao = pinnedMessageDao
            pinnedDao.deleteByMessageId(msgId, myUserId)
            cascadeQuotedDelete(msgId, myUserId)
            val messageDao = messageDao
            messageDao.deleteMessageById(msgId, myUserId)

            // 更新会话摘要
            if (lastMsgPreview != null) {
                val conversationDao = conversationDao
                if (conversationDao.exists(convId, myUserId)) {
                    val updated = if (previewAnchorMsgId != null) {
                        conversationDao.updateLastMessagePreviewThroughAnchor(
                            convId,
                            myUserId,
                            previewAnchorMsgId,
                            lastMsgPreview
                        )
                    } else {
                        conversationDao.updateLastMessagePreview(convId, myUserId, lastMsgPreview)
                        1
                    }
                    if (updated > 0) {
                        L.d("CHAT: Updated conversation preview after hard delete: $lastMsgPreview")
                    } else {
                        L.d("CHAT: Ignored stale hard-delete preview beyond anchor: $previewAnchorMsgId")
                    }
                }
            }
        }
        102 -> {
            val convId = data.get("conv_id")
                ?.takeUnless { it.isJsonNull }
                ?.asInt
                ?: error("Type 102 缺少 conv_id")
            // The read position comes from last_read_msg_id, falling back to "id"; if both are
            // absent or null checkNotNull fails, and a blank value fails the next check.
            val lastReadMsgId = data.get("last_read_msg_id")?.takeUnless { it.isJsonNull }?.asString
                ?: data.get("id")?.takeUnless { it.isJsonNull }?.asString
            checkNotNull(lastReadMsgId) { "Type 102 缺少 last_read_msg_id" }
            check(lastReadMsgId.isNotBlank()) { "Type 102 last_read_msg_id 为空" }
            L.d("CHAT: Peer read receipt in $convId, lastReadMsgId=$lastReadMsgId. Marking messages as read...")
            val messageDao = messageDao
            // Peer read receipt: messages in the conversation are marked read by that id, then the
            // peer's last-read pointer is advanced.
            messageDao.markMessagesAsReadByMsgId(convId, myUserId, lastReadMsgId)
            val conversationDao = conversationDao
            conversationDao.advancePeerLastReadMsgId(convId, myUserId, lastReadMsgId)
        }
        104 -> {
            val convId = data.get("conv_id")
                ?.takeUnless { it.isJsonNull }
                ?.asInt
                ?: error("Type 104 缺少 conv_id")
            // Multi-device read sync uses the same id lookup and checks as type 102.
            val lastReadMsgId = data.get("last_read_msg_id")?.takeUnless { it.isJsonNull }?.asString
                ?: data.get("id")?.takeUnless { it.isJsonNull }?.asString
            checkNotNull(lastReadMsgId) { "Type 104 缺少 last_read_msg_id" }
            check(lastReadMsgId.isNotBlank()) { "Type 104 last_read_msg_id 为空" }
            L.d("CHAT: Multi-device read sync for $convId, lastReadMsgId=$lastReadMsgId")
            val cleared = conversationDao.clearUnreadThroughMessageId(convId, myUserId, lastReadMsgId)
            // The notification is cancelled only when the clear changed at least one row, but the
            // pending read report is confirmed in every case with the current user and epoch.
            if (cleared > 0) {
                notificationHelper.cancelMessageNotification(convId)
            }
            confirmPendingReadReport(
                convId,
                lastReadMsgId,
                AccountEpochSnapshot(myUserId, ownerEpoch)
            )
        }
        105 -> handleFriendOnlineStatus(data, myUserId)
        106 -> {
            val userSettingDao = userSettingDao
            // Each setting is nullable, so a key that is absent or JSON null reaches patchSetting
            // as null.
            val findMeMethod = data.get("find_me_method")
                ?.takeUnless { it.isJsonNull }
                ?.asInt
            val allowGroupInvite = data.get("allow_group_invite_from_friends")
                ?.takeUnless { it.isJsonNull }
                ?.asInt
            val allowMultiDeviceOnline = data.get("allow_multi_device_online")
                ?.takeUnless { it.isJsonNull }
                ?.asBoolean
            userSettingDao.patchSetting(
                myUserId,
                findMeMethod,
                allowGroupInvite,
                allowMultiDeviceOnline
            )
        }
        107 -> {
            // conv_id is read from the top-level event first and then from the payload's "id"; if
            // neither yields a value, checkNotNull fails.
            val convId = safeEvent.get("conv_id")
                ?.takeUnless { it.isJsonNull }
                ?.asInt
                ?: data.get("id")
                    ?.takeUnless { it.isJsonNull }
                    ?.asInt
            checkNotNull(convId) { "Type 107 缺少 conv_id" }
            val unreadPatch = conversationUnreadMetadataPatch(data)
            // An absent is_hidden counts as false.
            val isHidden = data.get("is_hidden")?.asBoolean ?: false

            val localConversation = conversationDao.getConversation(convId, myUserId)

            // 隐藏或本地缺失的会话处理完即结束
            if (isHidden) {
                L.d("CHAT: Conv metadata sync #$convId isHidden=true, deleting")
                conversationDao.deleteById(convId, myUserId)
                return
            } else if (localConversation == null) {
                L.w("CHAT: Conversation $convId missing for metadata event, refreshing snapshot")
                fetchConversationsForOwner(freshReset = false, epoch = AccountEpochSnapshot(myUserId, ownerEpoch))
                return
            } else {
                if (data.has("is_pinned")) {
                    // When is_pinned is present it must be a boolean. pinned_at is stored only
                    // when pinning, and unpinning stores null whatever pinned_at says.
                    val isPinned = data.get("is_pinned").asBoolean
                    val pinnedAt = data.get("pinned_at")
                        ?.takeUnless { it.isJsonNull }
                        ?.asLong
                    L.d("CHAT: Conv metadata sync #$convId isPinned=$isPinned pinnedAt=$pinnedAt")
                    conversationDao.updatePinned(convId, myUserId, isPinned, if (isPinned) pinnedAt else null)
                }

                if (data.has("is_muted")) {
                    // A JSON null is_muted is written as not muted.
                    val isMuted = data.get("is_muted")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
                    L.d("CHAT: Conv metadata sync #$convId isMuted=$isMuted")
                    conversationDao.updateIsMuted(convId, myUserId, isMuted)
                }

                // Unread handling is chosen in this order: no patch leaves unread as is. A count
                // without cleared_before_msg_id requests reconciliation instead of writing the
                // count. An anchor behind the local lastMsgId forces a snapshot refresh. Otherwise
                // the patch is written directly. For example, unreadCount 3 with no clear goes to
                // reconciliation, while the same count with a clear reaches the anchor check.
                if (unreadPatch == null) {
                    // 不带未读字段时不改变未读状态
                } else if (unreadPatch.unreadCount != null && !data.has("cleared_before_msg_id")) {
                    requestUnreadReconciliation(
                        AccountEpochSnapshot(myUserId, ownerEpoch),
                        "metadata"
                    )
                } else if (
                    requiresAuthoritativeUnreadSnapshot(
                        localConversation.lastMsgId,
                        unreadPatch
                    )
                ) {
                    L.w(
                        "CHAT: Conv metadata unread anchor ${unreadPatch.unreadAnchorMsgId} " +
                            "is behind local=${localConversation.lastMsgId}; refreshing snapshot"
                    )
                    fetchConversationsForOwner(
                        freshReset = false,
                        epoch = AccountEpochSnapshot(myUserId, ownerEpoch)
                    )
                } else {
                    val newUnread = unreadPatch.unreadCount
                    val newHasAtMe = unreadPatch.hasAtMe
                    L.d("CHAT: Conv metadata sync #$convId unreadCount=$newUnread hasAtMe=$newHasAtMe")
                    conversationDao.updateUnreadMetadata(convId, myUserId, newUnread, newHasAtMe)
                }
            }

            // 会话清空
            if (data.has("cleared_before_msg_id")) {
                val clearedBeforeMsgId = data.get("cleared_before_msg_id")
                    ?.takeUnless { it.isJsonNull }
                    ?.asString
                    ?.takeIf(String::isNotBlank)
                checkNotNull(clearedBeforeMsgId) { "Type 107 cleared_before_msg_id 无效" }
                L.d("CHAT: Conv metadata sync #$convId clearedBeforeMsgId=$clearedBeforeMsgId")
                applyConversationClear(convId, myUserId, clearedBeforeMsgId)
            }
        }
        // Friend, group, real-name and phone-binding events are delegated; handlers given
        // safeEvent as well also read fields outside the unwrapped payload.
        201 -> handleFriendRequest(data, myUserId, ownerEpoch)
        202 -> handleFriendRequestResult(data, myUserId, ownerEpoch)
        203 -> handleFriendProfileChange(data, myUserId)
        204 -> handleGroupInviteNotify(safeEvent, data, myUserId, ownerEpoch)
        205 -> handleGroupSettingsChange(safeEvent, data, myUserId)
        206 -> handleGroupJoined(data, myUserId)
        207 -> handleGroupMemberProfileChange(safeEvent, data, myUserId)
        208 -> handleFriendRelationChange(data, myUserId)
        209 -> handleGroupMemberRoleChange(data, myUserId, ownerEpoch)
        210 -> handleGroupMemberExit(data, myUserId)
        113 -> handleRealNameSync(data, myUserId, ownerEpoch)
        108 -> handlePhoneBindingChange(data, myUserId, ownerEpoch)
        302 -> {
            // A system prompt prefers "message" over "msg"; with neither key the text is empty,
            // and empty or blank text is only logged, never emitted.
            val message = if (data.has("message")) {
                data.get("message").asString
            } else if (data.has("msg")) {
                data.get("msg").asString
            } else {
                ""
            }
            L.d("CHAT: 收到系统提示: $message")
            if (message.isNotBlank()) {
                _systemToastEvent.tryEmit(message)
            }
        }
        109 -> {
            handleFavoriteEvent(data)
        }
        110 -> {
            handleDynamicPostEvent(data, myUserId)
        }
        111 -> {
            handleDynamicPostInteractionEvent(data, myUserId)
        }
        else -> {
            // Unknown types are logged and dropped without throwing, so the caller continues past
            // them.
            L.d("CHAT: Ignore unsupported Timeline event type=$type seq=$seq")
        }
    }
}
