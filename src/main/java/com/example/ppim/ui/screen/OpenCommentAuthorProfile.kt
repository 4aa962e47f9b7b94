/*
 * A no-argument callback that forwards the captured comment's author id to the profile navigation
 * function.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.DynamicPostComment

private class OpenCommentAuthorProfile(
    private val onNavigateToProfile: (Long) -> Unit,
    private val comment: DynamicPostComment,
) : () -> Unit {
    override fun invoke() {
        onNavigateToProfile(comment.user_id)
    }
}
