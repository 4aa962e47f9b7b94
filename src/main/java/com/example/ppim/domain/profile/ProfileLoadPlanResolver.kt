/*
 * Maps a navigation request to a load plan by its origin, and looks at the request's relationship
 * only for origins that do not already settle the plan.
 */
package com.example.ppim.domain.profile

object ProfileLoadPlanResolver {
    fun resolve(request: ProfileNavigationRequest): ProfileLoadPlan = when (request.origin) {
        ProfileOrigin.SELF -> ProfileLoadPlan.FETCH_SELF
        ProfileOrigin.FRIEND -> ProfileLoadPlan.FETCH_FRIEND
        ProfileOrigin.GROUP_MEMBER -> ProfileLoadPlan.FETCH_GROUP
        // For these origins the relationship decides: BLOCKED_BY_ME and NOT_FRIEND fall back to
        // seed data, and UNKNOWN asks for a relationship check first.
        ProfileOrigin.SEARCH,
        ProfileOrigin.QR_SCAN,
        ProfileOrigin.SHARED_CARD,
        ProfileOrigin.DIRECT_CONVERSATION,
        ProfileOrigin.DYNAMIC_POST,
        ProfileOrigin.FRIEND_REQUEST -> when (request.relationship) {
            RelationshipState.SELF -> ProfileLoadPlan.FETCH_SELF
            RelationshipState.FRIEND -> ProfileLoadPlan.FETCH_FRIEND
            RelationshipState.BLOCKED_BY_ME,
            RelationshipState.NOT_FRIEND -> ProfileLoadPlan.USE_SEED
            RelationshipState.UNKNOWN -> ProfileLoadPlan.CHECK_RELATIONSHIP
        }
        ProfileOrigin.BLOCKED -> ProfileLoadPlan.USE_SEED
    }
}
