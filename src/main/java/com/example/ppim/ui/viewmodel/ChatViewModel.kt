/*
 * Runs one chat screen on top of the chat, file, group and favorite repositories. It turns
 * repository flows into StateFlows for the messages, pins, group info and peer presence, and
 * reports reads from the same message list. It also sends text, image, video, file, card and voice
 * messages. Every send path and loadMessages first check that the account epoch snapshot taken at
 * construction is still current, and silently stop or call onError when it is not. Media sends
 * insert a pending message, emit a scroll event and call onSuccess before any upload starts. When
 * uploading ends they either dispatch the uploaded items under the same handle or mark the pending
 * message failed. loadMessages must run before loadMoreHistory can page, and
 * clearActiveConversation or onCleared tears the observation down.
 */
package com.example.ppim.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.local.entity.PinnedMessageEntity
import com.example.ppim.data.remote.dto.MentionMemberPage
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FavoriteRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.ImageUtils
import com.example.ppim.util.L
import com.example.ppim.util.MentionHelper
import com.example.ppim.util.MessageContentHelper
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import com.example.ppim.util.VideoMetadata
import com.example.ppim.util.VideoThumbnailExtractor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Members such as mediaPlayer, _playingMessageId and the repositories are internal rather than
 * private, and sendVoiceMessageBlock receives this instance directly.
 */
