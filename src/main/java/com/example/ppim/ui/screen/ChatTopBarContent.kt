/*
 * Builds the chat screen's top bar from values and callbacks captured at construction, and renders
 * it when invoke runs inside composition. Title, subtitle and avatar go straight to PPChatTopBar.
 * The click handlers read the latest conversation from the shared State when the click happens,
 * not when the bar is built. A title tap opens a user profile or a group page, depending on the
 * conversation type and which id is set. The voice and video call buttons and the detail-menu
 * button sit in the bar's action slot.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.ProfileSeed
import com.example.ppim.ui.components.PPChatTopBar
import com.example.ppim.ui.viewmodel.ChatViewModel

/**
 * Holds no state of its own, and conversation is its only input read lazily, so it must be a State
 * that keeps updating after construction.
 */
internal class ChatTopBarContent(
    private val displayTitle: String,
    private val chatSubtitle: String?,
    private val chatSubtitleColor: Color,
    private val avatarKey: String,
    private val configManager: ConfigManager,
    private val convType: Int,
    private val onBack: () -> Unit,
    private val conversation: State<ConversationEntity?>,
    private val viewModel: ChatViewModel,
    private val onNavigateToUserProfile: (ProfileNavigationRequest) -> Unit,
    private val onNavigateToGroupDetail: (String) -> Unit,
    private val onStartCall: (callType: Int, peerId: Long?, targetName: String, avatarUrl: String?) -> Unit,
    private val onNavigateToChatDetail: (convId: String, convType: Int) -> Unit,
    private val convId: String
) {
    @Composable
    fun invoke() {
        val peerName = displayTitle
        val convAvatar = avatarKey
        Column {
            PPChatTopBar(
                title = peerName,
                statusText = chatSubtitle,
                statusColor = chatSubtitleColor,
                avatarUrl = convAvatar,
                configManager = configManager,
                isGroup = convType == 2,
                onBackClick = onBack,
                onTitleClick = {
                    val currentConv = conversation.value
                    if (currentConv != null) {
                        // Opening a profile needs both type 0 and a peer id. Anything else,
                        // including a type 0 entry without a peerId, falls through to the group
                        // check and may do nothing.
                        if (convType == 0 && currentConv.peerId != null) {
                            val currentUserId = viewModel.getCurrentUserId()
                            // A non-positive id from getCurrentUserId stops the navigation, so a
                            // tap made before an account id is available is ignored.
                            if (currentUserId > 0) {
                                // The seed carries the conversation's own name, avatar storage key
                                // and description into the request, alongside the peer id used as
                                // both userId and seed id.
                                onNavigateToUserProfile(
                                    ProfileNavigationRequest.create(
                                        ownerAccountId = currentUserId,
                                        userId = currentConv.peerId,
                                        origin = ProfileOrigin.DIRECT_CONVERSATION,
                                        seed = ProfileSeed(
                                            id = currentConv.peerId,
                                            nickname = currentConv.name,
                                            avatarStorageKey = currentConv.avatarStorageKey,
                                            description = currentConv.description
                                        )
                                    )
                                )
                            }
                        } else if (convType == 1 && currentConv.groupId != null) {
                            // The numeric group id is converted to text because the detail
                            // callback takes a String.
                            onNavigateToGroupDetail(currentConv.groupId.toString())
                        }
                    }
                },
                actions = {
                    if (convType == 0) {
                        // Read while the actions compose, so the call buttons appear or disappear
                        // as the conversation State changes.
                        val currentConv = conversation.value
                        val peerId = currentConv?.peerId
                        // Prefer a non-blank remark over the conversation name
                        val peerName = currentConv?.let { c ->
                            c.remark?.takeIf { r -> r.isNotBlank() } ?: c.name
                        } ?: ""

                        // Without a peer id no call buttons are drawn, and only the more button
                        // remains.
                        if (peerId != null) {
                            // Call type 0 goes with the phone icon and 1 with the video icon
                            // below. Both pass the remark-or-name chosen above and the same avatar
                            // key as the title.
                            IconButton(
                                onClick = {
                                    onStartCall(0, peerId.toLong(), peerName, convAvatar)
                                },
                                content = {
                                    Icon(
                                        Icons.Default.Call,
                                        contentDescription = "语音通话"
                                    )
                                }
                            )
                            IconButton(
                                onClick = {
                                    onStartCall(1, peerId.toLong(), peerName, convAvatar)
                                },
                                content = {
                                    Icon(
                                        Icons.Default.Videocam,
                                        contentDescription = "视频通话"
                                    )
                                }
                            )
                        }
                    }

                    IconButton(
                        onClick = { onNavigateToChatDetail(convId, convType) },
                        content = {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = "更多"
                            )
                        }
                    )
                }
            )
        }
    }
}
