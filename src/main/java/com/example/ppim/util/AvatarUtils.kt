package com.example.ppim.util

import com.example.ppim.data.local.ConfigManager

/**
 * 头像 URL 构建工具
 *
 * 优先使用 thumbnail_key（缩略图），
 * 无 thumbnail_key 时回退到 storage_key（原图）。
 */
object AvatarUtils {

    /**
     * 构建头像 URL。
     * @param configManager 用于获取 file_domain
     * @param thumbnailKey 头像缩略图 Key（优先）
     * @param storageKey 头像原图 Key（回退用）
     * @return 完整的头像 URL，或 null
     */
    fun buildAvatarUrl(
        configManager: ConfigManager,
        thumbnailKey: String? = null,
        storageKey: String? = null
    ): String? {
        // A non-null but blank thumbnailKey still wins over storageKey, so the result is null
        // rather than the storage URL.
        val key = thumbnailKey ?: storageKey
        if (key.isNullOrBlank()) return null
        val domain = configManager.fileDomain
        return ImageUtils.buildFileUrl(domain, key)
    }

    /**
     * 由单个 storage key 构建文件 URL。
     */
    fun buildStorageUrl(
        configManager: ConfigManager,
        storageKey: String?
    ): String? {
        if (storageKey.isNullOrBlank()) return null
        val domain = configManager.fileDomain
        return ImageUtils.buildFileUrl(domain, storageKey)
    }
}
