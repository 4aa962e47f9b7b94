/*
 * Loads the conversation and then follows group updates for group chats or the peer's presence for
 * one-to-one chats.
 */
package com.example.ppim.ui.viewmodel

internal suspend fun ChatViewModel.loadConversationDetails(convId: Int, convType: Int) {
    val conv = chatRepository.getConversation(convId)
    val groupId = conv?.groupId
    val peerId = conv?.peerId

    // A missing conversation leaves both ids null, so no flow is collected and the function
    // returns.
    if (convType == 1 && groupId != null) {
        chatRepository.observeGroup(groupId).collect(GroupCollector(this))
    } else if (convType == 0 && peerId != null) {
        chatRepository.observeFriendPresence(peerId).collect(PresenceCollector(this))
    }
}
