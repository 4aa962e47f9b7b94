/*
 * Handles the results of kicking a member: Success first removes that user from the view model's
 * member list, then logs and calls onSuccess with the optional message; Error logs and calls
 * onError; Loading is ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class KickMemberCollector(private val viewModel: GroupViewModel, private val userId: Int, private val groupId: Int,
                                   private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(result: Resource<Unit>) {
        when (result) {
            is Resource.Success                         -> {
                // Assigns a filtered copy instead of mutating the list; every entry whose id
                // equals userId is removed, and an absent id leaves the contents unchanged.
                viewModel._members.value = viewModel._members.value.filter { it.id != userId }
                L.d("GROUP_VM: Member $userId kicked from group $groupId")
                onSuccess(result.message)
            }

            is Resource.Error                           -> {
                L.e("GROUP_VM: Kick failed: ${result.message}")
                val errorMsg = result.message
                onError.invoke(errorMsg!!)
            }

            is Resource.Loading -> Unit
        }
    }
}
