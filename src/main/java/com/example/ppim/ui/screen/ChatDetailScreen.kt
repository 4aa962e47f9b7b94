/*
 * Renders the details page for one conversation: a header with avatar and display name, an entry
 * to search its history, mute and pin switches, and clear, delete and report actions at the
 * bottom. Conversation, mute, pin and loading state are read from ChatDetailViewModel as Compose
 * state, and every change is sent back to the view model rather than held here. Navigation that
 * the view model requests arrives through its event flow, separate from the buttons. Remembered
 * local flags decide which confirmation dialog or report dialog is on screen, and
 * reportTargetForConversation builds the report dialog's input from the conversation type and
 * entity.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.collectAsState
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.ReportDialogHost
import com.example.ppim.ui.components.PPSystemNotificationAvatar
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ChatDetailViewModel
import kotlinx.coroutines.flow.collectLatest

/**
 * convId arrives as a string; it is parsed only to check that it is valid and is passed unchanged
 * to the search callback. convType is compared against 0, 1 and 2 further down.
 */
@Composable
fun ChatDetailScreen(
    convId: String,
    convType: Int,
    onBack: () -> Unit,
    onNavigateToConversationList: () -> Unit,
    onNavigateToSearch: (chatId: String, type: Int) -> Unit,
    viewModel: ChatDetailViewModel = hiltViewModel()
) {
    // A non-numeric id such as "abc" gives null here, and the screen leaves instead of rendering.
    val conversationId = convId.toIntOrNull()
    if (conversationId == null) {
        // onBack runs inside LaunchedEffect so that navigation happens as a side effect after
        // composition, not during it. The early return means none of the view model state below is
        // collected for an invalid id.
        LaunchedEffect(Unit) { onBack() }
        return
    }

    // Observe the conversation state from the view model
    val conv by viewModel.conversation.collectAsState()
    // Each collectAsState call recomposes the screen whenever the matching view model flow emits a
    // new value.
    val isMuted by viewModel.isMuted.collectAsState()
    val isPinned by viewModel.isPinned.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // These flags are remembered so they survive recomposition; false or null means the related
    // dialog is not shown.
    var showClearConfirm by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var activeReportTarget by remember { mutableStateOf<ReportTarget?>(null) }

    // Keyed on Unit, so a single collector runs for as long as the screen is composed.
    // collectLatest cancels the handler still running for an earlier event when a newer event
    // arrives.
    LaunchedEffect(Unit) {
        viewModel.event.collectLatest { event ->
            when (event) {
                is ChatDetailViewModel.Event.NavigateBack -> onBack()
                is ChatDetailViewModel.Event.NavigateToConversationList ->
                    onNavigateToConversationList()
            }
        }
    }

    // The remark takes precedence over the conversation name
    val remark = conv?.remark ?: conv?.name ?: ""
    // Null until the conversation has loaded. Likewise, remark falls back from remark to name to
    // an empty string, so the header shows a blank name until data arrives.
    val avatarKey = conv?.avatarStorageKey

    // Resolve report target
    val reportTarget = reportTargetForConversation(convType, conv)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "Chat Details") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // --- Conversation header ---
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Dimensions.spaceXL),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Type 2 conversations get the fixed system-notification avatar, which takes no
                // name or file key. All other types draw PPAvatar from the resolved display name
                // and storage key.
                if (convType == 2) {
                    PPSystemNotificationAvatar(size = Dimensions.avatarXXL)
                } else {
                    PPAvatar(
                        name = remark,
                        fileKey = avatarKey,
                        size = Dimensions.avatarXXL,
                        configManager = viewModel.configManager,
                    )
                }
                // The name below is limited to one line and ellipsized, so a long remark cannot
                // push the header taller.
                Spacer(Modifier.height(Dimensions.spaceS))
                Text(
                    text = remark,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            HorizontalDivider(thickness = Dimensions.borderThin)

            // --- Find chat history ---
            ListItem(
                headlineContent = { Text("Find chat history") },
                leadingContent = {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = null
                    )
                },
                trailingContent = {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null
                    )
                },
                modifier = Modifier.clickable { onNavigateToSearch(convId, convType) }
            )

            // The two switches below show view model state, not local state. onCheckedChange
            // ignores the new value and calls toggleMute or togglePin, so a switch only moves once
            // isMuted or isPinned updates. Both switches are disabled while isLoading is true.
            HorizontalDivider(thickness = Dimensions.borderThin)

            // --- Do Not Disturb ---
            ListItem(
                headlineContent = { Text("Do Not Disturb") },
                trailingContent = {
                    Switch(
                        checked = isMuted,
                        onCheckedChange = { viewModel.toggleMute() },
                        enabled = !isLoading
                    )
                }
            )

            HorizontalDivider(thickness = Dimensions.borderThin)

            // --- Pin ---
            ListItem(
                headlineContent = { Text("Pin on Top") },
                trailingContent = {
                    Switch(
                        checked = isPinned,
                        onCheckedChange = { viewModel.togglePin() },
                        enabled = !isLoading
                    )
                }
            )

            // The weighted Spacer that follows takes up all remaining height in the outer Column,
            // which pushes the action buttons to the bottom of the screen.
            HorizontalDivider(thickness = Dimensions.borderThin)

            // --- Safety actions & danger zone ---
            Spacer(Modifier.weight(1f))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimensions.pagePaddingHorizontal)
                    .padding(bottom = Dimensions.spaceXL),
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
                horizontalAlignment = Alignment.Start
            ) {
                // The error color is read once and used both for the text and, through copy on the
                // default border, as a solid border brush, so both buttons are drawn in the error
                // color.
                val errorColor = MaterialTheme.colorScheme.error
                // This only opens the confirmation dialog. The clear itself happens in that
                // dialog's confirm handler.
                OutlinedButton(
                    onClick = { showClearConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = errorColor),
                    border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                        brush = SolidColor(errorColor),
                    ),
                ) {
                    Text("Clear Chat History")
                }
                // Delete works the same way: the button sets a flag, and the dialog further down
                // performs the action.
                OutlinedButton(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = errorColor),
                    border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                        brush = SolidColor(errorColor),
                    ),
                ) {
                    Text("Delete Conversation")
                }
                // Reporting is only offered for single and group chats
                val canUseReportAction = convType == 0 || convType == 1
                // The button appears for types 0 and 1 but stays disabled while reportTarget is
                // null, for example before the conversation loads or when it has no peer or group
                // id. Clicking copies the current target into activeReportTarget, which opens the
                // report dialog.
                if (canUseReportAction) {
                    TextButton(
                        onClick = { activeReportTarget = reportTarget },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = reportTarget != null && !isLoading,
                        colors = ButtonDefaults.textButtonColors(contentColor = errorColor)
                    ) {
                        Text("Report")
                    }
                }
            }
        }
    }

    // --- Confirm dialog: Clear chat history ---
    if (showClearConfirm) {
        // Confirm clears the flag before calling clearMessages, so the dialog closes whatever the
        // call's outcome. Dismissing or Cancel only clears the flag.
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("Clear Chat History") },
            text = { Text("Are you sure you want to clear all messages in this conversation? This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm = false
                    viewModel.clearMessages()
                }) { Text("Clear") }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) { Text("Cancel") }
            }
        )
    }

    // --- Confirm dialog: Delete conversation ---
    if (showDeleteDialog) {
        // Confirm hides the dialog first and then asks the view model to delete. Any navigation
        // that follows comes through the event collector above.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Delete Conversation") },
            text = { Text("Are you sure you want to delete this conversation? The conversation and all its messages will be permanently deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deleteConversation()
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancel") }
            }
        )
    }

    // The host is always composed and receives activeReportTarget. It gets null whenever no report
    // is in progress, and onDismiss resets the target to null.
    ReportDialogHost(target = activeReportTarget, onDismiss = { activeReportTarget = null })
}

/**
 * Maps a conversation to its report target: type 0 reports the peer as USER, type 1 reports the
 * group as GROUP, and every other type gives null. For example, convType 1 with groupId 42 calls
 * createOrNull(GROUP, "42"). The result is null when the conversation or the id is missing, or
 * when createOrNull returns null.
 */
fun reportTargetForConversation(
    convType: Int,
    conversation: ConversationEntity?,
): ReportTarget? = when (convType) {
    // The id is passed as a string through toString, and the let block runs only when both the
    // conversation and its peerId are non-null.
    0 -> conversation?.peerId?.let { ReportTarget.createOrNull(ReportTarget.USER, it.toString()) }
    1 -> conversation?.groupId?.let { ReportTarget.createOrNull(ReportTarget.GROUP, it.toString()) }
    else -> null
}
