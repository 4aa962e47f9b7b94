/*
 * Fetches one notice's detail from the group repository and gives collectResource three callbacks
 * that set the loading flag, store the detail, or log the failure.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.collectResource

/**
 * Continues the loadNoticeDetail flow after launching.
 */
internal suspend fun GroupViewModel.loadNoticeDetailAndCollect(noticeId: Int, groupId: Int) {
    L.d("GROUP_VM: Loading notice detail $noticeId for group $groupId")
    val result = groupRepository.getGroupNoticeDetail(groupId, noticeId)
    result.collectResource(
        { _noticeDetailLoading.value = true },
        { detail ->
            _selectedNoticeDetail.value = detail
            // Both the detail and failure callbacks clear the loading flag that the first callback
            // sets, so it does not stay on after either outcome.
            _noticeDetailLoading.value = false
            L.d("GROUP_VM: Notice detail loaded, files=${detail.files?.size ?: 0}")
        },
        { msg ->
            _noticeDetailLoading.value = false
            L.e("GROUP_VM: Load notice detail failed: $msg")
        },
    )
}
