/*
 * Snapshot of storage usage: database and file-cache bytes plus account count.
 */
package com.example.ppim.data.repository

data class StorageOverview(
    /** 数据库文件总计大小，单位：字节 */
    val totalDatabaseSizeBytes: Long,
    /** 文件缓存占用大小，单位：字节 */
    val fileCacheSizeBytes: Long,
    /** 账号总数 */
    val accountCount: Int
)
