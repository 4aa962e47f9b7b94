/*
 * Logs a notice-creation request with title and content passed through LogRedact rather than
 * written verbatim, then collects the repository's createGroupNotice flow with
 * CreateNoticeCollector until it completes.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.LogRedact

private suspend fun createNoticeWork(
    viewModel: GroupViewModel,
    groupId: Int,
    title: String,
    content: String,
    imageId: Int?,
    fileIds: List<Int>?,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit
) {
    // A null fileIds is logged as fileCount=0.
    L.d(
        "GROUP_VM: Creating notice for group $groupId, title=${LogRedact.preview(title)}, " +
            "contentLen=${LogRedact.len(content)}, imageId=$imageId, fileCount=${fileIds?.size ?: 0}"
    )
    viewModel.groupRepository.createGroupNotice(groupId, title, content, imageId, fileIds)
        .collect(CreateNoticeCollector(viewModel, groupId, imageId, fileIds, onSuccess, onError))
}
