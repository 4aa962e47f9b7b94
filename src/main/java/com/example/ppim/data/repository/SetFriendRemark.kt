package com.example.ppim.data.repository

/**
 * 设置好友备注，同步到会话。
 */
suspend fun FriendRepository.setFriendRemark(userId: Int, finalRemark: String, myUserId: Int) {
    // 更新好友备注
    friendDao.updateRemark(userId, finalRemark, myUserId)
    // 同步更新会话备注（与好友备注保持一致）
    conversationDao.updateRemark(userId, myUserId, finalRemark)
}
