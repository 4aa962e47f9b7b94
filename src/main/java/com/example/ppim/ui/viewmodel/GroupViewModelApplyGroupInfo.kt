/*
 * Writes fetched group info into the view model's state and clears its loading flag, but only when
 * isCurrentRead accepts the session and revision.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.data.remote.dto.GroupDto

private suspend fun GroupViewModel.applyGroupInfo(
    dto: GroupDto,
    session: AuthSessionSnapshot,
    revision: Long,
) {
    if (isCurrentRead(session, revision)) {
        _groupInfo.value = dto
        _groupInfoLoading.value = false
    }
}
