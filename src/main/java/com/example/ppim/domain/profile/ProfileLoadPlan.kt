/*
 * Enumerates load strategies that ProfileLoadPlanResolver picks from a navigation request's
 * origin.
 */
package com.example.ppim.domain.profile

enum class ProfileLoadPlan {
    FETCH_SELF,
    FETCH_FRIEND,
    FETCH_GROUP,
    CHECK_RELATIONSHIP,
    USE_SEED
}
