/*
 * Fills messagePreloadCache with up to 30 recent messages for each positive conversation id not
 * already cached, skipping conversations that have no messages.
 */
package com.example.ppim.data.repository

/**
 * 预加载指定会话的消息到缓存
 */
internal suspend fun ChatRepository.preloadMessageCache(convIds: List<Int>, myId: Int) {
    convIds.forEach { convId ->
        if (convId > 0 && !messagePreloadCache.containsKey(convId)) {
            val messages = messageDao.getRecentMessages(convId, myId, 30)
            if (messages.isNotEmpty()) {
                messagePreloadCache[convId] = messages
            }
        }
    }
}
