package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.GroupSearchDto
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

@Composable
fun SearchPublicGroupScreen(onBack: () -> Unit = {}, viewModel: GroupViewModel = hiltViewModel()) {
    val toastRequestSent = stringResource(R.string.toast_request_sent)
    val context = LocalContext.current
    var searchQuery by remember { mutableStateOf("") }
    val searchResults by viewModel.publicGroupSearchResults.collectAsState()
    val isLoading by viewModel.searchPublicGroupLoading.collectAsState()

    // 申请加入对话框
    var showApplyDialog by remember { mutableStateOf(false) }
    // selectedGroup is not cleared when the dialog closes. The dialog is hidden through
    // showApplyDialog alone.
    var selectedGroup by remember { mutableStateOf<GroupSearchDto?>(null) }
    var applyMessage by remember { mutableStateOf("") }

    // 页面销毁时清空搜索状态
    DisposableEffect(Unit) {
        // This clears the search results and loading flag held by the ViewModel when the screen
        // leaves composition. Otherwise the next visit that gets the same ViewModel would open
        // with stale results.
        onDispose {
            viewModel.clearPublicGroupSearch()
        }
    }

    // 申请加入对话框
    if (showApplyDialog && selectedGroup != null) {
        // Only a success closes the dialog and clears the message. A failure shows the error and
        // keeps the dialog open with the typed text, so the user can retry. A blank message is
        // sent as null rather than as an empty string. A success callback with a null message
        // closes the dialog without showing a toast.
        AlertDialog(
            onDismissRequest = { showApplyDialog = false },
            title = { Text("申请加入群组") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
                    // The enclosing `if` checks selectedGroup for null on this same composition,
                    // so the `!!` cannot fail here.
                    val group = selectedGroup!!
                    Text("申请加入「${group.name}」")

                    OutlinedTextField(
                        value = applyMessage,
                        onValueChange = { applyMessage = it },
                        label = { Text("申请留言（可选）") },
                        placeholder = { Text("请输入申请理由") },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 3
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        selectedGroup?.let { group ->
                            viewModel.applyJoinGroup(
                                groupId = group.id,
                                message = applyMessage.ifBlank { null },
                                onSuccess = { msg ->
                                    showApplyDialog = false
                                    applyMessage = ""
                                    msg?.let { PPToastManager.showSuccess(it) }
                                },
                                onError = { error ->
                                    PPToastManager.showError(error)
                                }
                            )
                        }
                    }
                ) { Text("发送申请") }
            },
            dismissButton = {
                TextButton(onClick = { showApplyDialog = false }) { Text("取消") }
            }
        )
    }

    Scaffold(
        topBar = {
            PPTopBar(title = "搜索群组", showBack = true, onBack = onBack)
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 搜索栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
            ) {
                PPSearchBar(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    placeholder = "输入群号或群名称搜索",
                    modifier = Modifier.weight(1f)
                )
                // The button is disabled while a search is loading, so a second search cannot
                // start until the first one finishes. The blank check in onClick repeats the
                // `enabled` rule.
                Button(
                    onClick = {
                        if (searchQuery.isNotBlank()) {
                            // The query is passed as typed, with no trimming.
                            viewModel.searchPublicGroups(searchQuery)
                        }
                    },
                    enabled = searchQuery.isNotBlank() && !isLoading
                ) {
                    Text(if (isLoading) "搜索中" else "搜索")
                }
            }

            // 搜索结果
            when {
                // While loading, the spinner replaces any previous results instead of overlaying
                // them.
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // Branch order matters. Loading wins over everything, and this branch must come
                // before the plain empty case. An empty list shows "no results" whenever the query
                // field has text, and the initial prompt only when the field is blank.
                searchResults.isEmpty() && searchQuery.isNotBlank() -> {
                    PPEmptyState(
                        icon = "🔍",
                        title = "无搜索结果",
                        subtitle = "换个关键词试试"
                    )
                }
                searchResults.isEmpty() -> {
                    PPEmptyState(
                        icon = "👥",
                        title = "搜索公开群组",
                        subtitle = "输入群号或群名称搜索公开群组"
                    )
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by group id, so the ids in the results must be unique
                        // because LazyColumn rejects duplicate keys. Each row's tap replaces
                        // selectedGroup and resets applyMessage before opening the dialog, so text
                        // typed for one group never carries over to another.
                        items(searchResults, key = { it.id }) { group ->
                            PublicGroupItem(
                                group = group,
                                configManager = viewModel.configManager,
                                onApply = {
                                    selectedGroup = group
                                    applyMessage = ""
                                    showApplyDialog = true
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun PublicGroupItem(
    group: GroupSearchDto,
    configManager: ConfigManager,
    onApply: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
        ) {
            PPAvatar(
                name = group.name,
                size = Dimensions.avatarL,
                fileKey = group.avatar_storage_key,
                configManager = configManager
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
            ) {
                // A single line with an ellipsis keeps long names from pushing the apply button
                // off the row.
                Text(
                    text = group.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                // The description line is omitted entirely when it is null or blank, so rows
                // without one are shorter.
                if (!group.description.isNullOrBlank()) {
                    Text(
                        text = group.description!!,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The group number is shown only when present, while the member count is
                    // always shown.
                    if (!group.group_number.isNullOrBlank()) {
                        Text(
                            text = "群号: ${group.group_number}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Text(
                        text = "${group.member_count}人",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Button(
                onClick = onApply,
                contentPadding = PaddingValues(horizontal = Dimensions.spaceM)
            ) {
                Text("申请")
            }
        }
    }
    // The start inset equals the row's horizontal padding plus the avatar width plus the row
    // spacing. This makes the divider begin where the text column starts, not at the screen edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = Dimensions.pagePaddingHorizontal + Dimensions.avatarL + Dimensions.spaceM)
    )
}
