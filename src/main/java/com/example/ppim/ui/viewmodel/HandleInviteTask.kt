/*
 * Accepts or rejects a group invite: invoke logs the request, passes requestId and agree to the
 * repository's handleGroupInvite, and collects the resulting flow with a HandleInviteCollector
 * holding the same values and callbacks.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

internal class HandleInviteTask(private val requestId: Int, private val agree: Boolean, private val viewModel: GroupViewModel, private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) {

    suspend operator fun invoke() {
        L.d("GROUP_VM: Handling invite $requestId, agree=$agree")
        viewModel.groupRepository.handleGroupInvite(requestId, agree).collect(HandleInviteCollector(this.requestId, this.agree, this.onSuccess, this.onError))
    }
}
