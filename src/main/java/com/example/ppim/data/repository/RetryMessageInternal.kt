/*
 * Retries a FAILED message for the given owner. It rejects messages blocked by moderation and
 * messages whose content still holds attachments with a local_path. Otherwise it resets the row to
 * sending, arms a send timeout and resends through the WebSocket, tagged with the owner's user id
 * and epoch. If the socket does not accept the request, the message goes straight back to FAILED
 * and the timeout is cancelled.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.ws.RetryMessageRequest
import com.example.ppim.util.L
import com.google.gson.JsonParser

/**
 * 重试发送消息
 *
 * 校验通过后将消息重置为发送中，并通过WebSocket重新发送；
 * 若WS未就绪则立即把消息标记为发送失败。
 *
 * @param messageId 待重试的消息ID
 * @param convId 会话ID
 * @param convType 会话类型
 * @throws IllegalStateException 消息不存在/非发送失败状态/内容违规/含未上传完成的附件/JSON解析失败时
 */
internal suspend fun ChatRepository.retryMessageInternal(
    owner: AccountEpochSnapshot,
    messageId: String,
    convId: Int,
    convType: Int
) {
    val uid = owner.userId
    // The lookup is scoped to the owner's user id, so another account's message with the same id
    // is not found.
    val msg = messageDao.getMessageById(messageId, uid)
        ?: throw IllegalStateException("消息不存在")

    if (msg.status != MessageStatus.FAILED) {
        throw IllegalStateException("只能重试发送失败的消息")
    }

    // 内容审核拒绝的消息不可重试
    // 文本消息：提示用户修改后重新发送
    // 其他类型：提示用户重新选择内容后发送
    if (msg.failReason == "内容违规") {
        L.w("CHAT: Retry blocked for content moderation reject, msgId=$messageId type=${msg.type}")
        val hint = if (msg.type == 0) "内容违规，请修改后重新发送" else "内容违规，请重新选择内容后发送"
        throw IllegalStateException(hint)
    }

    // Parsed as a Map only to inspect items/files for attachments.
    val deserializedContent: Map<String, Any> = try {
        @Suppress("UNCHECKED_CAST")
        gson.fromJson(msg.content, Map::class.java) as Map<String, Any>
    } catch (e: Exception) {
        throw IllegalStateException("消息内容解析失败: ${e.message}")
    }

    // Parsed again as a JsonElement so the request carries the original JSON structure.
    val contentJsonElement = try {
        JsonParser.parseString(msg.content)
    } catch (e: Exception) {
        throw IllegalStateException("消息内容解析失败: ${e.message}")
    }

    // 本地附件校验：content的items/files中含local_path表示上传未完成，拒绝重试
    val hasLocalAttachment = listOf(deserializedContent["items"], deserializedContent["files"]).any { section ->
        (section as? List<*>)?.any { item ->
            item is Map<*, *> && item.containsKey("local_path")
        } == true
    }
    if (hasLocalAttachment) {
        throw IllegalStateException("上传未完成的消息无法重试，请重新发送")
    }

    try {
        // The timeout is armed even if the reset throws, so a message already marked sending is
        // not left without a timeout.
        messageDao.resetStatusToSending(messageId, uid)
    } finally {
        // 无论重置是否成功都安排发送超时
        scheduleMessageSendTimeout(owner, messageId)
    }

    // 通过WS重新发送消息（携带quotedMsgId）；未就绪时立即标记失败
    val sent = wsManager.sendForOwner(
        RetryMessageRequest(
            client_msg_id = messageId,
            conv_id = convId,
            conv_type = convType,
            msg_type = msg.type,
            content = contentJsonElement,
            quoted_msg_id = msg.quotedMsgId
        ),
        owner.userId,
        owner.epoch
    )
    if (sent) {
        L.d("CHAT: Retrying message $messageId in conv $convId")
    } else {
        // WS未就绪：仅当仍为发送中时转为发送失败，并取消发送超时
        L.w("CHAT: 重发失败-WS 未就绪,立即标记失败 messageId=$messageId")
        // This is conditional on the status still being sending, so a result that arrived in the
        // meantime is not overwritten.
        messageDao.updateStatusIfSending(messageId, MessageStatus.FAILED, uid)
        cancelMessageSendTimeout(owner, messageId)
    }
}
