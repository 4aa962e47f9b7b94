/*
 * When invoked, stores the captured comment's id and author name as a pair in the shared reply
 * state.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import com.example.ppim.data.remote.dto.DynamicPostComment

private class ReplyToComment(
    private val comment: DynamicPostComment,
    private val replyTo: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        replyTo.value = comment.id to comment.user_name
    }
}
