/*
 * Distinguishes an absent avatar key, clearing it, and setting a new key value.
 */
package com.example.ppim.data.repository

sealed interface AvatarStoragePatch {
    data object Absent : AvatarStoragePatch
    data object Clear : AvatarStoragePatch
    data class Value(val key: String) : AvatarStoragePatch
}
