/*
 * Adapts a flow of Resource<Unit> results from a join-group application into two callbacks,
 * ignoring Loading.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

private class ApplyJoinGroupCollector(
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(result: Resource<Unit>) {
        when (result) {
            is Resource.Success -> {
                L.d("GROUP_VM: Join application sent")
                onSuccess(result.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Apply join failed: ${result.message}")
                // The error message must be non-null; a null message throws NullPointerException
                // inside the collecting coroutine instead of reaching onError.
                onError(result.message!!)
            }
            is Resource.Loading -> Unit
        }
    }
}
