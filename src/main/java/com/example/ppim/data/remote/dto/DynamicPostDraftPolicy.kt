/*
 * Validates a post draft and returns the first broken rule's message, or null if every check
 * passes, testing in the order shown.
 */
package com.example.ppim.data.remote.dto

import kotlin.text.Charsets

object DynamicPostDraftPolicy {
    fun validate(
        title: String,
        content: String,
        media: List<DynamicPostMediaItem>,
    ): String? {
        // Counts code points, so a surrogate-pair emoji counts once.
        if (title.codePointCount(0, title.length) > 50) {
            return "标题最多 50 个字符"
        }
        // Measured in UTF-8 bytes: CJK characters take three each, so about 3333 fit.
        if (content.toByteArray(Charsets.UTF_8).size > 10000) {
            return "正文最多 10000 个 UTF-8 字节"
        }
        if (media.size !in 1..9) {
            return "请选择 1 到 9 个媒体"
        }
        if (media.any { it.type != "image" && it.type != "video" }) {
            return "存在不支持的媒体类型"
        }
        if (media.any { it.file_id.isNullOrBlank() }) {
            return "媒体尚未上传完成"
        }
        if (media.any { it.type == "video" && it.cover_file_id.isNullOrBlank() }) {
            return "视频封面尚未上传完成"
        }
        return null
    }
}
