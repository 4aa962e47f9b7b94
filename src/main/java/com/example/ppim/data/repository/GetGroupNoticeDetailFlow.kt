/*
 * Fetches a single notice of a group and emits it as Success, after an initial Loading. Success
 * needs both code 0 and non-null data, so a code 0 response without data falls into the Error
 * branch. Exceptions are caught and emitted through toResourceError.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 获取群公告详情
 */
fun GroupRepository.getGroupNoticeDetailFlow(
    groupId: Int,
    noticeId: Int
): Flow<Resource<GroupNoticeDto>> = flow {
    try {
        emit(Resource.Loading())

        L.d("GROUP: Fetching notice detail: $noticeId")

        val response = api.getGroupNoticeDetail(
            groupId,
            noticeId
        )

        if (response.code == 0 && response.data != null) {
            // When files is null, the log shows 0 rather than failing.
            L.d("GROUP: Notice detail fetched, files=${response.data.files?.size ?: 0}")
            emit(Resource.Success(response.data, response.msg))
        } else {
            L.e("GROUP: Fetch notice detail failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }

    } catch (e: Exception) {
        L.e("GROUP: Fetch notice detail exception", e)
        emit(e.toResourceError())
    }
}
