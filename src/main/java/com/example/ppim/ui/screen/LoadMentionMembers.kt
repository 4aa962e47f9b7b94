package com.example.ppim.ui.screen

import com.example.ppim.ui.viewmodel.ChatViewModel

/**
 * Declared suspend, so call it from a coroutine rather than during composition.
 */
private suspend fun loadMentionMembers(model: ChatViewModel, groupId: Int, keyword: String) =
    model.getMentionMembers(groupId, keyword)
