/*
 * Handles results of a notice-creation flow for one group: Success triggers a reload of that
 * group's notices and then reports the message, Error reports the message, and Loading is ignored.
 * The image and file ids are held only for logging.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

class CreateNoticeCollector(
    private val viewModel: GroupViewModel,
    private val groupId: Int,
    private val imageId: Int?,
    private val fileIds: List<Int>?,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Int>> {
    override suspend fun emit(result: Resource<Int>) {
        when (result) {
            is Resource.Success -> {
                // The reload is triggered before onSuccess runs, and the Int in result.data is not
                // used.
                viewModel.loadNotices(groupId)
                L.d(
                    "GROUP_VM: Notice created for group $groupId, image=$imageId, files=$fileIds"
                )
                onSuccess(result.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Create notice failed: ${result.message}")
                onError(result.message!!)
            }
            is Resource.Loading -> Unit
        }
    }
}
