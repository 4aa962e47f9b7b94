/*
 * Turns each Resource from the disband flow into a callback: Loading is ignored, Success logs and
 * passes its optional message to onSuccess, and Error logs and passes its message to onError.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class DisbandGroupCollector(private val groupId: Int, private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(result: Resource<Unit>) {
        when (result) {
            is Resource.Loading -> Unit
            is Resource.Success                         -> {
                L.d("GROUP_VM: Group $groupId disbanded")
                onSuccess.invoke(result.message)
            }

            is Resource.Error                           -> {
                L.e("GROUP_VM: Disband failed: ${result.message}")
                val errorMsg = result.message
                // The !! means an Error with a null message throws NullPointerException, and
                // onError is not called.
                onError.invoke(errorMsg!!)
            }
        }
    }
}
