/*
 * Holds a user's profile fields, nearly all optional, plus two derived names that
 * resolveUserDisplayName computes on each read from different inputs.
 */
package com.example.ppim.domain.profile

import com.example.ppim.data.remote.dto.DynamicPostBriefDto

data class ProfileViewData(
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
    val remark: String? = null,
    val avatarStorageKey: String? = null,
    val sex: Int? = null,
    val description: String? = null,
    val birthday: String? = null,
    val createdAt: Long? = null,
    val online: Boolean? = null,
    val lastSeen: String? = null,
    val cardName: String? = null,
    val targetRole: Int? = null,
    val relationship: RelationshipState = RelationshipState.UNKNOWN,
    val isDeactivated: Boolean = false,
    val recentDynamicPosts: List<DynamicPostBriefDto>? = null
) {
    /**
     * Computed on every access, not stored; unlike friendDisplayName, it includes cardName among
     * the candidates.
     */
    val displayName: String
        get() = resolveUserDisplayName(cardName = cardName, remark = remark, nickname = nickname, username = username)

    /**
     * Same resolution without cardName, so the card name never affects this value.
     */
    val friendDisplayName: String
        get() = resolveUserDisplayName(remark = remark, nickname = nickname, username = username)
}