class ChatViewModel @Inject constructor(
    internal val chatRepository: ChatRepository,
    internal val fileRepository: FileRepository,
    private val groupRepository: GroupRepository,
    internal val favoriteRepository: FavoriteRepository,
    private val accountManager: AccountManager,
    val configManager: ConfigManager,
    private val activeConversationTracker: ActiveConversationTracker,
    private val notificationHelper: NotificationHelper,
    @ApplicationContext internal val appContext: Context,
) : ViewModel() {

    /**
     * Captured once when the ViewModel is created and never refreshed. After an account switch,
     * activeConversationOwner returns null for the rest of this instance's life, so loading and
     * sending stop working.
     */
    private val conversationOwner = accountManager.getAccountEpochSnapshot()

    /** Deletes the source video files and the cover files extracted from them. */
    private fun deleteVideoWork(videoWork: List<Pair<File, VideoMetadata?>>) {
        // A null metadata means no cover was extracted, so only the source file is removed.
        // delete() results are ignored, so a file that is already gone does not stop the loop.
        videoWork.forEach { (videoFile, metadata) ->
            metadata?.coverFile?.delete()
            videoFile.delete()
        }
    }

    // 仅当创建时的账号快照仍是当前账号纪元时返回该快照
    private fun activeConversationOwner(): AccountEpochSnapshot? {
        val owner = conversationOwner
        // A missing snapshot and a stale epoch both give null, and every caller treats null as
        // "login changed" and aborts.
        if (owner != null && accountManager.isCurrentAccountEpoch(owner.userId, owner.epoch)) {
            return owner
        }
        return null
    }

    /**
     * Replaced as a whole on each database emission. loadMoreHistory treats the last element as
     * the oldest page anchor, and read reporting takes the first message from the peer.
     */
    private val _messages = MutableStateFlow<List<MessageEntity>>(emptyList())
    val messages: StateFlow<List<MessageEntity>> = _messages.asStateFlow()

    /**
     * Starts true and is reset to true only when loadMessages switches to a different convId.
     * Otherwise only the server's answer in loadMoreHistory changes it.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Guards loadMoreHistory so only one history page request runs at a time.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _conversation = MutableStateFlow<ConversationEntity?>(null)
    val conversation: StateFlow<ConversationEntity?> = _conversation.asStateFlow()

    internal val _pinnedMessages = MutableStateFlow<List<PinnedMessageEntity>>(emptyList())
    val pinnedMessages: StateFlow<List<PinnedMessageEntity>> = _pinnedMessages.asStateFlow()

    /**
     * Stays null until group info arrives, and stays null when getGroupInfo returns no group.
     */
    internal val _memberCount = MutableStateFlow<Int?>(null)
    val memberCount: StateFlow<Int?> = _memberCount.asStateFlow()

    /**
     * Defaults to true, and a missing group or missing flag also counts as true. Only an explicit
     * value other than 1 hides read status.
     */
    internal val _allowShowReadStatus = MutableStateFlow(true)
    val allowShowReadStatus: StateFlow<Boolean> = _allowShowReadStatus.asStateFlow()

    internal val _groupEntity = MutableStateFlow<GroupEntity?>(null)
    val groupEntity: StateFlow<GroupEntity?> = _groupEntity.asStateFlow()

    /**
     * Null means presence has not been fetched or the repository returned none.
     */
    internal val _peerOnline = MutableStateFlow<Boolean?>(null)
    val peerOnline: StateFlow<Boolean?> = _peerOnline.asStateFlow()

    internal val _peerLastSeen = MutableStateFlow<String?>(null)
    val peerLastSeen: StateFlow<String?> = _peerLastSeen.asStateFlow()

    // Reply-to state: when user taps reply, this holds the message being replied to
    private val _replyingTo = MutableStateFlow<MessageEntity?>(null)
    /**
     * Every send method reads this value and clears it synchronously before launching its
     * coroutine, so a reply target applies to exactly one send.
     */
    val replyingTo: StateFlow<MessageEntity?> = _replyingTo.asStateFlow()

    fun startReply(message: MessageEntity) {
        _replyingTo.value = message
    }

    fun cancelReply() {
        _replyingTo.value = null
    }

    /** 构建发送消息时的本地引用预览快照 */
    fun buildLocalQuotedSnapshot(msg: MessageEntity): String {
        // Builds the quoted-message JSON stored with an outgoing reply. Any exception inside the
        // try leaves the properties already added, so a malformed content body still yields
        // msg_id, sender fields, msg_type and recalled.
        return JsonObject().apply {
            addProperty("msg_id", msg.id)
            addProperty("sender_id", msg.senderId)
            addProperty("sender_name", msg.senderNickname ?: "")
            addProperty("sender_avatar_storage_key", msg.senderAvatarStorageKey)
            addProperty("msg_type", msg.type)
            // Only type 100 sets recalled to true. Every other type writes false.
            addProperty("recalled", msg.type == 100)
            try {
                // When parsing yields null, every contentJson?. chain below gives null, so no
                // content_text, thumbnail_key or (for types other than 1) content_prefix is added.
                val contentJson = MessageContentHelper.parseContent(msg.content)
                // 引用内容预览：对纯文本消息去掉 @mention 标记，避免把原始标记带到回复预览中
                val contentText: String? = when (msg.type) {
                    0 -> { // text：引用预览中去掉 @mention 标记，只保留可读文本
                        contentJson?.get("text")?.takeIf { !it.isJsonNull }?.asString
                            ?.let { MentionHelper.cleanText(it) }
                    }
                    // Types 1 and 2 take the caption field rather than text, and type 5 takes
                    // nickname.
                    1, 2 -> contentJson?.get("caption")?.takeIf { !it.isJsonNull }?.asString
                    5 -> contentJson?.get("nickname")?.takeIf { !it.isJsonNull }?.asString
                    else -> contentJson?.get("text")?.takeIf { !it.isJsonNull }?.asString
                }
                // Missing or empty text is left out instead of being written as an empty string.
                if (!contentText.isNullOrEmpty()) {
                    // Truncates to 100 characters; for example, a 250-character caption is stored
                    // as its first 100.
                    addProperty("content_text", contentText.take(100))
                }
                when (msg.type) {
                    1 -> {
                        val itemsArray: JsonArray? = contentJson?.let {
                            // getAsJsonArray casts the member, so a non-array "items" would throw.
                            // runCatching turns that into null instead of losing the whole
                            // snapshot.
                            runCatching { it.getAsJsonArray("items") }.getOrNull()
                        }
                        // Only the first item supplies a thumbnail. If it is not a JSON object,
                        // asJsonObject throws and the outer catch keeps what was built so far.
                        val firstItem = itemsArray?.firstOrNull()?.asJsonObject
                        if (firstItem != null) {
                            val itemType = firstItem.get("type")?.asString
                            // A video item uses its cover key. An image prefers thumbnail_key and
                            // falls back to storage_key when that is absent or JSON null.
                            val thumbKey = if (itemType == "video") {
                                firstItem.get("cover_storage_key")?.takeUnless { it.isJsonNull }?.asString
                            } else {
                                firstItem.get("thumbnail_key")?.takeUnless { it.isJsonNull }?.asString
                                    ?: firstItem.get("storage_key")?.takeUnless { it.isJsonNull }?.asString
                            }
                            if (!thumbKey.isNullOrEmpty()) {
                                addProperty("thumbnail_key", thumbKey)
                            }
                        }
                        // content_prefix is written for every type-1 message, even when items is
                        // missing or empty.
                        addProperty("content_prefix", MessageContentHelper.mediaPrefix(contentJson))
                    }
                    5 -> {
                        // For type 5, the content's avatar_storage_key is reused as the quoted
                        // thumbnail_key.
                        val avatarKey = contentJson?.get("avatar_storage_key")?.takeUnless { it.isJsonNull }?.asString
                        if (!avatarKey.isNullOrEmpty()) {
                            addProperty("thumbnail_key", avatarKey)
                        }
                    }
                }
            } catch (_: Exception) {}
        }.toString()
    }

    /**
     * Reads the repository cache that loadMessages refreshes through updateMessageCache on every
     * database emission.
     */
    fun getCachedMessages(convId: Int): List<MessageEntity> = chatRepository.getCachedMessages(convId)

    /**
     * Falls back to 0 when the account has no user id.
     */
    fun getMyUserId(): Int = accountManager.userId ?: 0

    fun getCurrentUserId(): Int = getMyUserId()

    /**
     * Created lazily on first use. It stores one entry per conversation under the key
     * last_reported_<convId>.
     */
    private val readStatePrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("chat_read_state", Context.MODE_PRIVATE)
    }

    /**
     * In-memory copy of the last peer message id that got a read report. loadMessages reloads it
     * from prefs each time, so reports are not repeated across screen visits.
     */
    private var lastReportedMsgId: String? = null

    // 当前正在 observe 的 convId，用于离开页面时匹配并取消对应 job
    private var observedConvId: Int? = null

    // Observe local Room DB — single source of truth
    private var observeJob: Job? = null

    /**
     * The second argument gates the observer on the account epoch still being current. The
     * callback builds a context line with the observed convId and owner epoch, and uses a separate
     * call when an error is present.
     */
    private val messageQueryObserver = MessageQueryObserver(
        viewModelScope,
        { activeConversationOwner() != null },
    ) { event, error ->
        val context = "CHAT-QUERY convId=$observedConvId owner=${conversationOwner?.userId}/${conversationOwner?.epoch} $event"
        if (error == null) L.d(context) else L.e(context, error)
    }
    /**
     * loadMoreHistory only pages while this is READY.
     */
    val messageQueryState: StateFlow<MessageQueryState> = messageQueryObserver.state

    // Failed-send events from repository
    val sendFailureEvent: SharedFlow<String> = chatRepository.sendFailureEvent

    // Voice message playback state
    internal val _playingMessageId = MutableStateFlow<String?>(null)
    /**
     * Holds the id of the voice message now playing. trackPlayProgress keeps polling while it is
     * non-null, and stopPlayback clears it.
     */
    val playingMessageId: StateFlow<String?> = _playingMessageId.asStateFlow()
    /**
     * Fraction from 0 to 1 of the current clip, reset to 0 by stopPlayback.
     */
    internal val _playProgress = MutableStateFlow(0f)
    val playProgress: StateFlow<Float> = _playProgress.asStateFlow()
    internal var mediaPlayer: MediaPlayer? = null

    /** Emits once when this conversation should scroll to bottom (new outgoing msg), excluding sync */
    internal val _scrollToBottomEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * extraBufferCapacity of 1 lets tryEmit from send paths succeed while a collector is busy.
     * With no collector the event is dropped, since nothing is replayed.
     */
    val scrollToBottomEvent: SharedFlow<Unit> = _scrollToBottomEvent.asSharedFlow()

    /**
     * Marks the conversation active in the tracker and cancels its system notification.
     */
    fun setActiveConversation(convId: Int) {
        activeConversationTracker.setActiveConversation(convId)
        // Clear system notification for this conversation
        notificationHelper.cancelMessageNotification(convId)
    }

    /**
     * The tracker is cleared for any convId, but the observation is torn down only when convId
     * matches the one being observed, so leaving an older screen does not stop a newer one.
     */
    fun clearActiveConversation(convId: Int) {
        activeConversationTracker.clearActiveConversation(convId)
        // 离开页面：取消 observe job 并停止消息查询观察
        if (observedConvId == convId) {
            observeJob?.cancel()
            messageQueryObserver.stop()
        }
    }

    /**
     * 只观察 DB Flow 作为 UI 显示的消息列表，并基于同一列表自动上报已读。
     */
    fun loadMessages(convId: Int, convType: Int) {
        // A convId of 0 is rejected before any state changes.
        if (convId == 0) {
            L.w("CHAT_VM: Invalid convId (0). Skipping load.")
            return
        }
        // Returns silently when the account changed, leaving the previous observation running.
        val ownerSnapshot = activeConversationOwner() ?: return
        // Stops the old query first, so emissions from the previous conversation cannot write into
        // the list of the new one.
        messageQueryObserver.stop()
        // Reopening the same conversation keeps hasMore as it was, so an exhausted history stays
        // exhausted.
        if (observedConvId != convId) _hasMore.value = true
        observedConvId = convId

        // Cancelling the parent job also cancels its child launches: group info, presence, pins
        // and read reports.
        observeJob?.cancel()

        // 每次 loadMessages 从 prefs 重新读取最新值
        lastReportedMsgId = readStatePrefs.getString("last_reported_$convId", null)

        L.d("CHAT_VM: Starting to observe local messages for convId: $convId (owner: ${getMyUserId()})")
        // Everything below runs as children of observeJob, so one cancel stops it all.
        observeJob = viewModelScope.launch {
            launch {
                // 会话信息
                observeConversationFlow(convId)
            }

            // getGroupInfo is given convType. When it returns null, memberCount becomes null and
            // allowShowReadStatus becomes true.
            launch {
                // 群资料、成员数与已读状态展示开关
                val group = chatRepository.getGroupInfo(convId, convType)
                _groupEntity.value = group
                _memberCount.value = group?.memberCount
                // For example, allowShowReadStatus 0 gives false, while 1 or a missing group gives
                // true.
                _allowShowReadStatus.value = (group?.allowShowReadStatus ?: 1) == 1
            }

            // Presence is fetched once per loadMessages and is not refreshed while the screen
            // stays open.
            launch {
                // 对方在线状态
                val presence = chatRepository.getPeerPresence(convId)
                _peerOnline.value = presence?.online
                _peerLastSeen.value = presence?.lastSeen
            }

            // Pins are collected continuously inside observeJob's scope, and each emission
            // replaces the whole list.
            chatRepository.getPinnedMessages(convId)
                .onEach { pins -> _pinnedMessages.value = pins }
                .launchIn(this)

            // Queries messages for the snapshot's userId, not the live account id. Each emission
            // updates the list, refreshes the L1 cache and then handles read state.
            messageQueryObserver.observe(chatRepository.getMessages(convId, ownerSnapshot.userId)) { msgs ->
                _messages.value = msgs
                chatRepository.updateMessageCache(convId, msgs) // L1 cache 热更新
                // 自动已读上报：取列表中第一条对方发送的消息
                val peerMsg = msgs.firstOrNull { !it.isFromMe }
                // markConversationRead runs on every emission, with a null id when the list holds
                // no peer message.
                launch { chatRepository.markConversationRead(ownerSnapshot, convId, peerMsg?.id) }
                if (peerMsg != null) {
                    // For example, if prefs hold 42 and the first peer message is still 42, only
                    // ensureReadReported runs. When 43 arrives, 43 is stored and a fresh report is
                    // sent.
                    if (peerMsg.id != lastReportedMsgId) {
                        L.d("CHAT_VM: Auto read report for msg=${peerMsg.id} type=${peerMsg.type} convId=$convId convType=$convType (prev=$lastReportedMsgId, listSize=${msgs.size})")
                        lastReportedMsgId = peerMsg.id
                        // apply() writes asynchronously, and the in-memory value set just above is
                        // what the next emission compares against.
                        readStatePrefs.edit().putString("last_reported_$convId", peerMsg.id).apply()
                        launch { chatRepository.sendReadReport(convId, convType, peerMsg.id) }
                    } else {
                        launch { chatRepository.ensureReadReported(convId, convType, peerMsg.id) }
                    }
                } else if (msgs.isNotEmpty()) {
                    L.d("CHAT_VM: No peer msg found in ${msgs.size} messages (all from me)")
                }
            }
        }
    }

    fun loadMoreHistory(convId: Int) {
        // Paging needs no request in flight, more history available, and a READY query.
        if (_isLoading.value || !_hasMore.value || messageQueryState.value != MessageQueryState.READY) return
        if (activeConversationOwner() == null) return
        viewModelScope.launch {
            _isLoading.value = true
            // Only a numeric id is used as the anchor. A non-numeric id, such as a pending local
            // message, gives null; for example "1024" stays, while a non-numeric id does not.
            val beforeId = _messages.value.lastOrNull()?.id?.takeIf { it.toLongOrNull() != null }
            L.d("CHAT_VM: loadMoreHistory start convId=$convId beforeId=$beforeId")
            // The fetched page is not applied here. Its rows reach _messages through the database
            // observation, and only the hasMore flag comes back.
            val serverHasMore = chatRepository.loadMoreHistory(convId, beforeId)
            L.d("CHAT_VM: loadMoreHistory done convId=$convId hasMore=$serverHasMore")
            // A page of a conversation left meanwhile does not set the new one's hasMore.
            if (observedConvId == convId) _hasMore.value = serverHasMore
            // Cleared even when the user switched conversations meanwhile, so the next
            // conversation can page.
            _isLoading.value = false
        }
    }

    /** 由 UI 调用以重试消息查询。 */
    fun retryMessageQuery() {
        // Delegates to the observer, which decides whether a query is re-run.
        messageQueryObserver.retry()
    }

    fun sendMessage(
        convId: Int,
        convType: Int,
        text: String,
    ) {
        // Unlike the media paths, a changed login here returns without any callback.
        val ownerSnapshot = activeConversationOwner() ?: return
        val replyMsg = _replyingTo.value
        _replyingTo.value = null
        L.d("CHAT_VM: sendMessage start convId=$convId convType=$convType len=${text.length} hasReply=${replyMsg != null}")
        // The scroll event is emitted only after the repository's optimistic insert returns.
        viewModelScope.launch {
            // 先乐观插入消息，再滚动到底部
            chatRepository.sendMessage(
                expectedOwner = ownerSnapshot,
                convId = convId,
                convType = convType,
                text = text,
                replyToMsgId = replyMsg?.id,
                replyToContentSnapshot = replyMsg?.let { buildLocalQuotedSnapshot(it) },
            )
            L.d("CHAT_VM: sendMessage optimistic insert done convId=$convId")
            // 主动发送消息时强制滚动到底
            _scrollToBottomEvent.tryEmit(Unit)
        }
    }

    /** @ 成员面板分页，返回 Resource */
    suspend fun getMentionMembers(groupId: Int, cursor: String? = null): Resource<MentionMemberPage> =
        chatRepository.getMentionMembers(groupId, cursor = cursor)

    fun retryMessage(
        messageId: String,
        convId: Int,
        convType: Int,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Unlike sendMessage, a changed login is reported through onError.
        val ownerSnapshot = activeConversationOwner()
        if (ownerSnapshot == null) {
            onError("登录状态已变化，请重新进入会话")
            return
        }
        L.d("CHAT_VM: retryMessage start msgId=$messageId convId=$convId convType=$convType")
        viewModelScope.launch {
            // CancellationException is rethrown so that cancelling viewModelScope is not reported
            // as a failed retry. Any other exception reaches onError with its message or class
            // name.
            try {
                chatRepository.retryMessage(
                    expectedOwner = ownerSnapshot,
                    msgId = messageId,
                    convId = convId,
                    convType = convType,
                )
                L.d("CHAT_VM: retryMessage WS sent msgId=$messageId")
                // 主动重发时强制滚动到底
                _scrollToBottomEvent.tryEmit(Unit)
                onSuccess()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                L.e("CHAT_VM: Retry failed", e)
                onError(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun sendImageMessage(
        convId: Int,
        convType: Int,
        imageUri: Uri,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // A single image goes through the multi-image path with no caption.
        sendImagesMessage(convId, convType, listOf(imageUri), null, onSuccess, onError)
    }

    /**
     * Routes by content: no videos go to sendImagesMessage, no images go to sendVideosMessage, and
     * only a mix of both uses the combined flow below. Two empty lists take the image path.
     */
    fun sendMediaMessage(
        convId: Int,
        convType: Int,
        imageUris: List<Uri>,
        videoFiles: List<File>,
        text: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Checked here and again inside the delegates, each of which consumes the reply state
        // itself.
        val ownerSnapshot = activeConversationOwner()
        if (ownerSnapshot == null) {
            onError("登录状态已变化，请重新进入会话")
            return
        }
        if (videoFiles.isEmpty()) {
            sendImagesMessage(convId, convType, imageUris, text, onSuccess, onError)
            return
        }
        if (imageUris.isEmpty()) {
            sendVideosMessage(convId, convType, videoFiles, text, onSuccess, onError)
            return
        }

        // The reply is consumed only on the combined path, after the delegates have been ruled
        // out.
        val replyMsg = _replyingTo.value
        _replyingTo.value = null
        viewModelScope.launch {
            // If preparing the image tasks fails, onError is called before anything is inserted.
            val uploadTasks = try {
                fileRepository.prepareContentUriUploadTasks(imageUris, "messages")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e.message ?: "无法读取图片")
                return@launch
            }

            // Extraction runs once per video. A null metadata marks a video that will be skipped
            // during upload.
            val videoWork = videoFiles.map { itemVideoFile -> itemVideoFile to VideoThumbnailExtractor.extract(appContext, itemVideoFile) }
            val pendingItems = mutableListOf<Map<String, Any?>>()
            // Pending items list images first, then videos. The order is kept in uploadedItems
            // because images upload before videos.
            uploadTasks.forEach { task ->
                pendingItems.add(
                    mapOf(
                        "type" to "image",
                        "local_path" to task.uri.toString(), // 本地 content:// URI，气泡 UI 可直接渲染
                        "size" to (task.sizeBytes ?: 0L),
                        "mime" to task.mimeType,
                        "name" to (task.fileName ?: "upload"),
                        "width" to (task.imageWidth ?: 0),
                        "height" to (task.imageHeight ?: 0),
                    ),
                )
            }
            // The bubble shows the extracted cover when there is one, and otherwise the video file
            // path.
            videoWork.forEach { (itemVideoFile, metadata) ->
                pendingItems.add(
                    mapOf(
                        "type" to "video",
                        "local_path" to (metadata?.coverFile?.absolutePath ?: itemVideoFile.absolutePath),
                        "size" to itemVideoFile.length(),
                        "mime" to "video/mp4",
                        "name" to itemVideoFile.name,
                    ),
                )
            }
            val pendingContent = mutableMapOf<String, Any>("items" to pendingItems)
            // The caption is trimmed, and a blank one is dropped; for example, "  hi " becomes
            // "hi".
            text?.trim()?.takeIf { it.isNotBlank() }?.let { pendingContent["caption"] = it }
            // A null handle means the insert did not happen. The extracted work is deleted and
            // neither callback runs.
            val pendingHandle = chatRepository.insertPendingMediaMessage(
                expectedOwner = ownerSnapshot,
                convId = convId,
                convType = convType,
                msgType = 1,
                content = pendingContent,
                replyToMsgId = replyMsg?.id,
                replyToContentSnapshot = replyMsg?.let { buildLocalQuotedSnapshot(it) },
            ) ?: run {
                deleteVideoWork(videoWork)
                return@launch
            }

            // onSuccess fires once the pending message exists. Later upload failures appear only
            // through markMediaMessageFailed, never through onError.
            _scrollToBottomEvent.tryEmit(Unit)
            onSuccess()

            val uploadedItems = mutableListOf<Map<String, Any?>>()
            var uploadError: String? = null
            // Each image that failed shows up as a null entry and sets uploadError. Successful
            // entries are kept, but the message will still fail.
            fileRepository.uploadContentUrisBatch(uploadTasks)
                .collect { uploadResult ->
                    when (uploadResult) {
                        // The batch succeeds as one list; a failed item stays in it as null.
                        is Resource.Success -> uploadResult.data.orEmpty().forEach { item ->
                            if (item == null) uploadError = "图片上传失败" else uploadedItems.add(
                                mapOf(
                                    "type" to "image", "storage_key" to item.storage_key,
                                    "size" to item.size_bytes, "mime" to item.mime_type,
                                    "name" to item.orig_filename, "width" to item.image_width,
                                    "height" to item.image_height,
                                ),
                            )
                        }
                        is Resource.Error -> {
                            // An error result for the whole batch records its message, which may
                            // be null.
                            uploadError = uploadResult.message
                        }
                        else -> Unit
                    }
                }

            // Videos are attempted only when every image succeeded, and the loop stops at the
            // first video error.
            if (uploadError == null) {
                for ((itemVideoFile, metadata) in videoWork) {
                    if (uploadError != null) break
                    // A video with no metadata is skipped, so it never appears in uploadedItems.
                    if (metadata == null) continue
                    try {
                        // 先上传封面，再上传视频本体，视频条目带上封面信息
                        var coverWidth = 0
                        var coverStorageKey: String? = null
                        var coverHeight = 0
                        var coverSize = 0
                        // If the cover upload does not succeed, the width, height and size stay 0
                        // and the key stays null, and the video is still uploaded.
                        fileRepository.uploadFile(metadata.coverFile, "messages", "image/jpeg").collect { coverResult ->
                            if (coverResult is Resource.Success && coverResult.data != null) {
                                coverWidth = coverResult.data.image_width ?: 0
                                coverStorageKey = coverResult.data.storage_key
                                coverHeight = coverResult.data.image_height ?: 0
                                // The byte count is narrowed from Long to Int.
                                coverSize = (coverResult.data.size_bytes ?: 0L).toInt()
                            }
                        }
                        fileRepository.uploadFile(itemVideoFile, "messages", "video/mp4").collect { videoResult ->
                            when (videoResult) {
                                is Resource.Success -> {
                                    // A Success with null data adds nothing and sets no error.
                                    val video = videoResult.data ?: return@collect
                                    uploadedItems.add(
                                        mapOf(
                                            "type" to "video", "storage_key" to video.storage_key,
                                            "size" to video.size_bytes, "mime" to video.mime_type,
                                            "name" to video.orig_filename, "width" to coverWidth,
                                            "height" to coverHeight, "cover_storage_key" to coverStorageKey,
                                            "cover_size" to coverSize,
                                        ),
                                    )
                                }
                                is Resource.Error -> {
                                    uploadError = videoResult.message
                                }
                                else -> Unit
                            }
                        }
                    } finally {
                        // The cover is deleted in finally, so it goes away even when an upload
                        // throws or the coroutine is cancelled.
                        metadata.coverFile.delete()
                    }
                }
            }

            // Any recorded error, or nothing uploaded at all, marks the whole message failed. A
            // partial success is never dispatched on this path.
            if (uploadError != null || uploadedItems.isEmpty()) {
                chatRepository.markMediaMessageFailed(pendingHandle)
            } else {
                // The dispatched content has the same shape as the pending content, with storage
                // keys in place of local paths.
                val dispatchContent = mutableMapOf<String, Any>("items" to uploadedItems)
                text?.trim()?.takeIf { it.isNotBlank() }?.let { dispatchContent["caption"] = it }
                chatRepository.dispatchPendingMediaMessage(
                    handle = pendingHandle,
                    convId = convId,
                    convType = convType,
                    msgType = 1,
                    content = dispatchContent,
                    replyToMsgId = replyMsg?.id,
                )
            }
            // The source video files and any remaining cover files are deleted after both outcomes.
            deleteVideoWork(videoWork)
        }
    }

    fun sendImagesMessage(
        convId: Int,
        convType: Int,
        imageUris: List<Uri>,
        text: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Checked before the reply state is consumed, so a rejected send keeps the reply target.
        val ownerSnapshot = activeConversationOwner()
        if (ownerSnapshot == null) {
            onError("登录状态已变化，请重新进入会话")
            return
        }
        val replyMsg = _replyingTo.value
        _replyingTo.value = null
        L.d("CHAT_VM: sendImagesMessage start convId=$convId count=${imageUris.size}")
        viewModelScope.launch {
            // A failure to read the URIs reaches onError before any pending message exists.
            val tasks = try {
                fileRepository.prepareContentUriUploadTasks(imageUris, "messages")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e.message ?: "无法读取图片")
                return@launch
            }

            // 预构造图片 metadata（local_path 为本地 URI，供气泡直接渲染）
            val imageMetas = tasks.map { task ->
                mutableMapOf(
                    "type" to "image",
                    "local_path" to task.uri.toString(),
                    "size" to (task.sizeBytes ?: 0L),
                    "mime" to task.mimeType,
                    "name" to (task.fileName ?: "upload"),
                    "width" to (task.imageWidth ?: 0),
                    "height" to (task.imageHeight ?: 0),
                )
            }

            // Here the caption is kept as typed, and only a blank one is dropped.
            val pendingContent = mutableMapOf<String, Any>("items" to imageMetas)
            text?.takeIf { it.isNotBlank() }?.let { pendingContent["caption"] = it }
            // A null handle ends the send silently, with no callback.
            val pendingHandle = chatRepository.insertPendingMediaMessage(
                expectedOwner = ownerSnapshot,
                convId = convId,
                convType = convType,
                msgType = 1,
                content = pendingContent,
                replyToMsgId = replyMsg?.id,
                replyToContentSnapshot = replyMsg?.let { buildLocalQuotedSnapshot(it) },
            ) ?: return@launch
            val clientMsgId = pendingHandle.clientMsgId
            L.d("CHAT_VM: sendImagesMessage pending inserted clientMsgId=$clientMsgId convId=$convId")

            // 先插入待发送消息并滚动到底，再开始上传
            _scrollToBottomEvent.tryEmit(Unit)
            onSuccess()

            val uploadedItems = mutableListOf<Map<String, Any?>>()
            var uploadFailed = false

            // One null entry in a successful batch sets uploadFailed. Valid entries are still
            // collected, but they are not dispatched.
            fileRepository.uploadContentUrisBatch(tasks).collect { batchResult ->
                when (batchResult) {
                    // The batch succeeds as one list; a failed image stays in it as null.
                    is Resource.Success -> batchResult.data.orEmpty().forEach { uploadedId ->
                        if (uploadedId == null) uploadFailed = true else uploadedItems.add(
                            mapOf(
                                "type" to "image",
                                "storage_key" to uploadedId.storage_key,
                                "size" to uploadedId.size_bytes,
                                "mime" to uploadedId.mime_type,
                                "name" to uploadedId.orig_filename,
                                "width" to uploadedId.image_width,
                                "height" to uploadedId.image_height,
                            ),
                        )
                    }
                    is Resource.Error -> {
                        uploadFailed = true
                    }
                    else -> Unit
                }
            }

            // Any failed image, or an empty result, marks the message failed without sending.
            if (uploadFailed || uploadedItems.isEmpty()) {
                chatRepository.markMediaMessageFailed(pendingHandle)
                return@launch
            }

            val dispatchContent = mutableMapOf<String, Any>("items" to uploadedItems)
            text?.takeIf { it.isNotBlank() }?.let { dispatchContent["caption"] = it }
            // Reuses the pending handle, so the server message replaces the local pending one
            // instead of adding a second message.
            chatRepository.dispatchPendingMediaMessage(
                handle = pendingHandle,
                convId = convId,
                convType = convType,
                msgType = 1,
                content = dispatchContent,
                replyToMsgId = replyMsg?.id,
            )
            L.d("CHAT_VM: ${uploadedItems.size} images dispatched")
        }
    }

    fun sendFilesMessage(
        convId: Int,
        convType: Int,
        files: List<File>,
        displayNames: List<String>,
        text: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Checked before the login state. For example, 10 files are rejected through onError and
        // nothing is inserted.
        if (files.size > 9) {
            onError("单次最多发送 9 个文件")
            return
        }
        val ownerSnapshot = activeConversationOwner()
        if (ownerSnapshot == null) {
            onError("登录状态已变化，请重新进入会话")
            return
        }
        val replyMsg = _replyingTo.value
        _replyingTo.value = null
        viewModelScope.launch {
            // Names come from displayNames by index. When displayNames is shorter, the missing
            // positions fall back to the file's own name.
            val pendingItems = files.mapIndexed { index, file ->
                mapOf(
                    "type" to "file",
                    "local_path" to file.absolutePath,
                    "size" to file.length(),
                    "name" to displayNames.getOrElse(index) { file.name },
                )
            }
            val pendingContent = mutableMapOf<String, Any>("items" to pendingItems)
            text?.takeIf { it.isNotBlank() }?.let { pendingContent["caption"] = it }
            // If the insert returns null, the send stops here and the files are not deleted.
            val pendingHandle = chatRepository.insertPendingMediaMessage(
                expectedOwner = ownerSnapshot,
                convId = convId,
                convType = convType,
                msgType = 1,
                content = pendingContent,
                replyToMsgId = replyMsg?.id,
                replyToContentSnapshot = replyMsg?.let { buildLocalQuotedSnapshot(it) },
            ) ?: return@launch
            _scrollToBottomEvent.tryEmit(Unit)
            onSuccess()

            // 按选择顺序逐个上传，保持最终消息中的文件顺序
            val uploadedItems = mutableListOf<Map<String, Any?>>()
            var uploadFailed = false
            // Files upload one at a time in the chosen order. After the first failure the loop
            // still runs, but it uploads nothing more.
            files.forEachIndexed { index, file ->
                if (!uploadFailed) {
                    // Every file is uploaded with a generic binary MIME type, and the stored mime
                    // comes back from the upload result.
                    fileRepository.uploadFile(file, "messages", "application/octet-stream").collect { uploadResult ->
                        when (uploadResult) {
                            is Resource.Success -> {
                                // A Success without data adds nothing and does not set
                                // uploadFailed.
                                val uploaded = uploadResult.data ?: return@collect
                                uploadedItems.add(
                                    mapOf(
                                        "type" to "file",
                                        "storage_key" to uploaded.storage_key,
                                        "size" to uploaded.size_bytes,
                                        "mime" to uploaded.mime_type,
                                        "name" to displayNames.getOrElse(index) { file.name },
                                    ),
                                )
                            }
                            is Resource.Error -> {
                                uploadFailed = true
                            }
                            else -> Unit
                        }
                    }
                }
            }

            // Any failure or an empty result marks the whole message failed, even if some files
            // uploaded.
            if (uploadFailed || uploadedItems.isEmpty()) {
                chatRepository.markMediaMessageFailed(pendingHandle)
            } else {
                val dispatchContent = mutableMapOf<String, Any>("items" to uploadedItems)
                text?.takeIf { it.isNotBlank() }?.let { dispatchContent["caption"] = it }
                chatRepository.dispatchPendingMediaMessage(
                    handle = pendingHandle,
                    convId = convId,
                    convType = convType,
                    msgType = 1,
                    content = dispatchContent,
                    replyToMsgId = replyMsg?.id,
                )
            }
            // The source files are deleted after both dispatch and failure.
            files.forEach { file -> file.delete() }
        }
    }

    /** 发送名片消息 */
    fun sendCardMessage(
        convId: Int,
        convType: Int,
        userId: Int,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // A changed login is reported through onError, and the reply target is kept.
        val ownerSnapshot = activeConversationOwner()
        if (ownerSnapshot == null) {
            onError("登录状态已变化，请重新进入会话")
            return
        }
        val replyMsg = _replyingTo.value
        _replyingTo.value = null
        viewModelScope.launch {
            try {
                // Exceptions other than cancellation go to onError, and success emits the scroll
                // event and calls onSuccess.
                chatRepository.sendCardMessage(
                    expectedOwner = ownerSnapshot,
                    convId, convType, userId,
                    replyToMsgId = replyMsg?.id,
                    replyToContentSnapshot = replyMsg?.let { buildLocalQuotedSnapshot(it) },
                )
                L.d("CHAT_VM: Card message sent for userId=$userId")
                _scrollToBottomEvent.tryEmit(Unit)
                onSuccess()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                L.e("CHAT_VM: Send card message failed", e)
                onError(e.message ?: "发送名片失败")
            }
        }
    }

    /**
     * Runs without the account-epoch check. Only the repository call's exceptions reach onError.
     */
    fun recallMessage(messageId: String, convId: Int, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            try {
                chatRepository.recallMessage(messageId, convId)
                onSuccess()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { onError(e.message ?: "撤回失败") }
        }
    }

    /**
     * Hands off to addFavoriteResult. Note that its parameter order puts convType before messageId
     * and createdAt.
     */
    fun addFavorite(
        messageId: String,
        createdAt: Long,
        convType: Int,
        onSuccess: (Boolean) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        viewModelScope.launch { addFavoriteResult(convType, messageId, createdAt, onSuccess, onError) }
    }

    /**
     * Exceptions other than cancellation reach onError with their message, or a fixed text.
     */
    fun deleteMessage(messageId: String, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            try {
                chatRepository.deleteMessage(messageId)
                onSuccess()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { onError(e.message ?: "删除失败") }
        }
    }

    /**
     * Collects the forward result flow. Loading is ignored, Success passes its optional string to
     * onSuccess, and Error falls back to a fixed text.
     */
    fun forwardMessages(
        msgIds: List<String>,
        toConvIds: List<Int>,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        viewModelScope.launch {
            chatRepository.forwardMessages(msgIds, toConvIds).collect { result ->
                when (result) {
                    is Resource.Success -> onSuccess(result.data)
                    is Resource.Error -> onError(result.message ?: "转发失败")
                    is Resource.Loading -> {}
                }
            }
        }
    }

    /**
     * pinned true pins the message and false unpins it, through a single repository call.
     */
    fun pinMessage(messageId: String, pinned: Boolean, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            try {
                chatRepository.pinMessage(messageId, pinned)
                onSuccess()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { onError(e.message ?: "操作失败") }
        }
    }

    /**
     * Asks the repository whether the message is pinned in this conversation.
     */
    suspend fun isMessagePinned(convId: Int, messageId: String): Boolean {
        return chatRepository.isMessagePinned(convId, messageId)
    }

    fun sendVoiceMessage(
        convId: Int,
        convType: Int,
        audioFile: File,
        duration: Int,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // The recorded file is deleted when the login changed, because it will never be sent.
        val ownerSnapshot = activeConversationOwner()
        if (ownerSnapshot == null) {
            audioFile.delete()
            onError("登录状态已变化，请重新进入会话")
            return
        }
        val replyMsg = _replyingTo.value
        _replyingTo.value = null
        L.d("CHAT_VM: sendVoiceMessage start convId=$convId duration=${duration}s")
        viewModelScope.launch {
            // The block receives this ViewModel and the snapshot taken before launch, so a login
            // change during the coroutine does not switch owners.
            sendVoiceMessageBlock(duration, onError, audioFile, this@ChatViewModel, ownerSnapshot, convId, convType, replyMsg, onSuccess)
        }
    }

    fun sendVideoMessage(
        convId: Int,
        convType: Int,
        videoFile: File,
        text: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // A single video goes through the multi-video path.
        sendVideosMessage(convId, convType, listOf(videoFile), text, onSuccess, onError)
    }

    fun sendVideosMessage(
        convId: Int,
        convType: Int,
        videoFiles: List<File>,
        text: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        val ownerSnapshot = activeConversationOwner()
        if (ownerSnapshot == null) {
            // All source videos are deleted when the login changed.
            videoFiles.forEach { videoFile -> videoFile.delete() }
            onError("登录状态已变化，请重新进入会话")
            return
        }
        val replyMsg = _replyingTo.value
        _replyingTo.value = null
        L.d("CHAT_VM: sendVideosMessage start convId=$convId count=${videoFiles.size}")
        viewModelScope.launch {
            // Covers are extracted before the pending insert, so the pending bubble can show them.
            val videoWork = videoFiles.map { itemVideoFile -> itemVideoFile to VideoThumbnailExtractor.extract(appContext, itemVideoFile) }
            val pendingItems = videoWork.map { (itemVideoFile, metadata) ->
                val coverPath = metadata?.coverFile?.absolutePath
                mapOf(
                    "type" to "video",
                    "local_path" to (coverPath ?: itemVideoFile.absolutePath),
                    "size" to itemVideoFile.length(),
                    "mime" to "video/mp4",
                    "name" to itemVideoFile.name,
                )
            }
            val pendingContent = mutableMapOf<String, Any>("items" to pendingItems)
            text?.trim()?.takeIf { it.isNotBlank() }?.let { pendingContent["caption"] = it }
            // A null handle deletes the sources and covers and stops with no callback.
            val pendingHandle = chatRepository.insertPendingMediaMessage(
                expectedOwner = ownerSnapshot,
                convId = convId,
                convType = convType,
                msgType = 1,
                content = pendingContent,
                replyToMsgId = replyMsg?.id,
                replyToContentSnapshot = replyMsg?.let { buildLocalQuotedSnapshot(it) },
            ) ?: run {
                deleteVideoWork(videoWork)
                return@launch
            }
            _scrollToBottomEvent.tryEmit(Unit)
            onSuccess()

            val uploadedItems = mutableListOf<Map<String, Any?>>()
            // Each video uploads on its own. One that fails or has no metadata is left out, while
            // the rest still dispatch; for example, 3 videos with 1 failure dispatch 2.
            for ((itemVideoFile, metadata) in videoWork) {
                if (metadata == null) continue
                try {
                    // 先上传封面，再上传视频本体，视频条目带上封面信息
                    var coverWidth = 0
                    var coverStorageKey: String? = null
                    var coverHeight = 0
                    // A cover that fails leaves the width and height at 0 and the key null, and
                    // the video still uploads.
                    fileRepository.uploadFile(metadata.coverFile, "messages", "image/jpeg").collect { coverResult ->
                        if (coverResult is Resource.Success && coverResult.data != null) {
                            coverWidth = coverResult.data.image_width ?: 0
                            coverStorageKey = coverResult.data.storage_key
                            coverHeight = coverResult.data.image_height ?: 0
                        }
                    }
                    // Only a Success with data adds an item. Errors are not recorded on this path.
                    fileRepository.uploadFile(itemVideoFile, "messages", "video/mp4").collect { videoResult ->
                        if (videoResult is Resource.Success && videoResult.data != null) {
                            uploadedItems.add(
                                mapOf(
                                    "type" to "video",
                                    "storage_key" to videoResult.data.storage_key,
                                    "size" to videoResult.data.size_bytes,
                                    "mime" to videoResult.data.mime_type,
                                    "name" to videoResult.data.orig_filename,
                                    "width" to coverWidth,
                                    "height" to coverHeight,
                                    "cover_storage_key" to coverStorageKey,
                                ),
                            )
                        }
                    }
                } finally {
                    // The cover is removed in finally, whatever happens to the upload.
                    metadata.coverFile.delete()
                }
            }
            // The message is marked failed only when no video uploaded at all.
            if (uploadedItems.isEmpty()) {
                chatRepository.markMediaMessageFailed(pendingHandle)
            } else {
                val dispatchContent = mutableMapOf<String, Any>("items" to uploadedItems)
                text?.trim()?.takeIf { it.isNotBlank() }?.let { dispatchContent["caption"] = it }
                chatRepository.dispatchPendingMediaMessage(
                    handle = pendingHandle,
                    convId = convId,
                    convType = convType,
                    msgType = 1,
                    content = dispatchContent,
                    replyToMsgId = replyMsg?.id,
                )
            }
            // The sources are deleted after both outcomes. Covers were already removed per item,
            // except those of videos skipped for null metadata, which have none.
            videoFiles.forEach { videoFile -> videoFile.delete() }
            L.d("CHAT_VM: ${uploadedItems.size} videos dispatched")
        }
    }

    // ========== Voice Playback ==========

    fun playVoiceMessage(messageId: String, storageKey: String) {
        // Tapping the message that is already playing toggles playback off.
        if (_playingMessageId.value == messageId) {
            stopPlayback()
            return
        }
        // Any other clip is stopped before the new one starts, so only one player exists at a
        // time.
        stopPlayback()
        val baseDomain = configManager.getFileDomain()
        // When no URL can be built, the method returns after the previous clip has already been
        // stopped.
        val url = ImageUtils.buildFileUrl(baseDomain, storageKey) ?: return

        // The download and start of playback run in viewModelScope, so they end with the
        // ViewModel.
        viewModelScope.launch { downloadAndPlayVoice(storageKey, url, messageId) }
    }

    /**
     * Polls every 100 ms while a message id is set, and ends after stopPlayback clears it. For
     * example, position 1500 of duration 6000 gives 0.25.
     */
    internal fun trackPlayProgress() {
        viewModelScope.launch {
            while (_playingMessageId.value != null) {
                mediaPlayer?.let { player ->
                    try {
                        // Progress updates only while playing with a positive duration. The catch
                        // absorbs exceptions the player may throw from its getters.
                        if (player.isPlaying && player.duration > 0) {
                            _playProgress.value = player.currentPosition.toFloat() / player.duration
                        }
                    } catch (_: Exception) { }
                }
                delay(100)
            }
        }
    }

    /**
     * Releases the player first, then clears the shared state, which also ends the
     * trackPlayProgress loop.
     */
    fun stopPlayback() {
        try {
            mediaPlayer?.release()
        } catch (_: Exception) { }
        mediaPlayer = null
        _playingMessageId.value = null
        _playProgress.value = 0f
    }

    /**
     * Stops the message query and releases the player. viewModelScope's own jobs are cancelled by
     * the ViewModel framework.
     */
    override fun onCleared() {
        super.onCleared()
        messageQueryObserver.stop()
        stopPlayback()
    }
}
