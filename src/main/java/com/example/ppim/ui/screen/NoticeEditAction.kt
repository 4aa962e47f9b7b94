/*
 * Lets a no-argument click handler pass this notice's id to the edit navigation callback.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.GroupNoticeDto

internal class NoticeEditAction(
    private val onNavigateToEdit: (Int) -> Unit,
    private val notice: GroupNoticeDto
) : () -> Unit {
    override fun invoke() { onNavigateToEdit(notice.id) }
}
