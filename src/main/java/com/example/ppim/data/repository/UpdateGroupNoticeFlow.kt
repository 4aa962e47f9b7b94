/*
 * Builds a cold flow that edits an existing group notice on the server and yields the resulting
 * notice id. invoke emits Loading, then sends group_id and notice_id plus only the optional fields
 * that were passed non-null. It emits Success with an id, Error with the server message or a
 * fallback text, or the toResourceError result when a call throws. Nothing is written to the local
 * cache here.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

private class UpdateGroupNoticeFlow(
    private val groupId: Int,
    private val noticeId: Int,
    private val title: String?,
    private val content: String?,
    private val imageId: Int?,
    private val fileIds: List<Int>?,
    private val repository: GroupRepository,
) {
    suspend operator fun invoke(collector: FlowCollector<Resource<Int>>) {
        try {
            collector.emit(Resource.Loading())

            val requestBody = mutableMapOf<String, Any>(
                "group_id" to groupId,
                "notice_id" to noticeId
            )
            // Null arguments are left out of the body rather than sent as null, so a caller
            // changes only the fields it names; for example, passing just a title sends group_id,
            // notice_id and title.
            title?.let { requestBody["title"] = it }
            content?.let { requestBody["content"] = it }
            imageId?.let { requestBody["image_id"] = it }
            fileIds?.let { requestBody["file_ids"] = it }

            L.d("GROUP: Updating notice $noticeId - imageId=$imageId, fileIds=$fileIds")
            val apiResponse = repository.api.updateGroupNotice(requestBody)

            if (apiResponse.code == 0 && apiResponse.data != null) {
                // The data is read as a loose map, and if it has no notice_id entry the id passed
                // in is returned instead; a non-Int value there makes the cast throw, which the
                // catch reports as an error.
                val updatedNoticeId = (apiResponse.data as Map<*, *>)["notice_id"] as Int? ?: noticeId
                L.d("GROUP: Notice updated: $updatedNoticeId")
                collector.emit(Resource.Success(updatedNoticeId, apiResponse.msg))
            } else {
                L.e("GROUP: Update notice failed: ${apiResponse.msg}")
                collector.emit(Resource.Error(apiResponse.msg ?: "更新失败"))
            }

        } catch (e: Exception) {
            L.e("GROUP: Update notice exception", e)
            collector.emit(e.toResourceError())
        }
    }
}

/** 更新群公告，成功时给出公告 id。 */
fun GroupRepository.updateGroupNotice(
    groupId: Int,
    noticeId: Int,
    title: String? = null,
    content: String? = null,
    imageId: Int? = null,
    fileIds: List<Int>? = null
): Flow<Resource<Int>> = flow {
    UpdateGroupNoticeFlow(groupId, noticeId, title, content, imageId, fileIds, this@updateGroupNotice)(this)
}
