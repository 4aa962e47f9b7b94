/*
 * Stores a fetched invite list in the view model, clears the invite loading flag and logs the
 * load.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupInviteListResponse
import com.example.ppim.util.L

private suspend fun GroupViewModel.applyInviteList(response: GroupInviteListResponse) {
    _inviteList.value = response
    _inviteLoading.value = false
    L.d("GROUP_VM: Invite list loaded")
}
