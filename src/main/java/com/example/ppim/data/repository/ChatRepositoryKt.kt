/*
 * Pure helpers that turn server JSON payloads and friend lists into typed repository values
 * without doing any I/O. Each parser reads one field from a Gson JsonObject and treats an explicit
 * JSON null as a missing value.
 */
@file:JvmName("ChatRepositoryKt")

package com.example.ppim.data.repository

import com.example.ppim.data.local.entity.FriendEntity
import com.google.gson.JsonObject

/** 同一轮 gap 同步之间的最短间隔。 */
internal const val GAP_SYNC_COOLDOWN_MS = 5_000L

/** gap 缓冲仍有事件时再次调度的最短延迟。 */
internal const val GAP_RETRY_MIN_DELAY_MS = 1_000L

/**
 * Performs pure transformations used by [ChatRepository] without coordinating I/O.
 */
fun parseDynamicPostInteractionChangeFields(data: JsonObject): DynamicPostInteractionChangeFields =
    DynamicPostInteractionChangeFields(liked =  data.get("liked")?.takeUnless { it.isJsonNull }?.asBoolean, commentId =  data.get("comment_id")?.takeUnless { it.isJsonNull }?.asString)

/**
 * Only the exact string "delete" gives DELETE. A null extra, a missing key, a JSON null or any
 * other string falls back to REPLACE.
 */
fun parseRecallDisplayMode(extra: JsonObject?): RecallDisplayMode {
    val recallMode = extra
        ?.get("recall_mode")
        ?.takeUnless { it.isJsonNull }
        ?.asString
    return when (recallMode) {
        "delete" -> RecallDisplayMode.DELETE
        else -> RecallDisplayMode.REPLACE
    }
}

fun parseAvatarStoragePatch(
    data: JsonObject,
    eventType: Int,
): AvatarStoragePatch = when {
    // has() separates a missing key (Absent, keep the stored value) from a present null (Clear).
    !data.has("avatar_storage_key") -> AvatarStoragePatch.Absent
    else -> {
        val value = data.get("avatar_storage_key")
        when {
            value == null || value.isJsonNull -> AvatarStoragePatch.Clear
            // The empty-string clear applies only to event type 205. For example, type 205 with ""
            // gives Clear, but type 1 with "" reaches error() and throws IllegalStateException.
            eventType == 205 && value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.isEmpty() ->
                AvatarStoragePatch.Clear
            // Whitespace-only strings and non-string primitives such as numbers fail this test and
            // throw.
            value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.isNotBlank() ->
                AvatarStoragePatch.Value(value.asString)
            else -> error("Type $eventType avatar_storage_key 必须是非空字符串或 null")
        }
    }
}

/**
 * Merges the friend list and the block list by peer id. Every entry is marked as a friend;
 * peers from the block list are additionally marked blocked and offline.
 */
fun mergeRelationshipSnapshot(
    friends: List<FriendEntity>,
    blockedFriends: List<FriendEntity>,
): List<FriendEntity> {
    // LinkedHashMap keeps first-seen order, so friends come first and block-only peers are
    // appended. A repeated id overwrites the entry but keeps its original position.
    val merged = LinkedHashMap<Int, FriendEntity>(friends.size + blockedFriends.size)
    friends.forEach { friend ->
        merged[friend.id] = friend.copy(isBlocked = false, isFriend = true)
    }
    blockedFriends.forEach { blocked ->
        val existing = merged[blocked.id] ?: blocked
        merged[blocked.id] = existing.copy(isBlocked = true, isFriend = true, online = false)
    }
    return merged.values.toList()
}
