/*
 * Runs a notice edit for a group. It logs the request with title and content reduced to their
 * lengths, then collects the repository's update flow into a NoticeUpdateCollector, which
 * refreshes notices and reports the outcome.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.updateGroupNotice
import com.example.ppim.util.L
import com.example.ppim.util.LogRedact

internal suspend fun GroupViewModel.updateNoticeAction(
    noticeId: Int,
    groupId: Int,
    title: String?,
    content: String?,
    imageId: Int?,
    fileIds: List<Int>,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit = {}
) {
    L.d(
        "GROUP_VM: Updating notice $noticeId in group $groupId, titleLen=${title?.let { LogRedact.len(it) }}, contentLen=${content?.let { LogRedact.len(it) }}, imageId=$imageId, fileIds=$fileIds"
    )
    // Suspends until the update flow completes, so the calling coroutine waits for the final
    // result.
    groupRepository.updateGroupNotice(groupId, noticeId, title, content, imageId, fileIds)
        .collect(NoticeUpdateCollector(this, groupId, noticeId, imageId, fileIds, onSuccess, onError))
}
