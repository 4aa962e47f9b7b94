/*
 * Routes each Resource<GroupDto> from a group-creation flow to callbacks: Success forwards the
 * created group with its message, Error forwards the message, and Loading does nothing.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

class CreateGroupCollector(
    private val onError: (String) -> Unit,
    private val onSuccess: (GroupDto, String?) -> Unit
) : FlowCollector<Resource<GroupDto>> {
    override suspend fun emit(result: Resource<GroupDto>) {
        when (result) {
            is Resource.Success -> {
                L.d("GROUP_VM: Group created id=${result.data?.id}")
                // A Success without data calls neither callback, so the caller gets no
                // notification in that case.
                result.data?.let { onSuccess(it, result.message) }
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Create failed: ${result.message}")
                onError(result.message!!)
            }
            is Resource.Loading -> Unit
        }
    }
}
