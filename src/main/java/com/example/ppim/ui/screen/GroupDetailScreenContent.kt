/*
 * Renders the body of the group detail screen from state objects and callbacks supplied by its
 * owner. It shows a loading spinner, a failure placeholder or a scrolling column of four sections:
 * info card, member preview, function entries and a start-chat button. Clicks either write into
 * the shared MutableState fields (avatar preview, card-name dialog, chat-start flag) for the owner
 * to react to, or call the navigation lambdas with groupId. GroupViewModel supplies configManager
 * and myUserId, and startGroupChat reports back through success and error callbacks that clear
 * isStartingChat.
 */
package com.example.ppim.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.domain.profile.resolveRelationshipState
import com.example.ppim.domain.profile.toProfileSeed
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/** GroupDetailScreen 主体内容 Composable（加载/空状态 + 分区布局 + 交互回调） */
internal class GroupDetailScreenContent(
    private val groupInfoLoading: State<Boolean>,
    private val groupInfo: State<GroupDto?>,
    private val viewModel: GroupViewModel,
    private val context: Context,
    private val onMemberClick: (ProfileNavigationRequest) -> Unit,
    private val groupId: String,
    private val onNavigateToMembers: (String) -> Unit,
    private val onNavigateToInvite: (String) -> Unit,
    private val onNavigateToNotices: (String) -> Unit,
    private val onNavigateToSettings: (String) -> Unit,
    private val onNavigateToChat: (String, Int, String) -> Unit,
    private val avatarPreviewUrl: MutableState<String>,
    private val showAvatarPreview: MutableState<Boolean>,
    private val members: State<List<GroupMemberDto>>,
    private val membersLoading: State<Boolean>,
    private val showCardNameDialog: MutableState<Boolean>,
    private val isStartingChat: MutableState<Boolean>
) {
    /**
     * Chooses one of three layouts by reading groupInfoLoading and groupInfo. The spinner needs
     * both conditions, so a reload that starts while data is already present keeps the full
     * content on screen rather than replacing it with the spinner.
     */
    @Composable
    fun invoke(paddingValues: PaddingValues) {
        if (groupInfoLoading.value && groupInfo.value == null) {
            // Covers the first load only: loading is true and no GroupDto has arrived yet.
            Box(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        } else if (groupInfo.value == null) {
            // Reached when no GroupDto exists and loading is false, so a finished load that
            // produced null shows this failure placeholder.
            Box(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                PPEmptyState(title = "加载失败", icon = "\uD83D\uDE22", subtitle = "无法获取群组信息")
            }
        } else {
            // The two earlier branches ensure groupInfo.value is non-null here, and dto is that
            // snapshot for this composition.
            groupInfo.value!!.let { dto ->
                Column(
                    modifier = Modifier.fillMaxSize().padding(paddingValues)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 1. 群组信息卡片
                    GroupInfoCard(
                        group = dto,
                        configManager = viewModel.configManager,
                        onCopyNumber = { number ->
                            val clipboard =
                                context.getSystemService(ClipboardManager::class.java)
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText("群号", number)
                            )
                            // Android 13+ 系统自带复制提示
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) PPToastManager.showSuccess(
                                "群号已复制"
                            )
                        },
                        onAvatarClick = { originalUrl ->
                            avatarPreviewUrl.value = originalUrl
                            showAvatarPreview.value = true
                        }
                    )

                    // The preview below receives at most the first 5 loaded members, while
                    // memberCount comes from the group's member_count, defaulting to 0. The count
                    // can therefore exceed the avatars shown, for example 5 of 120. Its spinner
                    // appears only while members are loading and none have arrived.
                    Spacer(modifier = Modifier.height(Dimensions.spaceM))

                    // 2. 群成员预览区
                    MemberPreviewSection(
                        members = members.value.take(5),
                        memberCount = groupInfo.value?.member_count ?: 0,
                        isLoading = membersLoading.value && members.value.isEmpty(),
                        configManager = viewModel.configManager,
                        onMemberClick = { member ->
                            val myId = viewModel.myUserId
                            if (myId > 0) {
                                // Clicks are ignored unless myId is positive. isBlocked is
                                // always false here, so the resolved state never reflects a
                                // block from this screen.
                                val resolvedRelationship = resolveRelationshipState(
                                    relationshipState = member.relationship_state,
                                    contractVersion = member.profile_contract_version,
                                    isSelf = (member.id == myId),
                                    isFriend = member.is_friend,
                                    isBlocked = false
                                )
                                // Viewing your own entry forces SELF whatever the resolver
                                // returned. groupId must be numeric text, because toInt throws
                                // NumberFormatException otherwise.
                                onMemberClick(
                                    ProfileNavigationRequest.create(
                                        ownerAccountId = myId,
                                        userId = member.id,
                                        origin = ProfileOrigin.GROUP_MEMBER,
                                        groupId = groupId.toInt(),
                                        seed = member.toProfileSeed(),
                                        relationship = if (member.id == myId)
                                            RelationshipState.SELF
                                        else resolvedRelationship
                                    )
                                )
                            }
                        },
                        onViewAllClick = remember(onNavigateToMembers, groupId) {
                            {
                                // Keying remember on the callback and groupId keeps the same
                                // lambda instance across recompositions, and a new one is built
                                // only when either changes.
                                onNavigateToMembers(
                                    groupId
                                )
                            }
                        },
                        onAddMemberClick = remember(onNavigateToInvite, groupId) {
                            {
                                onNavigateToInvite(
                                    groupId
                                )
                            }
                        },
                        canAddMember = true
                    )

                    // Nickname editing is allowed when allow_nickname_edit is true or absent, or
                    // when my_role is at least 1. For example, allow false with role 0 gives
                    // false, while allow false with role 1 gives true.
                    Spacer(modifier = Modifier.height(Dimensions.spaceM))

                    // 3. 群操作入口
                    val canEditNickname = groupInfo.value?.allow_nickname_edit != false ||
                            (groupInfo.value?.my_role ?: 0) >= 1
                    FunctionEntriesSection(
                        group = dto,
                        onNicknameEdit = {
                            if (canEditNickname) {
                                // Only flips shared state, and the owner of showCardNameDialog is
                                // responsible for showing the dialog.
                                showCardNameDialog.value = true
                            } else {
                                // Reached when the flag is explicitly false and my_role is 0 or
                                // missing, so the entry still reacts to taps instead of doing
                                // nothing.
                                PPToastManager.showInfo("管理员已禁止成员修改群名片")
                            }
                        },
                        isNicknameEditable = canEditNickname,
                        onNotices = remember(onNavigateToNotices, groupId) {
                            {
                                onNavigateToNotices(
                                    groupId
                                )
                            }
                        },
                        onSettings = remember(onNavigateToSettings, groupId) {
                            {
                                onNavigateToSettings(
                                    groupId
                                )
                            }
                        }
                    )

                    // The start-chat lambda is remembered with the groupInfo State object as a key
                    // rather than its value, yet it reads groupInfo.value on each click, so the
                    // group name stays current without rebuilding the lambda.
                    Spacer(modifier = Modifier.height(Dimensions.spaceM))

                    // 4. 发起群聊
                    ActionButtonsSection(
                        isStartingChat = isStartingChat.value,
                        onStartChat = remember(groupInfo, viewModel, groupId, onNavigateToChat) {
                            {
                                // Guards against repeated taps while a request is in flight. The
                                // flag is set before the call and cleared only in the success or
                                // error callback, so if neither runs the button stays in its
                                // starting state.
                                if (!isStartingChat.value) {
                                    isStartingChat.value = true
                                    // The name is captured at tap time and falls back to "群聊" when
                                    // the group has no name, then passed to navigation on success.
                                    val groupName = groupInfo.value?.name ?: "群聊"
                                    // groupId.toInt() has the same numeric requirement as the
                                    // member-click path.
                                    viewModel.startGroupChat(
                                        groupId.toInt(),
                                        { targetId, conversationId ->
                                            isStartingChat.value = false
                                            // The flag is cleared before navigating so the button
                                            // is usable again if the user returns to this screen.
                                            onNavigateToChat(targetId.toString(), conversationId, groupName)
                                        },
                                        { msg ->
                                            isStartingChat.value = false
                                            // The error text from the view model is shown as-is
                                            // after the flag is reset, which allows a retry.
                                            PPToastManager.showError(msg)
                                        }
                                    )
                                }
                            }
                        }
                    )

                    // The larger trailing gap keeps the last button clear of the bottom edge when
                    // the column is scrolled to its end.
                    Spacer(modifier = Modifier.height(Dimensions.spaceXL))
                }
            }
        }
    }
}
