/*
 * Renders the body of a chat screen and handles its actions. From top to bottom it shows a query
 * status row, a pinned-message bar, a reversed message list with a load-more footer, a
 * scroll-to-bottom button and a mention picker, a reply preview, and the input bar. After that
 * come the message action menu, a delete confirmation, a media pager and the report dialog. Nearly
 * all state is owned by the caller and passed in as State, MutableState or snapshot lists, so the
 * caller, this class and each ChatMessageItem read and write the same values. Private handlers
 * connect the input bar and menu callbacks to ChatViewModel, AudioRecorder, the crop helper and
 * the file picker, and they clear the pending lists before passing copies on for sending.
 */
package com.example.ppim.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.example.ppim.R
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.local.entity.PinnedMessageEntity
import com.example.ppim.ui.components.PPMediaItem
import com.example.ppim.ui.components.PPMediaPager
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionRequester
import com.example.ppim.ui.components.ReplyPreviewBar
import com.example.ppim.ui.components.ReportDialogHost
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.ui.viewmodel.MessageQueryState
import com.example.ppim.util.AudioRecorder
import com.example.ppim.util.ImageCropHelper
import com.example.ppim.util.MentionHelper
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.Pair

/**
 * Every constructor field is a reference the caller owns, and writes made here (inputText, the
 * pending lists, the menu flags) are seen by the caller's composition. The instance is called like
 * a composable function with the Scaffold-style padding through invoke. The only state it creates
 * itself is the delete-dialog and chat-bounds state that invoke remembers.
 */
