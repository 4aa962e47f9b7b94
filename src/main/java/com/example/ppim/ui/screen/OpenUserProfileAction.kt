/*
 * Builds a profile navigation request for the sender of one chat message and passes it to the
 * navigation callback. The sender's nickname, avatar key and card name, taken from the message,
 * seed the profile. The origin depends on who sent the message and on the conversation type: the
 * current user's own message gets SELF, conversation type 1 gets a group-member origin with a
 * group id, and any other type gets a direct-conversation origin.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.State

import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.ProfileSeed
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.ChatViewModel

private class OpenUserProfileAction(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity,
    private val onNavigateToUserProfile: (ProfileNavigationRequest) -> Unit,
    private val convType: Int,
    private val conversation: State<ConversationEntity?>,
    private val groupEntity: State<GroupEntity?>,
) : () -> Unit {

    override fun invoke() {
        val currentUserId = viewModel.getCurrentUserId()
        // A non-positive id means there is no usable signed-in user, so nothing is opened.
        if (currentUserId <= 0) return
        val seed = ProfileSeed(
            id = message.senderId,
            nickname = message.senderNickname,
            avatarStorageKey = message.senderAvatarStorageKey,
            cardName = message.senderCardName,
        )
        // Checked before the conversation type, so tapping one's own message in a group still
        // opens the self profile, with no group id attached.
        if (message.senderId == currentUserId) {
            onNavigateToUserProfile(
                ProfileNavigationRequest.create(
                    ownerAccountId = currentUserId,
                    userId = currentUserId,
                    origin = ProfileOrigin.SELF,
                    seed = seed,
                    relationship = RelationshipState.SELF,
                ),
            )
            return
        }
        if (convType == 1) {
            // Prefers the conversation's group id and falls back to the loaded group entity. If
            // both are null, the stale context is reported and navigation is skipped.
            val groupId = conversation.value?.groupId
                ?: groupEntity.value?.id
            if (groupId == null) {
                PPToastManager.showWarning("群资料上下文已失效，请重新进入")
                return
            }
            onNavigateToUserProfile(
                ProfileNavigationRequest.create(
                    ownerAccountId = currentUserId,
                    userId = message.senderId,
                    origin = ProfileOrigin.GROUP_MEMBER,
                    seed = seed,
                    groupId = groupId,
                ),
            )
        } else {
            onNavigateToUserProfile(
                ProfileNavigationRequest.create(
                    ownerAccountId = currentUserId,
                    userId = message.senderId,
                    origin = ProfileOrigin.DIRECT_CONVERSATION,
                    seed = seed,
                ),
            )
        }
    }
}
