/*
 * Builds a profile navigation request for a tapped group member and passes it to onMemberClick.
 * The relationship is first resolved from the member's DTO fields, then replaced with SELF when
 * the member is the current user, and the request is tagged with the group and a profile seed
 * taken from the member.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.domain.profile.resolveRelationshipState
import com.example.ppim.domain.profile.toProfileSeed
import com.example.ppim.ui.viewmodel.GroupViewModel

private class OpenMemberProfileAction(
    private val viewModel: GroupViewModel,
    private val member: GroupMemberDto,
    private val onMemberClick: (ProfileNavigationRequest) -> Unit,
    private val groupId: String
) : () -> Unit {
    override fun invoke() {
        val currentUserId = viewModel.myUserId
        // Nothing is sent unless myUserId is positive; zero or a negative id makes the tap do
        // nothing.
        if (currentUserId > 0) {
            // No blocked state is known in this context, so it is always passed as false.
            val relationshipState = resolveRelationshipState(
                relationshipState = member.relationship_state,
                contractVersion = member.profile_contract_version,
                isSelf = member.id == currentUserId,
                isFriend = member.is_friend,
                isBlocked = false
            )
            // groupId is parsed with toInt here, which throws unless it is a decimal integer
            // string.
            val request = ProfileNavigationRequest.create(
                ownerAccountId = currentUserId,
                userId = member.id,
                origin = ProfileOrigin.GROUP_MEMBER,
                groupId = groupId.toInt(),
                seed = member.toProfileSeed(),
                relationship = if (member.id == currentUserId) {
                    // SELF is set directly for the current user, so the request does not rely on
                    // how resolveRelationshipState treats isSelf.
                    RelationshipState.SELF
                } else {
                    relationshipState
                }
            )
            onMemberClick(request)
        }
    }
}
