package com.example.ppim.util

/**
 * 拼接文件/缩略图/头像URL的工具。
 */
object ImageUtils {

    /**
     * 拼接原图访问URL：domain + "/" + key。
     *
     * @param domain 文件域名，为空则返回 null
     * @param key 资源路径，为空则返回 null
     * @return 原图访问URL，任一输入为空返回 null
     */
    fun buildFileUrl(domain: String?, key: String?): String? {
        if (domain.isNullOrBlank() || key.isNullOrBlank()) return null
        val base = domain.trimEnd(*charArrayOf())
        val trimmedKey = key.trimStart(*charArrayOf())
        return "$base/$trimmedKey"
    }

    /**
     * 拼接聊天附件URL；普通资源走普通文件域名，.apk 资源在 APK 域名非空时走 APK 域名。
     * storageKey 已是 http(s) 完整URL 时原样返回。
     *
     * @param fileDomain 普通文件域名
     * @param apkDomain APK 下载域名
     * @param storageKey 资源storageKey或完整URL
     */
    fun buildAttachmentUrl(fileDomain: String?, apkDomain: String?, storageKey: String?): String? {
        if (storageKey.isNullOrBlank()) return null
        if (storageKey.startsWith("http://", true) || storageKey.startsWith("https://", true)) {
            return storageKey
        }
        val clean = storageKey.substringBefore('?').substringBefore('#')
        val base = if (clean.endsWith(".apk", true)) {
            apkDomain?.takeIf { it.isNotBlank() } ?: fileDomain
        } else {
            fileDomain
        }
        return buildFileUrl(base, storageKey)
    }

    /**
     * 拼接头像URL：domain + "/" + avatarKey。
     *
     * @param domain 文件域名
     * @param avatarKey 头像资源路径
     * @return 头像访问URL，任一输入为空返回 null
     */
    fun buildAvatarUrl(domain: String?, avatarKey: String?): String? = buildFileUrl(domain, avatarKey)

    /**
     * 拼接缩略图URL：原图URL + "?" + thumbStyle。
     *
     * <p>[thumbFormats] 非空且资源扩展名非空时，仅当扩展名在白名单内才附加样式，否则返回原图URL。
     *
     * @param domain 文件域名
     * @param key 资源路径
     * @param thumbStyle 缩略样式串，null/blank 时返回原图URL
     * @param thumbFormats 缩略图支持格式白名单，null/空时不做限制
     * @return 缩略图/原图URL
     */
    fun buildThumbUrl(
        domain: String?,
        key: String?,
        thumbStyle: String?,
        thumbFormats: List<String>?
    ): String? {
        val base = buildFileUrl(domain, key) ?: return null
        if (thumbStyle.isNullOrBlank()) return base
        // base 已携带 query 参数时原样返回，不附加样式
        if (base.contains('?')) return base
        // 按扩展名校验白名单，非支持格式不附加样式（返回原图URL）
        val ext = base.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        if (thumbFormats != null && thumbFormats.isNotEmpty() && ext.isNotEmpty() && ext !in thumbFormats) {
            return base
        }
        return "$base?$thumbStyle"
    }

    /**
     * 按扩展名判断是否为图片文件。
     *
     * @param fileName 文件名（含后缀）
     */
    fun isImageFile(fileName: String): Boolean {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext in setOf("jpg", "jpeg", "png", "gif", "", "bmp")
    }
}
