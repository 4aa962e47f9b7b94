/*
 * Lists where a profile can be opened from, each with a string form; fromWireValue maps a string
 * back, yielding null for null or unmatched input.
 */
package com.example.ppim.domain.profile

enum class ProfileOrigin(val wireValue: String) {
    SELF("self"), FRIEND("friend"), SEARCH("search"), QR_SCAN("qr_scan"), GROUP_MEMBER("group_member"),
    SHARED_CARD("shared_card"), DIRECT_CONVERSATION("direct_conversation"),
    DYNAMIC_POST("dynamic_post"), FRIEND_REQUEST("friend_request"), BLOCKED("blocked");

    companion object {
        fun fromWireValue(value: String?): ProfileOrigin? = entries.firstOrNull { it.wireValue == value }
    }
}
