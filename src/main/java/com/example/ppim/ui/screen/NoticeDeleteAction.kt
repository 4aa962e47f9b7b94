/*
 * Stores the given notice as the pending deletion target, then sets the flag that shows the delete
 * dialog, both in state the caller owns.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import com.example.ppim.data.remote.dto.GroupNoticeDto

internal class NoticeDeleteAction(
    private val notice: GroupNoticeDto,
    private val noticeToDelete: MutableState<GroupNoticeDto?>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        noticeToDelete.value = notice
        showDeleteDialog.value = true
    }
}
