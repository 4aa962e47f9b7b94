/*
 * Keeps a process-wide, thread-safe set of storage keys whose GIFs failed to load. Null or blank
 * keys are ignored by every lookup, insert and removal.
 */
package com.example.ppim.ui.components

import java.util.concurrent.ConcurrentHashMap

object ChatGifFailureRegistry {
    private val failedStorageKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun contains(storageKey: String?): Boolean =
        !storageKey.isNullOrBlank() && storageKey in failedStorageKeys

    fun markFailed(storageKey: String?) {
        if (!storageKey.isNullOrBlank()) failedStorageKeys.add(storageKey)
    }

    fun clear(storageKey: String?) {
        if (!storageKey.isNullOrBlank()) failedStorageKeys.remove(storageKey)
    }
}
