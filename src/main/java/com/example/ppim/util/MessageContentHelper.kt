/*
 * Turns message content JSON into short preview strings and compares snowflake IDs kept as
 * strings. Callers parse once with parseContent, then pass the JsonObject and the numeric message
 * type to previewText, replyPreviewText or extractCaption. mediaPrefix reads the items array to
 * label media groups, and text previews go through MentionHelper.cleanText to drop the bracketed
 * IDs.
 */
package com.example.ppim.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 消息内容解析工具类
 * 包含 JSON 解析、预览文本格式化以及雪花 ID 比较
 */
object MessageContentHelper {
    private val gson = Gson()

    /** 解析消息内容 JSON 为 JsonObject */
    fun parseContent(jsonString: String?): JsonObject? {
        if (jsonString.isNullOrBlank()) return null
        return try {
            gson.fromJson(jsonString, JsonObject::class.java)
        } catch (e: Exception) {
            // Blank input and any parse failure both give null, so callers cannot tell them apart.
            null
        }
    }

    /** 从 JSON 元素获取消息 type 字段 */
    private fun JsonElement.typeOf(): String? = asJsonObject?.get("type")?.asString

    /** 推断媒体组前缀标签：[图片]、[视频] 或 [图片/视频] */
    fun mediaPrefix(contentObj: JsonObject?): String {
        // A missing items field, or one that is not an array, becomes null here and falls back to
        // "[图片]".
        val items = try { contentObj?.getAsJsonArray("items") } catch (_: Exception) { null }
        if (items == null || items.size() == 0) return "[图片]"
        val hasImage = items.any { it.typeOf() == "image" }
        val hasVideo = items.any { it.typeOf() == "video" }
        // E.g. items of type image and video give "[图片/视频]". Items of neither type also give
        // "[图片]".
        return when {
            hasImage && hasVideo -> "[图片/视频]"
            hasVideo -> "[视频]"
            else -> "[图片]"
        }
    }

    /**
     * 统一格式化消息的预览文本
     *
     * @param msgType 消息类型 (0: 文本, 1: 媒体组, 2: 文件, 3: 语音, 5: 名片, 6: 标题/内容)
     * @param contentObj 解析好的 JSON 对象
     * @param fallback 兜底文案
     */
    fun previewText(msgType: Int, contentObj: JsonObject?, fallback: String = "[消息]"): String {
        if (contentObj == null) return fallback

        // Both are read up front for every type. Blank strings count as absent, so they fall
        // through to the fallback or the bare prefix.
        val caption = contentObj.get("caption")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        val text = contentObj.get("text")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

        return when (msgType) {
            0 -> {
                // 文本消息，清理 @ 标记之后展示
                val cleaned = text?.let { MentionHelper.cleanText(it) }
                // E.g. "hi @Tom[12]" previews as "hi @Tom"; a blank text gives the fallback.
                cleaned ?: fallback
            }
            1 -> {
                val prefix = mediaPrefix(contentObj)
                if (caption != null) "$prefix $caption" else prefix
            }
            2 -> {
                // 文件消息：前缀固定为 [文件]，若有 caption 追加显示
                if (caption != null) "[文件] $caption" else "[文件]"
            }
            3 -> {
                "[语音消息]"
            }
            5 -> {
                val nickname = contentObj.get("nickname")?.takeUnless { it.isJsonNull }?.asString ?: ""
                if (nickname.isNotBlank()) "[名片] $nickname" else "[名片]"
            }
            6 -> {
                // Title wins over content; if both are blank or missing, the fallback is used.
                contentObj.get("title")?.takeUnless { it.isJsonNull }?.asString?.takeIf { !it.isNullOrBlank() }
                    ?: contentObj.get("content")?.takeUnless { it.isJsonNull }?.asString?.takeIf { !it.isNullOrBlank() }
                    ?: fallback
            }
            else -> fallback
        }
    }

    /**
     * 回复引用的预览文本，文本消息会清理 @ 标记
     */
    fun replyPreviewText(msgType: Int, contentObj: JsonObject?, fallback: String = ""): String {
        if (contentObj == null) return fallback
        return when (msgType) {
            0 -> {
                val text = contentObj.get("text")?.takeUnless { it.isJsonNull }?.asString
                // Unlike previewText, a blank text is not replaced, so "" returns "" rather than
                // the fallback.
                text?.let { MentionHelper.cleanText(it) } ?: fallback
            }
            1 -> {
                val cap = contentObj.get("caption")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
                // A caption is shown alone, without the media prefix that previewText adds.
                cap ?: mediaPrefix(contentObj)
            }
            2 -> {
                val cap = contentObj.get("caption")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
                cap ?: "[文件]"
            }
            3 -> "[语音]"
            5 -> {
                val nickname = contentObj.get("nickname")?.takeUnless { it.isJsonNull }?.asString ?: ""
                // Without a nickname this returns the fallback, not the bare "[名片]" label.
                if (nickname.isNotBlank()) "[名片] $nickname" else fallback
            }
            else -> fallback
        }
    }

    /**
     * 引用消息的类型标签
     */
    fun quotedTypeLabel(msgType: Int, contentPrefix: String? = null): String {
        return when (msgType) {
            3 -> "[语音]"
            2 -> "[文件]"
            // contentPrefix, e.g. a mediaPrefix result, is used as is; null gives "[图片]".
            1 -> contentPrefix ?: "[图片]"
            5 -> "[名片]"
            else -> "[消息]"
        }
    }

    /**
     * 提取说明文字：媒体组与文件取 caption，其他类型取 text
     */
    fun extractCaption(msgType: Int, contentObj: JsonObject?): String? {
        if (contentObj == null) return null
        return when (msgType) {
            1, 2 -> {
                contentObj.get("caption")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            }
            else -> {
                contentObj.get("text")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            }
        }
    }

    /**
     * 比较两个雪花 ID (String 形式) 的大小
     * @return 负数: id1 < id2, 0: id1 == id2, 正数: id1 > id2
     */
    fun compareSnowflakeIds(id1: String, id2: String): Int {
        // 长度不同，长度大的数值必然大
        if (id1.length != id2.length) {
            // This holds for decimal digit strings without leading zeros. E.g. "999" vs "1000"
            // returns 3 − 4 = −1, so callers should test the sign, not expect only −1, 0 or 1.
            return id1.length - id2.length
        }
        // 字典序等长字符串比较即可满足数值升降序
        return id1.compareTo(id2)
    }

    /**
     * 判断 id1 是否小于等于 id2
     */
    fun isSnowflakeLeOrEqual(id1: String, id2: String): Boolean {
        // True when the IDs are equal as well, e.g. "1010" and "1010".
        return compareSnowflakeIds(id1, id2) <= 0
    }
}
