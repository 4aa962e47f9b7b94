/*
 * Renders a Compose form for creating a group: a required name, an optional description and a
 * multi-select list of friends whose ids are gathered into a set. All form state lives in
 * MutableState values remembered inside CreateGroupScreen. The friend list is collected from
 * FriendViewModel. Pressing the button first runs validateInput, which writes any name error back
 * into shared state. Only if that passes does GroupViewModel.createGroup run, and its success or
 * error callback clears the busy flag and reports the outcome.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.FriendViewModel
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 创建群组页面
 *
 * 功能：
 * - 输入群名称、群描述
 * - 从好友列表中选择成员
 * - 创建群组
 *
 * @param onBack 返回回调
 * @param onGroupCreated 群创建成功回调
 */
@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onGroupCreated: (String) -> Unit = {},
    groupViewModel: GroupViewModel = hiltViewModel(),
    friendViewModel: FriendViewModel = hiltViewModel()
) {
    val groupCreatedMsg = stringResource(R.string.toast_group_created)
    // The form values are remembered across recompositions but not across configuration changes,
    // because remember is used rather than rememberSaveable.
    val groupName = remember { mutableStateOf("") }
    val groupDescription = remember { mutableStateOf("") }
    // Holds friend ids as an immutable Set that is replaced on every toggle, so duplicates cannot
    // occur. Assigning a new instance is what lets Compose notice the change.
    val selectedMembers = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val nameError = remember { mutableStateOf<String?>(null) }
    // True while a create request is pending; it disables both text fields and the button so the
    // form cannot be edited or resubmitted mid-request.
    val isCreating = remember { mutableStateOf(false) }
    // Until the flow emits, the initial empty list makes the screen show the empty state rather
    // than the member list.
    val friends by friendViewModel.friendList.collectAsState(initial = emptyList())

    Scaffold(
        topBar = {
            PPTopBar(
                title = "创建群组",
                showBack = true,
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // 输入部分
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Dimensions.pagePaddingHorizontal)
                    .padding(vertical = Dimensions.spaceL)
            ) {
                // 群名称输入
                PPTextField(
                    value = groupName.value,
                    onValueChange = {
                        groupName.value = it
                        nameError.value = null
                    },
                    label = "群名称",
                    placeholder = "请输入群名称",
                    isError = nameError.value != null,
                    errorMessage = nameError.value,
                    enabled = !isCreating.value,
                    imeAction = ImeAction.Next
                )

                // Spacing between the name and description fields.
                Spacer(modifier = Modifier.height(Dimensions.spaceM))

                // 群描述输入
                PPTextField(
                    value = groupDescription.value,
                    onValueChange = { groupDescription.value = it },
                    label = "群简介",
                    placeholder = "请输入群简介（可选）",
                    enabled = !isCreating.value,
                    maxLines = 3,
                    imeAction = ImeAction.Done
                )

                // Larger gap separating the inputs from the member-selection header.
                Spacer(modifier = Modifier.height(Dimensions.spaceL))

                // 成员选择标题
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "选择成员",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Recomputed on every recomposition from the current set; for example,
                    // selecting ids 3 and 7 shows a count of 2.
                    Text(
                        text = "已选 ${selectedMembers.value.size} 人",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            // Separates the form inputs from the friend list, and appears whether or not any
            // friends exist.
            HorizontalDivider()

            // 好友列表（多选）
            if (friends.isEmpty()) {
                // Shown only when the collected friend list is empty, including before the first
                // emission.
                PPEmptyState(
                    title = "暂无好友",
                    subtitle = "请先添加好友",
                    icon = "👥"
                )
            } else {
                // weight(1f) makes the list take the remaining height of the Column, which keeps
                // the create button's Surface pinned below it.
                LazyColumn(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()) {
                    // itemsIndexed is used so each row knows its position for the divider check
                    // below.
                    itemsIndexed(friends) { index, friend ->
                        SelectableFriendItem(
                            friend = friend,
                            configManager = friendViewModel.configManager,
                            selected = friend.id in selectedMembers.value,
                            onSelectedChange = { isSelected ->
                                selectedMembers.value = if (isSelected) {
                                    // Adding an id that is already present yields an equal set, so
                                    // a repeated select leaves the selection unchanged.
                                    selectedMembers.value + friend.id
                                } else {
                                    // Removing an id that is absent likewise leaves the set as it
                                    // was.
                                    selectedMembers.value - friend.id
                                }
                            }
                        )
                        // Draws dividers only between rows. With three friends, indices 0 and 1
                        // get a divider and index 2, the lastIndex, does not.
                        if (index < friends.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(
                                    horizontal = Dimensions.pagePaddingHorizontal
                                ),
                                thickness = Dimensions.borderThin,
                                color = MaterialTheme.colorScheme.outline
                            )
                        }
                    }
                }
            }

            // 底部创建按钮
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = Dimensions.elevationDefault
            ) {
                // If validation fails, onClick returns early, so isCreating is never set and no
                // request is sent. A blank description becomes null, and an empty selection
                // becomes a null memberIds rather than an empty list. For example, selecting {3,
                // 7} sends [3, 7]. On success, a toast appears only if the message is non-null,
                // then onGroupCreated receives the id as a string before onBack runs. On error,
                // isCreating is cleared so the user can retry.
                PPButton(
                    text = "创建群组",
                    onClick = {
                        if (!validateInput(groupName, nameError)) return@PPButton
                        isCreating.value = true
                        groupViewModel.createGroup(
                            name = groupName.value,
                            description = groupDescription.value.ifBlank { null },
                            memberIds = selectedMembers.value.toList().ifEmpty { null },
                            onSuccess = { group, message ->
                                isCreating.value = false
                                if (message != null) {
                                    // The toast text comes from the view model's message, not from
                                    // a local resource.
                                    PPToastManager.showSuccess(message)
                                }
                                onGroupCreated(group.id.toString())
                                onBack()
                            },
                            onError = { msg ->
                                isCreating.value = false
                                PPToastManager.showError(msg)
                            }
                        )
                    },
                    modifier = Modifier
                        .padding(Dimensions.pagePaddingHorizontal)
                        .padding(vertical = Dimensions.spaceM)
                        .navigationBarsPadding(),
                    type = PPButtonType.Primary,
                    enabled = !isCreating.value,
                    isLoading = isCreating.value,
                    true
                )
            }
        }
    }
}

