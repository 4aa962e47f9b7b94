/*
 * Pairs each relationship kind with its wire string.
 */
package com.example.ppim.domain.profile

enum class RelationshipState(
    val wireValue: String
) {
    UNKNOWN("unknown"),
    SELF("self"),
    FRIEND("friend"),
    NOT_FRIEND("not_friend"),
    BLOCKED_BY_ME("blocked_by_me");

    companion object {
        /**
         * Returns null, not UNKNOWN, when value is null or matches no wireValue.
         */
        fun fromWireValue(value: String?): RelationshipState? {
            return entries.firstOrNull { it.wireValue == value }
        }
    }
}
