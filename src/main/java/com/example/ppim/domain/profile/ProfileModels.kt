/*
 * Turns remote profile DTOs and server codes into domain profile state. DTOs become either a
 * lightweight ProfileSeed or a full ProfileViewData. Each converter either takes the relationship
 * from its caller or fixes it itself, SELF for UserDto and FRIEND for FriendProfileDto.
 * resolveRelationshipState derives a relationship from wire fields, gated on contract version.
 * Capabilities are computed separately from access level and relationship, and the verified
 * variant grants nothing until its caller passes verified = true. Known failure codes become
 * terminal Denied or NotFound UI states.
 */
package com.example.ppim.domain.profile

import com.example.ppim.data.remote.dto.FriendProfileDto
import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.data.remote.dto.GroupMemberProfileDto
import com.example.ppim.data.remote.dto.QrProfileDto
import com.example.ppim.data.remote.dto.UserDto
import com.example.ppim.data.remote.dto.UserSearchItemDto

fun resolveRelationshipState(
    relationshipState: String?,
    contractVersion: Int?,
    isSelf: Boolean?,
    isFriend: Boolean?,
    isBlocked: Boolean?,
): RelationshipState {
    // Payloads below contract version 2, or with no version at all, always give UNKNOWN, even if
    // they carry an explicit state or a full set of flags.
    if ((contractVersion ?: 0) < 2) return RelationshipState.UNKNOWN
    // When fromWireValue returns a state, it takes precedence over the three boolean flags.
    val explicit = RelationshipState.fromWireValue(relationshipState)
    if (explicit != null) return explicit
    // All three flags must be present, because a single null leaves the combination undecidable.
    if (isSelf == null || isFriend == null || isBlocked == null) return RelationshipState.UNKNOWN
    // Exactly one flag set, or none set, maps to a state. Any other mix, such as isFriend=true
    // with isBlocked=true, is contradictory and gives UNKNOWN.
    return when {
        isSelf && !isFriend && !isBlocked -> RelationshipState.SELF
        !isSelf && isFriend && !isBlocked -> RelationshipState.FRIEND
        !isSelf && !isFriend && isBlocked -> RelationshipState.BLOCKED_BY_ME
        !isSelf && !isFriend && !isBlocked -> RelationshipState.NOT_FRIEND
        else -> RelationshipState.UNKNOWN
    }
}

/**
 * Returns the first non-blank value in the order card name, remark, nickname, username, skipping
 * nulls and blanks. For example, cardName="  ", remark=null, nickname="n1" gives "n1", and four
 * blank values give fallback.
 */
fun resolveUserDisplayName(
    cardName: String? = null,
    remark: String? = null,
    nickname: String? = null,
    username: String? = null,
    fallback: String = "",
): String = sequenceOf(cardName, remark, nickname, username)
    .firstNotNullOfOrNull { value -> value?.takeIf { it.isNotBlank() } }
    ?: fallback

/**
 * Server result codes that terminalProfileFailure maps to UI states.
 */
const val GROUP_PROFILE_FORBIDDEN_CODE = 400004
const val GROUP_NOT_MEMBER_CODE = 400002
const val GROUP_MEMBER_NOT_FOUND_CODE = 400003
const val USER_PROFILE_UNAVAILABLE_CODE = 200012

/**
 * Gives Denied or NotFound for the four known codes, preferring a non-blank server message over
 * the built-in default text. It returns null for any other code or a null code, leaving handling
 * to the caller.
 */
fun terminalProfileFailure(code: Int?, message: String?): ProfileUiState? = when (code) {
    GROUP_PROFILE_FORBIDDEN_CODE -> ProfileUiState.Denied(
        message?.takeIf { it.isNotBlank() } ?: "管理员已禁止查看成员资料",
    )
    GROUP_NOT_MEMBER_CODE -> ProfileUiState.Denied(
        message?.takeIf { it.isNotBlank() } ?: "你已不在该群聊中",
    )
    GROUP_MEMBER_NOT_FOUND_CODE -> ProfileUiState.NotFound(
        message?.takeIf { it.isNotBlank() } ?: "该成员已不在群聊中",
    )
    USER_PROFILE_UNAVAILABLE_CODE -> ProfileUiState.NotFound(
        message?.takeIf { it.isNotBlank() } ?: "用户资料不可用",
    )
    else -> null
}

/**
 * True only when the DTO is for the expected user, declares contract version 2 or higher, and has
 * profile_access with context "group", level "full" and one of the four listed via values. A
 * missing profile_access gives false.
 */
fun GroupMemberProfileDto.hasAuthoritativeGroupContract(
    expectedUserId: Int,
): Boolean {
    if (id != expectedUserId || (profile_contract_version ?: 0) < 2) return false
    val access = profile_access ?: return false
    return access.context == "group" &&
        access.level == "full" &&
        access.via in setOf("self", "group_role", "group_policy", "friendship")
}