/**
 * 可选择的好友条目
 */
@Composable
private fun SelectableFriendItem(
    friend: FriendEntity,
    configManager: ConfigManager,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The remark wins only when it is non-null and non-blank. A remark of "  " falls back to the
    // nickname, which then serves as both the avatar name and the label.
    val displayName = friend.remark?.takeIf { it.isNotBlank() } ?: friend.nickname

    // Clicking anywhere on the row toggles the selection by passing the negation of the current
    // state, so it works together with the Checkbox below.
    Surface(
        onClick = { onSelectedChange(!selected) },
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceM
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
        ) {
            // The Checkbox reports its new checked value straight to the same callback, so a tap
            // on the box and a tap on the row both lead to one state update.
            Checkbox(
                checked = selected,
                onCheckedChange = onSelectedChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.primary
                )
            )
            // The avatar is built from the display name and the friend's storage key, resolved
            // with the ConfigManager passed down from FriendViewModel.
            PPAvatar(
                name = displayName,
                size = Dimensions.avatarM,
                fileKey = friend.avatarStorageKey,
                configManager = configManager
            )
            Text(
                text = displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * 校验输入
 */
private fun validateInput(
    groupName: MutableState<String>,
    nameError: MutableState<String?>
): Boolean {
    // The branches are ordered so that a whitespace-only name gets the "please enter" message
    // rather than the length message. The check has a side effect: every call rewrites nameError,
    // clearing it on success.
    return when {
        // isBlank treats empty and whitespace-only names the same.
        groupName.value.isBlank() -> {
            nameError.value = "请输入群名称"
            false
        }
        // Length counts UTF-16 chars, including spaces. "A" fails with length 1, while a
        // two-character name such as "群聊" passes.
        groupName.value.length < 2 -> {
            nameError.value = "群名称至少2个字符"
            false
        }
        else -> {
            // Resets any earlier error so the field drops its error styling once the input is
            // valid.
            nameError.value = null
            true
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun CreateGroupScreenPreview() {
    // The preview body renders inside PPIMTheme.
    PPIMTheme {
    }
}
