/*
 * Keeps file-related settings in the private ppim_config SharedPreferences and builds full
 * attachment and thumbnail URLs from storage keys. Each save uses apply(), so later getters see
 * the value at once while the disk write finishes in the background. The URL builders read the
 * domain, style and formats again on every call, so a saved value takes effect on the next URL
 * built.
 */
package com.example.ppim.data.local

import android.content.Context
import android.content.SharedPreferences
import com.example.ppim.util.ImageUtils
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ConfigManager @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ppim_config", Context.MODE_PRIVATE)

    fun saveFileDomain(domain: String) {
        prefs.edit().putString("file_domain", domain).apply()
    }

    fun getFileDomain(): String {
        return prefs.getString("file_domain", "") ?: ""
    }

    /**
     * This is a property alias for getFileDomain. JvmName prevents its getter from clashing with
     * that method's JVM signature.
     */
    val fileDomain: String @JvmName("fileDomainValue") get() = getFileDomain()

    fun saveApkFileDomain(domain: String) {
        prefs.edit().putString("apk_file_domain", domain).apply()
    }

    fun getApkFileDomain(): String {
        return prefs.getString("apk_file_domain", "") ?: ""
    }

    /**
     * Null or empty keys return an empty string without calling ImageUtils, and a null result from
     * the builder also becomes an empty string.
     */
    fun getFullUrl(key: String?): String {
        if (key.isNullOrEmpty()) return ""
        return ImageUtils.buildAttachmentUrl(getFileDomain(), getApkFileDomain(), key) ?: ""
    }

    fun saveThumbStyle(style: String) {
        prefs.edit().putString("thumb_style", style).apply()
    }

    fun getThumbStyle(): String {
        return prefs.getString("thumb_style", "") ?: ""
    }

    fun saveThumbFormats(formats: List<String>) {
        // Stored lowercased so lookups are case-insensitive
        val normalized = formats.map { it.lowercase() }.toSet()
        prefs.edit().putStringSet("thumb_formats", normalized).apply()
    }

    fun getThumbFormats(): List<String> {
        // The list order is undefined because it comes from a stored set.
        return prefs.getStringSet("thumb_formats", emptySet())?.toList() ?: emptyList()
    }

    fun getThumbUrl(key: String?): String {
        if (key.isNullOrEmpty()) return ""
        return ImageUtils.buildThumbUrl(
            getFileDomain(),
            key,
            getThumbStyle(),
            getThumbFormats()
        ) ?: ""
    }

    fun saveMaxUploadSize(size: Long) {
        prefs.edit().putLong("max_upload_size", size).apply()
    }

    fun getMaxUploadSize(): Long {
        // Returns 0 until a size has been saved.
        return prefs.getLong("max_upload_size", 0L)
    }

    val maxUploadSize: Long @JvmName("maxUploadSizeValue") get() = getMaxUploadSize()
}
