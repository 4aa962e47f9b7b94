/*
 * Builds a flow that asks the server to delete one notice of a group and reports progress as
 * Resource states. Loading comes first, then Success or Error depending on the response code, and
 * an exception thrown inside the block is caught and emitted as an error via toResourceError.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 删除群公告
 */
fun GroupRepository.deleteGroupNoticeFlow(
    noticeId: Int,
    groupId: Int
): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())

        L.d("GROUP: Deleting notice $noticeId")

        val response = api.deleteGroupNotice(
            mapOf(
                "group_id" to groupId,
                "notice_id" to noticeId
            )
        )

        // Code 0 is treated as success, and every other code becomes an Error carrying the server
        // message.
        if (response.code == 0) {
            L.d("GROUP: Notice deleted")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Delete notice failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }

    } catch (e: Exception) {
        L.e("GROUP: Delete notice exception", e)
        // The catch turns failures in the call or emit into a final Error emission instead of
        // failing the collector.
        emit(e.toResourceError())
    }
}
