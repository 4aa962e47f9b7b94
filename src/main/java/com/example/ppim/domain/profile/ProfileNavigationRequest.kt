/*
 * Models a request to open a user's profile and checks its fields on construction; create() stamps
 * a random request id and rewrites origin, group and relationship when the user is the owner.
 * seedStateKey turns a request id into a prefixed string key.
 */
package com.example.ppim.domain.profile

import java.util.UUID

data class ProfileNavigationRequest(
    val requestId: String,
    val ownerAccountId: Int,
    val userId: Int,
    val origin: ProfileOrigin,
    val groupId: Int? = null,
    val seed: ProfileSeed? = null,
    val relationship: RelationshipState = RelationshipState.UNKNOWN
) {
    init {
        require(ownerAccountId > 0)
        require(userId > 0)
        // GROUP_MEMBER origins must carry a groupId.
        require(origin != ProfileOrigin.GROUP_MEMBER || groupId != null)
        // A seed, if given, must match userId.
        require(seed == null || seed.id == userId)
    }

    companion object {
        fun create(
            ownerAccountId: Int,
            userId: Int,
            origin: ProfileOrigin,
            groupId: Int? = null,
            seed: ProfileSeed? = null,
            relationship: RelationshipState = RelationshipState.UNKNOWN
        ): ProfileNavigationRequest {
            val requestId = UUID.randomUUID().toString()
            // Example: userId 7 and ownerAccountId 7 with origin GROUP_MEMBER yields SELF and
            // groupId null, which still passes init.
            return ProfileNavigationRequest(
                requestId = requestId,
                ownerAccountId = ownerAccountId,
                userId = userId,
                origin = if (userId == ownerAccountId) ProfileOrigin.SELF else origin,
                groupId = if (userId == ownerAccountId) null else groupId,
                seed = seed,
                relationship = if (userId == ownerAccountId) RelationshipState.SELF else relationship
            )
        }

        fun seedStateKey(requestId: String): String = "profile_seed_$requestId"
    }
}
