/*
 * Maps the results of answering a group invite to callbacks: Success logs the request id and agree
 * flag and hands its optional message to onSuccess, Error logs and hands its message to onError,
 * and Loading does nothing.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class HandleInviteCollector(private val requestId: Int, private val agree: Boolean, private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(result: Resource<Unit>) {
        when (result) {
            is Resource.Success                         -> {
                L.d("GROUP_VM: Invite $requestId handled, agree=$agree")
                onSuccess.invoke(result.message)
            }

            is Resource.Error                           -> {
                L.e("GROUP_VM: Handle invite failed: ${result.message}")
                val errorMsg = result.message
                // The !! throws NullPointerException if an Error arrives without a message.
                onError.invoke(errorMsg!!)
            }

            is Resource.Loading -> Unit
        }
    }
}
