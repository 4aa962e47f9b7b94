/*
 * Stores one pending bug report confirmation per user and device as Gson JSON under the key
 * "userId:deviceId", backed by private SharedPreferences or by an in-memory map through the
 * internal constructor. Both backings go through the read, write and remove functions, so get,
 * save and clear behave the same on either. get turns unreadable or mismatched stored data into
 * PendingBugReportStoreException instead of null. save rejects incomplete records, and clear
 * removes an entry only when its clientLogId matches.
 */
package com.example.ppim.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/** Persists pending bug report confirmations, keyed by user and device. */
class PendingBugReportConfirmationStore private constructor(
    private val read: (String) -> String?,
    private val write: (String, String) -> Boolean,
    private val remove: (String) -> Boolean,
) {
    constructor(context: Context) : this(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))

    /**
     * commit() writes synchronously, and its Boolean becomes the return value of save and clear.
     */
    private constructor(prefs: SharedPreferences) : this(
        read = { key -> prefs.getString(key, null) },
        write = { key, value -> prefs.edit().putString(key, value).commit() },
        remove = { key -> prefs.edit().remove(key).commit() },
    )

    /**
     * The map backing reports every write and removal as successful.
     */
    internal constructor(values: MutableMap<String, String>) : this(
        read = { key -> values[key] },
        write = { key, value -> values[key] = value; true },
        remove = { key -> values.remove(key); true },
    )

    fun get(userId: Int, deviceId: String): PendingBugReportConfirmation? {
        // A missing key gives null; only a stored value can throw.
        val raw = read(key(userId, deviceId)) ?: return null
        return try {
            GSON.fromJson(raw, PendingBugReportConfirmation::class.java)
        } catch (e: Throwable) {
            throw PendingBugReportStoreException(e)
        }?.takeIf {
            try {
                it.clientLogId.isNotBlank() &&
                    it.userId == userId &&
                    it.deviceId == deviceId &&
                    !it.descriptionFingerprint.isNullOrBlank()
            } catch (e: Throwable) {
                throw PendingBugReportStoreException(e)
            }
        } ?: throw PendingBugReportStoreException()
    }

    fun save(pending: PendingBugReportConfirmation): Boolean {
        // userId must be positive; a rejected record writes nothing and returns false.
        if (pending.clientLogId.isBlank() || pending.userId <= 0 || pending.deviceId.isBlank() ||
            pending.descriptionFingerprint.isNullOrBlank()
        ) return false
        val key = key(pending.userId, pending.deviceId)
        return write(key, GSON.toJson(pending))
    }

    fun clear(pending: PendingBugReportConfirmation): Boolean {
        // Nothing stored counts as cleared, while a corrupt entry throws from get, so clear never
        // deletes it.
        val current = get(pending.userId, pending.deviceId) ?: return true
        // An entry from a different submission stays in place and false is returned.
        if (current.clientLogId != pending.clientLogId) return false
        return remove(key(pending.userId, pending.deviceId))
    }

    /**
     * User 7 on device "abc" gives the key "7:abc".
     */
    private fun key(userId: Int, deviceId: String): String = "$userId:$deviceId"

    private companion object {
        const val PREFS_NAME = "ppim_bug_report_confirmation"
        val GSON = Gson()
    }
}
