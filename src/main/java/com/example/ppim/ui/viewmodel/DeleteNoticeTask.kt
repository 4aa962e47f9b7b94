/*
 * Deletes one notice from a group: invoke logs the request, then collects the repository's
 * deleteGroupNotice flow with a DeleteNoticeCollector given the view model, both ids and both
 * callbacks.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

internal class DeleteNoticeTask(private val noticeId: Int, private val groupId: Int, private val viewModel: GroupViewModel, private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) {

    suspend fun invoke() {
        L.d("GROUP_VM: Deleting notice $noticeId from group $groupId")
        viewModel.groupRepository.deleteGroupNotice(groupId, noticeId).collect(DeleteNoticeCollector(this.viewModel, noticeId, groupId, this.onSuccess, this.onError))
    }
}
