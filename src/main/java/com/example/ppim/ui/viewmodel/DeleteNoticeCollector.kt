/*
 * Handles results of a notice-deletion flow: Success removes the deleted notice from the view
 * model's list locally, without a reload, then reports the message; Error reports the message and
 * Loading is ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

class DeleteNoticeCollector(
    private val viewModel: GroupViewModel,
    private val noticeId: Int,
    private val groupId: Int,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(result: Resource<Unit>) {
        when (result) {
            is Resource.Success -> {
                // Filtering by id leaves the list unchanged if the notice is absent; for example,
                // deleting id 7 from ids [3, 7, 9] leaves [3, 9].
                viewModel._notices.value = viewModel._notices.value.filter { it.id != noticeId }
                L.d("GROUP_VM: Notice $noticeId deleted from group $groupId")
                onSuccess(result.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Delete notice failed: ${result.message}")
                onError(result.message!!)
            }
            is Resource.Loading -> Unit
        }
    }
}
