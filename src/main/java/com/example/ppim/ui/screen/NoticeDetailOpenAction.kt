/*
 * Records the notice's id as the selected one, then sets the flag that shows the detail sheet,
 * both in state the caller owns.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import com.example.ppim.data.remote.dto.GroupNoticeDto

internal class NoticeDetailOpenAction(
    private val notice: GroupNoticeDto,
    private val selectedNoticeId: MutableState<Int?>,
    private val showDetailSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedNoticeId.value = notice.id
        showDetailSheet.value = true
    }
}
