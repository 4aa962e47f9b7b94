/*
 * Adds a message to favorites through the favorite repository and turns the result into callbacks,
 * where success reports whether the favorite is new.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource

/**
 * 收藏消息。契约：convType 1→category 2（群聊），其余→1（单聊）。
 */
internal suspend fun ChatViewModel.addFavoriteResult(
    convType: Int,
    messageId: String,
    createdAt: Long,
    onSuccess: (isNew: Boolean) -> Unit,
    onError: (String) -> Unit
) {
    val category = if (convType == 1) 2 else 1
    // Any result that is not Success, or an Error with no message, reports the fallback failure
    // text.
    when (val r = favoriteRepository.addFavorite(category, messageId, createdAt)) {
        is Resource.Success -> onSuccess(r.data!!.is_new)
        else -> onError((r as? Resource.Error)?.message ?: "收藏失败")
    }
}
