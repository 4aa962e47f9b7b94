/*
 * Wipes one account's synced messages, conversations, friends, groups, members and pinned
 * messages. Every DAO call is scoped by myUserId.
 */
package com.example.ppim.data.repository

/**
 * Deletes the server-derived local data of the given account.
 */
internal suspend fun clearTimelineServerData(
    repository: ChatRepository,
    myUserId: Int,
) {
    repository.messageDao.deleteServerMessages(myUserId)
    repository.conversationDao.deleteAll(myUserId)
    repository.friendDao.deleteAll(myUserId)
    repository.groupDao.deleteAllGroups(myUserId)
    repository.groupDao.deleteAllMembers(myUserId)
    repository.pinnedMessageDao.deleteAll(myUserId)
}
