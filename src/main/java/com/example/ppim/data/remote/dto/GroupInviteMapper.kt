package com.example.ppim.data.remote.dto

import com.example.ppim.data.local.entity.GroupInviteEntity
import com.google.gson.Gson
import com.google.gson.JsonObject

// received 中出现过的 id 标记为 incoming,按 id 去重
fun GroupInviteListResponse.toEntities(ownerId: Int): List<GroupInviteEntity> {
    // 是否incoming
    val receivedIds = received.map { it.id }.toHashSet()
    // received 放前,sent 放后,同 id 时 sent 覆盖
    return buildMap {
        (received + sent).forEach { dto ->
            put(dto.id, dto.toEntity(ownerId, dto.id in receivedIds))
        }
    }.values.toList()
}

/** sent_has_more 为 true 时返回 sent 中最小 id(空列表为 Int.MAX_VALUE),否则返回 0. */
fun GroupInviteListResponse.sentCoveredFrom(): Int =
    if (sent_has_more == true) {
        // Example: sent ids 7, 3, 9 with more pages gives 3; an empty page gives Int.MAX_VALUE, so
        // nothing counts as covered.
        sent.minOfOrNull { it.id } ?: Int.MAX_VALUE
    } else 0

/** received_has_more 为 true 时返回 received 中最小 id(空列表为 Int.MAX_VALUE),否则返回 0. */
fun GroupInviteListResponse.receivedCoveredFrom(): Int =
    if (received_has_more == true) {
        received.minOfOrNull { it.id } ?: Int.MAX_VALUE
    } else 0

// 把 type 204 事件的 JsonObject 装配成邀请实体
fun JsonObject.toGroupInviteEventEntity(
    gson: Gson,
    ownerId: Int,
    existing: GroupInviteEntity?,
): GroupInviteEntity {
    // 必填字段缺失或为 null 时抛 IllegalArgumentException
    listOf("id", "group_id", "join_method", "from_user_id", "status", "created_at")
        .forEach { field ->
            if (this[field] == null || this[field].isJsonNull) {
                throw IllegalArgumentException("Type 204 missing required field: $field")
            }
        }
    // Gson maps the object only after the required-field check has passed, so those fields are
    // present here.
    val dto = gson.fromJson(this, GroupInviteDto::class.java)
    // incoming
    val isIncoming = dto.to_user_id == ownerId ||      // 我是被邀人
            dto.operate_as == "admin" ||  // 以管理员身份处理
            existing?.isIncoming == true    // 沿用已有实体的 incoming 标记
    // Once an existing entity is marked incoming, the flag never reverts to false through this
    // event.
    return dto.toEntity(ownerId, isIncoming)
}