internal class ChatScreenContent(
    private val convType: Int,
    private val viewModel: ChatViewModel,
    private val convIdInt: Int,
    private val strMessageRecalled: String,
    private val gson: com.google.gson.Gson,
    private val context: android.content.Context,
    private val strCopied: String,
    private val onNavigateToForward: (List<String>) -> Unit,
    private val strMessagePinned: String,
    private val strUnpinned: String,
    private val onNavigateToMessageDetail: (String) -> Unit,
    private val messages: State<List<MessageEntity>>,
    private val scope: CoroutineScope,
    private val strSearchingMessage: String,
    private val pendingMentions: SnapshotStateList<Pair<Int, String>>,
    private val pendingImageUris: SnapshotStateList<Uri>,
    private val pendingVideoFiles: SnapshotStateList<File>,
    private val pendingFiles: SnapshotStateList<PendingFile>,
    private val pendingVideoCovers: SnapshotStateList<Bitmap?>,
    private val permissionRequester: PermissionRequester,
    private val audioRecorder: AudioRecorder,
    private val strRecordingStartFailed: String,
    private val strRecordingTooShort: String,
    private val cropHelper: ImageCropHelper,
    private val cropLauncher: ManagedActivityResultLauncher<android.content.Intent, ActivityResult>,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val messageQueryState: State<MessageQueryState>,
    private val pinnedMessages: State<List<PinnedMessageEntity>>,
    private val visibleMessageIds: State<Set<String>?>,
    private val listState: LazyListState,
    private val isSearchingPinnedMessage: MutableState<Boolean>,
    private val searchingPinnedMessageId: MutableState<String?>,
    private val convId: String,
    private val displayTitle: String,
    private val allowShowReadStatus: State<Boolean>,
    private val isChatPageResumed: MutableState<Boolean>,
    private val onNavigateToUserProfile: (com.example.ppim.domain.profile.ProfileNavigationRequest) -> Unit,
    private val conversation: State<ConversationEntity?>,
    private val groupEntity: State<GroupEntity?>,
    private val onStartCall: (Int, Long, String, String) -> Unit,
    private val avatarKey: String,
    private val strResending: String,
    private val isLoading: State<Boolean>,
    private val hasMore: State<Boolean>,
    private val activeHighlightKeyword: MutableState<String?>,
    private val mediaPagerItems: MutableState<List<PPMediaItem>>,
    private val selectedMessage: MutableState<MessageEntity?>,
    private val menuMessageBounds: MutableState<androidx.compose.ui.unit.IntRect?>,
    private val showMessageMenu: MutableState<Boolean>,
    private val mediaPagerStartIndex: MutableIntState,
    private val showMentionPicker: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val replyingTo: State<MessageEntity?>,
    private val showEmojiPanel: MutableState<Boolean>,
    private val isVoiceMode: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val recordingDuration: MutableIntState,
    private val isCancelZone: MutableState<Boolean>,
    private val showAttachmentSheet: MutableState<Boolean>,
    private val cropTargetIndex: MutableIntState,
    private val mentionPickerOpenText: MutableState<String>,
    private val reportTarget: MutableState<ReportTarget?>,
    private val strMessageDeleted: String,
) {
    // The children of the Column stack top to bottom in the order they are written. The action
    // menu, delete dialog, media pager and report host are emitted after the Column as its
    // siblings, not inside its vertical layout.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = androidx.compose.ui.Modifier.Companion
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top
        ) {
            // Always composed first. It gets the current query state, and retry goes straight to
            // the view model.
            MessageQueryStatus(
                queryState = messageQueryState.value,
                onRetry = viewModel::retryMessageQuery
            )

            // The whole pinned section is skipped when nothing is pinned. A null visible-ID set is
            // passed on as an empty set.
            if (pinnedMessages.value.isNotEmpty()) {
                PinnedMessagesBar(
                    pinnedMessages = pinnedMessages.value,
                    visibleMessageIds = visibleMessageIds.value ?: emptySet(),
                    configManager = viewModel.configManager,
                    onPinnedMessageClick = { pinnedMsg: PinnedMessageEntity -> onPinnedMessageClick(pinnedMsg) },
                    onUnpin = { pinnedMsg: PinnedMessageEntity -> onPinnedMessageUnpin(pinnedMsg) }
                )
                // The progress bar appears only while a pinned-message search started by
                // onPinnedMessageClick is running and the query state is READY. In any other query
                // state it stays hidden even if the search flag is set.
                if (isSearchingPinnedMessage.value && messageQueryState.value == MessageQueryState.READY) {
                    LinearProgressIndicator(
                        modifier = androidx.compose.ui.Modifier.Companion.fillMaxWidth(),
                        color = androidx.compose.material3.MaterialTheme.colorScheme.primary
                    )
                }
            }

            // This holds the chat area's window bounds and is updated on every layout pass. Each
            // ChatMessageItem receives it as chatAreaBoundsInRootState.
            val chatAreaBoundsInRootState = remember { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
            // weight(1f) gives the list all the height left after the status, pinned, reply and
            // input bars. Showing the reply bar therefore shrinks the list rather than pushing the
            // input bar down.
            Box(
                modifier = androidx.compose.ui.Modifier.Companion
                    .weight(1f)
                    .onGloballyPositioned { coordinates -> chatAreaBoundsInRootState.value = coordinates.boundsInWindow() },
                contentAlignment = androidx.compose.ui.Alignment.Companion.TopStart
            ) {
                // The list is read once, so the items and the messages list handed to every
                // ChatMessageItem are the same snapshot within one composition.
                val messagesList: List<MessageEntity> = messages.value
                // With reverseLayout, index 0 sits at the bottom, so the list is drawn
                // newest-first from the bottom up. Item 0 is the newest message, and the footer
                // added last appears at the top, at the oldest end.
                LazyColumn(
                    modifier = androidx.compose.ui.Modifier.Companion.fillMaxSize(),
                    state = listState,
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        vertical = Dimensions.spaceS
                    ),
                    reverseLayout = true
                ) {
                    // Items are keyed by originId, not id, so a row keeps its identity and scroll
                    // position when messages are inserted. Two messages with the same originId
                    // would make LazyColumn throw on the duplicate key.
                    itemsIndexed(
                        items = messagesList,
                        key = { _, msg: MessageEntity -> msg.originId }
                    ) { index, msg ->
                        ChatMessageItem(
                            messages = messagesList,
                            position = index,
                            message = msg,
                            convType = convType,
                            conversationId = convId,
                            displayTitle = displayTitle,
                            currentAvatarKey = avatarKey,
                            viewModel = viewModel,
                            scope = scope,
                            context = context,
                            permissionRequester = permissionRequester,
                            onNavigateToUserProfile = onNavigateToUserProfile,
                            conversation = conversation,
                            groupEntity = groupEntity,
                            onStartCall = onStartCall,
                            strResending = strResending,
                            gson = gson,
                            activeHighlightKeyword = activeHighlightKeyword,
                            allowShowRead = allowShowReadStatus,
                            isChatPageResumed = isChatPageResumed,
                            visibleMessageIds = visibleMessageIds,
                            mediaPagerItems = mediaPagerItems,
                            chatAreaBoundsInRootState = chatAreaBoundsInRootState,
                            selectedMessage = selectedMessage,
                            menuMessageBounds = menuMessageBounds,
                            showMessageMenu = showMessageMenu,
                            mediaPagerStartIndex = mediaPagerStartIndex,
                            listState = listState,
                            scrollToSegmentMessageId = searchingPinnedMessageId,
                            isSearchingSegmentMessage = isSearchingPinnedMessage
                        )
                    }

                    // A fixed key keeps the loading row distinct from message keys. Not in an empty list: the list
                    // would keep it, its first item, in view when the messages come, and open a full chat at its oldest.
                    if (messagesList.isNotEmpty()) item(key = "loading_indicator") {
                        // The footer gets the State objects rather than their values, so it reads
                        // isLoading, hasMore and messages itself.
                        ChatLoadMoreFooter(isLoading = isLoading, hasMore = hasMore, messages = messages)
                    }
                }

                // derivedStateOf recomposes only when the boolean flips, not on every scroll
                // frame. For example, firstVisibleItemIndex 5 hides the button and 6 shows it.
                val showScrollButton = remember {
                    derivedStateOf { listState.firstVisibleItemIndex > 5 }
                }
                if (showScrollButton.value) {
                    // Item 0 is the newest message at the bottom, so this scrolls back down to the
                    // latest messages with animation.
                    SmallFloatingActionButton(
                        onClick = { scope.launch { listState.animateScrollToItem(0) } },
                        modifier = androidx.compose.ui.Modifier.Companion
                            .align(androidx.compose.ui.Alignment.Companion.BottomEnd)
                            .padding(Dimensions.spaceM),
                        containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                        contentColor = androidx.compose.material3.MaterialTheme.colorScheme.primary
                    ) {
                        Icon(
                            imageVector = androidx.compose.material.icons.Icons.Default.KeyboardArrowDown,
                            contentDescription = androidx.compose.ui.res.stringResource(id = R.string.action_scroll_to_bottom)
                        )
                    }
                }

                // The mention picker is only possible in group conversations (convType 1) and is
                // drawn over the bottom of the list area.
                if (showMentionPicker.value && convType == 1) {
                    val gid = conversation.value?.groupId
                    if (gid != null) {
                        // Member pages are loaded through the view model with a cursor.
                        // memberCount falls back to 0 while the group entity is still null.
                        MentionPickerPanel(
                            groupId = gid,
                            allMemberAvatar = conversation.value?.avatarStorageKey,
                            memberCount = groupEntity.value?.memberCount ?: 0,
                            onSelect = { member: com.example.ppim.data.remote.dto.MentionMember -> onMentionSelected(member) },
                            loadMembers = { groupId, cursor -> viewModel.getMentionMembers(groupId, cursor) },
                            modifier = androidx.compose.ui.Modifier.Companion.align(androidx.compose.ui.Alignment.Companion.BottomCenter)
                        )
                    } else {
                        // If there is no group ID, the effect runs once when this branch enters
                        // composition and clears the flag, so the picker does not stay requested
                        // with nothing to show.
                        androidx.compose.runtime.LaunchedEffect(Unit) { showMentionPicker.value = false }
                    }
                }
            }

            // The reply bar appears only while the view model reports a message being replied to.
            // The name falls back from card name to nickname to an empty string.
            val replying = replyingTo.value
            if (replying != null) {
                val replyName = replying.senderCardName ?: replying.senderNickname ?: ""
                // The preview is recomputed only when the replied message's id, content or type
                // changes, not on every recomposition.
                val replyPreview = remember(replying.id, replying.content, replying.type) {
                    val content = com.example.ppim.util.MessageContentHelper.parseContent(replying.content)
                    com.example.ppim.util.MessageContentHelper.replyPreviewText(replying.type, content, replying.content)
                }
                ReplyPreviewBar(
                    senderName = replyName,
                    previewText = replyPreview,
                    onCancelReply = { viewModel.cancelReply() }
                )
            }

            // Sending is enabled by non-blank text or any pending image, video or file. For
            // example, "   " with nothing attached gives false. Video covers are not counted.
            val canSend = inputText.value.isNotBlank() ||
                pendingImageUris.isNotEmpty() ||
                pendingVideoFiles.isNotEmpty() ||
                pendingFiles.isNotEmpty()

            // The snapshot lists are passed as toList() copies read during composition, so the bar
            // recomposes when they change but cannot change them. Opening the attachment sheet or
            // switching voice mode first closes the emoji panel. Image removal only checks the
            // index and deletes no file. Opening the mention picker also saves the text as it
            // stood at that moment in mentionPickerOpenText.
            ChatInputBar(
                inputText = inputText.value,
                onInputTextChange = { inputText.value = it },
                onSend = { sendCurrentInput() },
                canSend = canSend,
                onShowAttachmentSheet = { showEmojiPanel.value = false; showAttachmentSheet.value = true },
                onToggleEmojiPanel = { showEmojiPanel.value = it },
                onHideEmojiPanel = { showEmojiPanel.value = false },
                showEmojiPanel = showEmojiPanel.value,
                isVoiceMode = isVoiceMode.value,
                isRecording = isRecording.value,
                recordingDuration = recordingDuration.intValue,
                isCancelZone = isCancelZone.value,
                onToggleVoiceMode = { showEmojiPanel.value = false; toggleVoiceMode() },
                onStartVoiceRecording = { startVoiceRecording() },
                onStopVoiceRecording = { stopVoiceRecording() },
                onCancelVoiceRecording = { cancelVoiceRecording() },
                onUpdateCancelZone = { isCancelZone.value = it },
                onInsertEmoji = { emoji: String -> inputText.value = inputText.value + emoji },
                pendingImageUris = pendingImageUris.toList(),
                onRemoveImage = { index: Int -> if (index >= 0 && index < pendingImageUris.size) pendingImageUris.removeAt(index); Unit },
                onCropImage = { index: Int -> onCropImage(index) },
                onAddImageClick = { onAttachFileClick() },
                pendingVideoCovers = pendingVideoCovers.toList(),
                onRemoveVideo = { index: Int -> onRemoveVideo(index) },
                pendingFiles = pendingFiles.toList(),
                onRemoveFile = { index: Int -> onRemoveFile(index) },
                onShowMentionPicker = {
                    showMentionPicker.value = true
                    mentionPickerOpenText.value = inputText.value
                },
                isGroupChat = convType == 1,
                pendingMentions = pendingMentions.toList()
            )
        }
        // The delete dialog's state is local to this composition. The menu's onDelete fills it in,
        // and the dialog below consumes it.
        val showDeleteDialog = remember { mutableStateOf(false) }
        val deleteMessageId = remember { mutableStateOf<String?>(null) }
        // The menu needs both the flag and a selected message, so msg can be taken with !! here.
        if (showMessageMenu.value && selectedMessage.value != null) {
            val msg = selectedMessage.value!!
            // isPinned is computed once per composition and captured by onPin below, so the toggle
            // direction is fixed when the menu is drawn.
            val isPinned = pinnedMessages.value.any { it.messageId == selectedMessage.value?.id }
            // With no group entity, as in a direct chat, the role defaults to 0.
            val myRole = groupEntity.value?.myRole ?: 0

            // Each action reads selectedMessage at click time through let. Once an action clears
            // it, a second tap does nothing. Every action hides the menu. Details and report also
            // clear the stored bounds, while dismiss clears all three values.
            MessageActionMenu(
                message = msg,
                isPinned = isPinned,
                convType = convType,
                chatRole = myRole,
                rect = menuMessageBounds.value,
                onDismiss = {
                    showMessageMenu.value = false
                    selectedMessage.value = null
                    menuMessageBounds.value = null
                },
                onRecall = {
                    selectedMessage.value?.let {
                        // Recall is fire-and-forget. The menu closes right after the call, and the
                        // result only shows up later as a toast.
                        viewModel.recallMessage(
                            messageId = it.id,
                            convId = convIdInt,
                            onSuccess = { PPToastManager.showSuccess(strMessageRecalled) },
                            onError = { err -> PPToastManager.showError(err) }
                        )
                        showMessageMenu.value = false
                        selectedMessage.value = null
                    }
                },
                onCopy = {
                    selectedMessage.value?.let {
                        // For JSON content this copies the extracted caption or text, not the raw
                        // JSON. See copyableText.
                        val text = copyableText(it)
                        // The clip is written through the system clipboard service with a fixed
                        // label.
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("消息内容", text))
                        PPToastManager.showSuccess(strCopied)
                        showMessageMenu.value = false
                        selectedMessage.value = null
                    }
                },
                onForward = {
                    selectedMessage.value?.let {
                        // Forwarding a single message passes a one-element ID list.
                        onNavigateToForward(listOf(it.id))
                        showMessageMenu.value = false
                        selectedMessage.value = null
                    }
                },
                onReply = {
                    selectedMessage.value?.let {
                        viewModel.startReply(it)
                        showMessageMenu.value = false
                        selectedMessage.value = null
                    }
                },
                onDelete = {
                    selectedMessage.value?.let {
                        // Deletion waits for confirmation. The ID is stashed before
                        // selectedMessage is cleared, because the dialog outlives the menu.
                        deleteMessageId.value = it.id
                        showDeleteDialog.value = true
                        showMessageMenu.value = false
                        selectedMessage.value = null
                    }
                },
                onPin = {
                    selectedMessage.value?.let {
                        // wantPin is the inverse of the captured isPinned, so a pinned message is
                        // unpinned. The same value picks which toast to show on success.
                        val wantPin = !isPinned
                        viewModel.pinMessage(
                            messageId = it.id,
                            pinned = wantPin,
                            onSuccess = { PPToastManager.showSuccess(if (wantPin) strMessagePinned else strUnpinned) },
                            onError = { err -> PPToastManager.showError(err) }
                        )
                        showMessageMenu.value = false
                        selectedMessage.value = null
                    }
                },
                onDetails = {
                    selectedMessage.value?.let {
                        // The menu state is cleared before navigating, while `it` still holds the
                        // message whose ID is passed.
                        showMessageMenu.value = false
                        selectedMessage.value = null
                        menuMessageBounds.value = null
                        onNavigateToMessageDetail(it.id)
                    }
                },
                onReport = {
                    selectedMessage.value?.let {
                        // This stores whatever createOrNull returns, possibly null, and
                        // ReportDialogHost below receives that target.
                        reportTarget.value = ReportTarget.createOrNull(ReportTarget.MESSAGE, it.id)
                        showMessageMenu.value = false
                        selectedMessage.value = null
                        menuMessageBounds.value = null
                    }
                },
                onFavorite = {
                    selectedMessage.value?.let {
                        // The menu closes before the request is sent. The success callback's added
                        // flag chooses between the two confirmation toasts.
                        showMessageMenu.value = false
                        selectedMessage.value = null
                        viewModel.addFavorite(
                            messageId = it.id,
                            createdAt = it.timestamp,
                            convType = convType,
                            onSuccess = { added ->
                                if (added) PPToastManager.showSuccess("已收藏")
                                else PPToastManager.showSuccess("已收藏过")
                            },
                            onError = { err -> PPToastManager.showError(err) }
                        )
                    }
                }
            )
        }
        // The dialog needs both the flag and an ID. Confirm, cancel and outside dismissal all
        // reset both values.
        if (showDeleteDialog.value && deleteMessageId.value != null) {
            AlertDialog(
                onDismissRequest = { showDeleteDialog.value = false; deleteMessageId.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.deleteMessage(
                            messageId = deleteMessageId.value!!,
                            onSuccess = { PPToastManager.showSuccess(strMessageDeleted) }
                        )
                        showDeleteDialog.value = false; deleteMessageId.value = null
                    }) { Text(androidx.compose.ui.res.stringResource(id = R.string.chat_delete_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteDialog.value = false; deleteMessageId.value = null }) {
                        Text(androidx.compose.ui.res.stringResource(id = R.string.cancel))
                    }
                },
                title = { Text(androidx.compose.ui.res.stringResource(id = R.string.action_delete)) },
                text = { Text(androidx.compose.ui.res.stringResource(id = R.string.chat_delete_confirm)) }
            )
        }
        // The pager opens whenever mediaPagerItems is non-empty, and ChatMessageItem fills that
        // list. Dismissing empties the list and resets the start page to 0, so the next open
        // begins clean.
        if (mediaPagerItems.value.isNotEmpty()) {
            PPMediaPager(
                items = mediaPagerItems.value,
                initialPage = mediaPagerStartIndex.intValue,
                configManager = viewModel.configManager,
                onDismiss = {
                    mediaPagerItems.value = emptyList()
                    mediaPagerStartIndex.intValue = 0
                }
            )
        }
        // The host is always composed and gets the current target, which may be null.
        ReportDialogHost(
            target = reportTarget.value,
            onDismiss = { reportTarget.value = null }
        )
    }
    // Pins are matched by message id against the loaded list. If the message is loaded, the list
    // jumps to it without animation. If not, the search flags are set, and ChatMessageItem
    // receives them as scrollToSegmentMessageId and isSearchingSegmentMessage. While a search is
    // running, further clicks are ignored, even on a different pin.
    private fun onPinnedMessageClick(pinnedMsg: PinnedMessageEntity) {
        val index = messages.value.indexOfFirst { it.id == pinnedMsg.messageId }
        if (index >= 0) {
            scope.launch {
                listState.scrollToItem(index)
            }
        } else {
            if (!isSearchingPinnedMessage.value) {
                isSearchingPinnedMessage.value = true
                searchingPinnedMessageId.value = pinnedMsg.messageId
                PPToastManager.showInfo(strSearchingMessage)
            }
        }
    }
    // Unpins straight from the pinned bar without going through the action menu, and reports the
    // result as a toast.
    private fun onPinnedMessageUnpin(pinnedMsg: PinnedMessageEntity) {
        viewModel.pinMessage(
            messageId = pinnedMsg.messageId,
            pinned = false,
            onSuccess = {
                PPToastManager.showSuccess(strUnpinned)
            },
            onError = { err ->
                PPToastManager.showError(err)
            }
        )
    }
    // The picker closes, then the last '@' is made to follow whitespace. For example, "hi@"
    // becomes "hi @" and then "hi @Ann ". When '@' is at index 0 or missing, nothing is inserted.
    // The name is always appended at the end of the text, and the (id, name) pair is recorded for
    // sendCurrentInput to encode.
    private fun onMentionSelected(member: com.example.ppim.data.remote.dto.MentionMember) {
        showMentionPicker.value = false
        val currentText = inputText.value
        val lastAt = currentText.lastIndexOf('@')
        if (lastAt > 0 && !currentText[lastAt - 1].isWhitespace()) {
            val textBefore = currentText.substring(0, lastAt)
            val atPart = currentText.substring(lastAt)
            inputText.value = "$textBefore $atPart"
        }
        inputText.value = inputText.value + member.display_name + " "
        pendingMentions.add(Pair(member.user_id, member.display_name))
    }
    // Only one branch runs per send, in priority order: files, then images and videos, then plain
    // text. While files are pending, pending images and videos stay queued. In the attachment
    // branches, trimmed text goes along as the caption, or null if it is blank, and mentions are
    // neither encoded nor cleared.
    private fun sendCurrentInput() {
        if (pendingFiles.isNotEmpty()) {
            val files = pendingFiles.toList()
            val text = inputText.value.trim().let { if (it.isNotBlank()) it else null }
            // The lists and the input are reset before the view model call, and copies are passed.
            // The bar clears at once, and the send works from the snapshot.
            pendingFiles.clear()
            inputText.value = ""
            showEmojiPanel.value = false
            viewModel.sendFilesMessage(
                convId = convIdInt,
                convType = convType,
                files = files.map { it.file },
                displayNames = files.map { it.displayName },
                text = text,
                onSuccess = {},
                onError = { error -> PPToastManager.showError(error) }
            )
        } else if (pendingImageUris.isNotEmpty() || pendingVideoFiles.isNotEmpty()) {
            // Images and videos are sent together in one media call.
            val images = pendingImageUris.toList()
            val videos = pendingVideoFiles.toList()
            val text = inputText.value.trim().let { if (it.isNotBlank()) it else null }
            pendingImageUris.clear()
            pendingVideoFiles.clear()
            // Covers are cleared together with the videos because the two lists are index-paired.
            pendingVideoCovers.clear()
            inputText.value = ""
            showEmojiPanel.value = false
            viewModel.sendMediaMessage(
                convId = convIdInt,
                convType = convType,
                imageUris = images,
                videoFiles = videos,
                text = text,
                onSuccess = {},
                onError = { error -> PPToastManager.showError(error) }
            )
        } else if (inputText.value.isNotBlank()) {
            // In this branch only the text is trimmed and sent. Mention markers are added before
            // sending.
            var finalText = inputText.value.trim()
            // Turn each "@name" into "@name[id]" ("all" for id -1) so the server can resolve mentions
            for ((targetId, displayName) in pendingMentions) {
                // An ID of -1 marks a mention of everyone and is written as "all".
                val targetStr = if (targetId == -1) "all" else "$targetId"
                val atSpace = "@$displayName "
                // Only the first "@name " is tagged. For example, "@Ann hi" with (7, "Ann")
                // becomes "@Ann[7] hi". A duplicate pair then tags the next untagged occurrence,
                // because "@Ann[7] " no longer matches.
                val idx = finalText.indexOf(atSpace)
                if (idx >= 0) {
                    finalText = finalText.substring(0, idx) + "@$displayName[$targetStr] " + finalText.substring(idx + atSpace.length)
                } else if (finalText.endsWith("@$displayName")) {
                    finalText = finalText.substring(0, finalText.length - "@$displayName".length) + "@$displayName[$targetStr]"
                }
            }
            // The message is sent before the input and the mentions are cleared. Clearing the
            // mentions means stale pairs cannot tag the next message.
            viewModel.sendMessage(convIdInt, convType, finalText)
            inputText.value = ""
            pendingMentions.clear()
            showEmojiPanel.value = false
        }
    }
    // Entering voice mode happens only inside the permission callback. Leaving it takes effect
    // immediately.
    private fun toggleVoiceMode() {
        if (!isVoiceMode.value) {
            permissionRequester.request(com.example.ppim.ui.components.PermissionScene.VOICE_MESSAGE) {
                isVoiceMode.value = true
            }
        } else {
            isVoiceMode.value = false
        }
    }
    private fun startVoiceRecording() {
        // A null file means recording did not start. In that case the flag stays false and an
        // error toast is shown.
        val file = audioRecorder.start()
        if (file != null) isRecording.value = true
        else PPToastManager.showError(strRecordingStartFailed)
    }
    private fun stopVoiceRecording() {
        // The flag is cleared before stop, so the UI leaves the recording state even when stop
        // returns null. A null result sends nothing and shows no toast.
        isRecording.value = false
        val result = audioRecorder.stop()
        if (result != null) {
            val (file, duration) = result
            // A duration below 1 is treated as too short. For example, 0 deletes the recorded file
            // and shows an info toast instead of sending.
            if (duration < 1) {
                PPToastManager.showInfo(strRecordingTooShort)
                file.delete()
            } else {
                viewModel.sendVoiceMessage(
                    convId = convIdInt,
                    convType = convType,
                    audioFile = file,
                    duration = duration,
                    onSuccess = {},
                    onError = { error -> PPToastManager.showError(error) }
                )
            }
        }
    }
    // Clears the UI flag and lets the recorder discard the recording. Nothing is sent.
    private fun cancelVoiceRecording() {
        isRecording.value = false
        audioRecorder.cancel()
    }
    // Out-of-range indexes are ignored. cropTargetIndex records which pending image the crop
    // result belongs to, for whatever handles cropLauncher's result.
    private fun onCropImage(index: Int) {
        if (index < 0 || index >= pendingImageUris.size) return
        cropTargetIndex.intValue = index
        cropHelper.startFreeCrop(pendingImageUris[index], cropLauncher)
    }
    // This is wired to the bar's add button. When files are already pending, it opens the system
    // picker for any MIME type so more files can be added. Otherwise it shows the attachment
    // sheet.
    private fun onAttachFileClick() {
        if (pendingFiles.isNotEmpty()) filePickerLauncher.launch(arrayOf("*/*"))
        else showAttachmentSheet.value = true
    }
    // The video file is deleted from disk, then removed from both lists at the same index. This
    // relies on pendingVideoCovers having an entry at that index.
    private fun onRemoveVideo(index: Int) {
        if (index in pendingVideoFiles.indices) {
            pendingVideoFiles[index].delete()
            pendingVideoFiles.removeAt(index)
            pendingVideoCovers.removeAt(index)
        }
    }
    // The pending file is deleted from disk before its entry is removed.
    private fun onRemoveFile(index: Int) {
        if (index in pendingFiles.indices) {
            pendingFiles[index].file.delete()
            pendingFiles.removeAt(index)
        }
    }
    // Content starting with "{" is parsed as JSON. Types 1 and 2 take "caption", and every other
    // type takes "text". A missing key gives "". For example, {"caption":"sunset"} with type 1
    // yields "sunset". Type 0 text is passed through MentionHelper.cleanText. Content that is not
    // JSON is returned unchanged, and any parse error, or a value that isn't a primitive, falls
    // back to the raw content.
    private fun copyableText(msg: MessageEntity): String {
        return try {
            if (msg.content.startsWith("{")) {
                val obj = gson.fromJson(msg.content, JsonObject::class.java)
                val key = if (msg.type == 1 || msg.type == 2) "caption" else "text"
                val raw = obj?.get(key)?.asString ?: ""
                if (msg.type == 0) {
                    MentionHelper.cleanText(raw)
                } else {
                    raw
                }
            } else {
                msg.content
            }
        } catch (_: Exception) {
            msg.content
        }
    }
}
