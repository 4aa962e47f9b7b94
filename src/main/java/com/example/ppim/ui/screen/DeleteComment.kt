/*
 * A no-argument callback that asks the view model to delete the captured comment, passing only its
 * id.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

private class DeleteComment(
    private val viewModel: DynamicPostViewModel,
    private val comment: DynamicPostComment,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteComment(comment.id)
    }
}
