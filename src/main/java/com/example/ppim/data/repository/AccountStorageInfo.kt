/*
 * Pairs one account's profile fields with its storage size, message count and current-account
 * flag.
 */
package com.example.ppim.data.repository

data class AccountStorageInfo(
    val userId: String,
    val username: String?,
    val nickname: String?,
    val avatarKey: String?,
    val storageSizeBytes: Long,
    val messageCount: Int,
    val isCurrentAccount: Boolean
)
