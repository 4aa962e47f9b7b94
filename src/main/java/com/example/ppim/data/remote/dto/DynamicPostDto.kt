/*
 * Gives a brief post's thumbnail storage key, treating a blank key as null.
 */
package com.example.ppim.data.remote.dto

fun DynamicPostBriefDto.profilePreviewStorageKey(): String? =
    thumb_storage_key?.takeIf { it.isNotBlank() }