/**
 * A deactivated profile gets no capabilities. Otherwise canEditSelf needs SELF access, chat and
 * add-friend also exclude SELF access, remark and block depend only on a FRIEND relationship, and
 * dynamics need SELF access or FRIEND. For example, GROUP_FULL with NOT_FRIEND yields only
 * canAddFriend.
 */
fun capabilitiesFor(
    access: ProfileAccessLevel,
    relationship: RelationshipState,
    isDeactivated: Boolean = false,
): ProfileCapabilities = if (isDeactivated) {
    ProfileCapabilities()
} else {
    ProfileCapabilities(
        canEditSelf = access == ProfileAccessLevel.SELF,
        canStartChat = access != ProfileAccessLevel.SELF && relationship == RelationshipState.FRIEND,
        canAddFriend = access != ProfileAccessLevel.SELF && relationship == RelationshipState.NOT_FRIEND,
        canEditRemark = relationship == RelationshipState.FRIEND,
        canBlock = relationship == RelationshipState.FRIEND,
        canViewDynamics = access == ProfileAccessLevel.SELF || relationship == RelationshipState.FRIEND,
    )
}

/**
 * An unverified profile gets all-false capabilities, whatever its access, relationship or
 * deactivation.
 */
fun capabilitiesForVerifiedProfile(
    access: ProfileAccessLevel,
    relationship: RelationshipState,
    isDeactivated: Boolean,
    verified: Boolean,
): ProfileCapabilities = if (verified) {
    capabilitiesFor(access, relationship, isDeactivated)
} else {
    ProfileCapabilities()
}

/**
 * Builds view data from the seed plus the caller's relationship. Fields not copied from the seed,
 * such as remark, birthday, timestamps, presence and dynamic posts, are null.
 */
fun ProfileSeed.toViewData(relationship: RelationshipState): ProfileViewData =
    ProfileViewData(
        id = id,
        username = username,
        nickname = nickname,
        remark = null,
        avatarStorageKey = avatarStorageKey,
        sex = sex,
        description = description,
        birthday = null,
        createdAt = null,
        online = null,
        lastSeen = null,
        cardName = cardName,
        targetRole = role,
        relationship = relationship,
        isDeactivated = isDeactivated,
        recentDynamicPosts = null,
    )

/**
 * The first six arguments are positional, so their order must match ProfileSeed's constructor. A
 * null is_deactivated counts as not deactivated.
 */
fun UserSearchItemDto.toProfileSeed() = ProfileSeed(
    id, username, nickname, avatar_storage_key, sex, description, isDeactivated = is_deactivated == true,
)

fun QrProfileDto.toProfileSeed() = ProfileSeed(
    id, username, nickname, avatar_storage_key, sex, description, isDeactivated = is_deactivated == true,
)

/**
 * Sex and description are omitted and fall to ProfileSeed's defaults, while card name and role are
 * passed by name.
 */
fun GroupMemberDto.toProfileSeed() = ProfileSeed(
    id,
    username,
    nickname,
    avatar_storage_key,
    cardName = card_name,
    role = role,
    isDeactivated = is_deactivated == true,
)

/**
 * Relationship is fixed to SELF and isDeactivated to false, with no presence, creation time, card
 * name or role.
 */
fun UserDto.toProfileViewData() = ProfileViewData(
    id = id,
    username = username,
    nickname = nickname,
    remark = null,
    avatarStorageKey = avatar_storage_key,
    sex = sex,
    description = description,
    birthday = birthday,
    createdAt = null,
    online = null,
    lastSeen = null,
    cardName = null,
    targetRole = null,
    relationship = RelationshipState.SELF,
    isDeactivated = false,
    recentDynamicPosts = recent_dynamic_posts,
)

/**
 * All arguments are positional: the two nulls fill cardName and targetRole, and relationship is
 * fixed to FRIEND. Reordering ProfileViewData's parameters could shift these values wherever the
 * types still line up.
 */
fun FriendProfileDto.toProfileViewData() = ProfileViewData(
    id, username, nickname, remark, avatar_storage_key, sex, description, birthday,
    created_at, online, last_seen, null, null, RelationshipState.FRIEND,
    is_deactivated == true, recent_dynamic_posts,
)

/**
 * Relationship comes from the caller rather than the DTO, and remark, createdAt and dynamic posts
 * stay null.
 */
fun GroupMemberProfileDto.toProfileViewData(relationship: RelationshipState) = ProfileViewData(
    id = id,
    username = username,
    nickname = nickname,
    remark = null,
    avatarStorageKey = avatar_storage_key,
    sex = sex,
    description = description,
    birthday = birthday,
    createdAt = null,
    online = online,
    lastSeen = last_seen,
    cardName = card_name,
    targetRole = target_role,
    relationship = relationship,
    isDeactivated = is_deactivated == true,
    recentDynamicPosts = null,
)
