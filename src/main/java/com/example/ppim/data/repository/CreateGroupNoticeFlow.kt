/*
 * Posts a group notice, with an optional image and attachments, and exposes it as a flow that
 * emits Loading, then Success with the new notice id, or Error.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun GroupRepository.createGroupNoticeFlow(
    groupId: Int, title: String, content: String,
    imageId: Int? = null, fileIds: List<Int>? = null
): Flow<Resource<Int>> = flow {
    try {
        emit(Resource.Loading())
        val body = mutableMapOf<String, Any>(
            "group_id" to groupId, "title" to title, "content" to content
        )
        imageId?.let { body["image_id"] = it }
        // An empty file list is left out, just as null is.
        if (!fileIds.isNullOrEmpty()) {
            body["file_ids"] = fileIds
        }
        L.d("GROUP: Creating notice - imageId=$imageId, fileIds=$fileIds")
        val response = api.createGroupNotice(body)
        if (response.code == 0 && response.data != null) {
            // A missing or null notice_id gives 0. Data that is not a map, or an id that is not an
            // Int, throws a cast exception, which the catch turns into an Error.
            val noticeId = (response.data as Map<*, *>)["notice_id"] as Int? ?: 0
            L.d("GROUP: Notice created: $noticeId")
            emit(Resource.Success(noticeId, response.msg))
        } else {
            L.e("GROUP: Create notice failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Create notice exception", e)
        emit(toResourceError(e))
    }
}
