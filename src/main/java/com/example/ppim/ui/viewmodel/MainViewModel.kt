package com.example.ppim.ui.viewmodel

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.data.remote.dto.SearchConversationGroup
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.ProfileSeed
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.util.L
import com.example.ppim.util.NetworkMonitor
import com.example.ppim.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class MainViewModel
    @Inject
    constructor(
        internal val chatRepository: ChatRepository,
        private val friendRepository: FriendRepository,
        private val userRepository: UserRepository,
        internal val wsManager: WsManager,
        val configManager: ConfigManager,
        internal val networkMonitor: NetworkMonitor,
        private val accountManager: AccountManager
    ) : ViewModel(), DefaultLifecycleObserver {

        // Snapshot of the account and epoch taken once at construction. Every init, warm-start and
        // recovery path compares against it, so after an account switch or epoch change this
        // ViewModel stops acting instead of syncing data for the new account.
        internal val viewModelOwner = accountManager.getAccountEpochSnapshot()
        internal var coldStartRecoveryJob: Job? = null
        internal var coldStartRecoveryOwner: AccountEpochSnapshot? = null
        private var initStarted = false

        /**
         * 数据初始化完成标志，防止初始化完成前加载错误数据
         */
        internal val _isDataInitialized = MutableStateFlow(false)

        // Blocks construction until the one-shot read finishes, so the conversations StateFlow
        // starts with stored rows rather than an empty list on the first frame. This property must
        // stay above the conversations property that uses it as its initial value.
        private val preloadedConversations =
            runBlocking(Dispatchers.IO) {
                chatRepository.getAllConversationsOnce()
            }

        val isNetworkAvailable: StateFlow<Boolean> = networkMonitor.isNetworkAvailable
        val syncError: SharedFlow<String> = chatRepository.warmStartError
        val systemToast: SharedFlow<String> = chatRepository.systemToastEvent

        val friendRequestUnreadCount: StateFlow<Int> =
            chatRepository.friendRequestUnreadCount.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                0
            )

        val groupInviteUnreadCount: StateFlow<Int> =
            chatRepository.groupInviteUnreadCount.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                0
            )

        // Shows the sum of friend requests and group invites, for example 2 + 3 = 5. Both sources
        // start at 0.
        val contactsUnreadCount: StateFlow<Int> =
            combine(friendRequestUnreadCount, groupInviteUnreadCount) { friendUnread, groupUnread ->
                friendUnread + groupUnread
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

        val conversationsUnreadCount: StateFlow<Int> =
            chatRepository.totalUnreadCount.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                0
            )

        init {
            // If the process is already started, addObserver can call onStart synchronously during
            // construction. onStart and the recovery code it reaches must therefore only use
            // properties declared above this block, never conversations or other properties
            // declared further down.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            observeColdStartRetryRequests()
            initData()
            startNetworkObservation()
            observeDataClearedEvent()
            preloadChatMessages()
        }

        fun createProfileRequest(
            userId: Int,
            origin: ProfileOrigin,
            seed: ProfileSeed? = null,
            relationship: RelationshipState = RelationshipState.UNKNOWN
        ): ProfileNavigationRequest? {
            // Returns null when no user is logged in, so callers must handle that case.
            val ownerUserId = accountManager.userId ?: return null
            return ProfileNavigationRequest.create(
                ownerAccountId = ownerUserId,
                userId = userId,
                origin = origin,
                seed = seed,
                relationship = relationship
            )
        }

        private fun preloadChatMessages() {
            viewModelScope.launch {
                val convList =
                    withTimeoutOrNull(5000) {
                        chatRepository.allConversations.first()
                    } ?: return@launch

                // Only the first 30 conversations with positive ids, in list order, are preloaded.
                // If the first emission takes longer than 5s, nothing is preloaded.
                convList
                    .filter { it.conversation.id > 0 }
                    .take(30)
                    .map { it.conversation.id }
                    .let { chatConvIds ->
                        chatRepository.preloadMessages(chatConvIds)
                    }
            }
        }

        private fun observeDataClearedEvent() {
            viewModelScope.launch {
                accountManager.dataClearedEvent.collect {
                    _isDataInitialized.value = false
                    initStarted = false
                    initData()
                }
            }
        }

        private fun startNetworkObservation() {
            viewModelScope.launch {
                networkMonitor.networkAvailability
                    .drop(1) // 跳过 StateFlow 当前初始值
                    .collect { isAvailable ->
                        if (isAvailable && _isDataInitialized.value && isSameRecoveryOwner(viewModelOwner ?: return@collect)) {
                            if (chatRepository.needsColdStart()) {
                                retryColdStart("network restored")
                            } else {
                                // 网络恢复后尝试重连 WebSocket
                                wsManager.connect()
                            }
                        }
                    }
            }
        }

        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            val startupOwner = viewModelOwner ?: return
            if (!isSameRecoveryOwner(startupOwner)) return
            // 仅在数据已初始化且 WebSocket 未连接时才重新建连
            if (_isDataInitialized.value) {
                if (chatRepository.needsColdStart()) {
                    retryColdStart("foreground")
                } else {
                    val state = wsManager.connectionState.value
                    if (state == WsManager.ConnectionState.CONNECTED) {
                        L.d("APP: Foreground - WS still connected, refreshing user profile")
                        viewModelScope.launch { chatRepository.fetchUserProfile() }
                    } else {
                        L.d("APP: Foreground - WS disconnected, performing warm start...")
                        viewModelScope.launch { chatRepository.performWarmStart(startupOwner) }
                    }
                }
            }
        }

        internal fun retryColdStart(trigger: String) {
            startColdStartRecovery(trigger, 0L)
        }

        /**
         * ChatRepository 在冷启动失败后通知 ViewModel 推进集中恢复状态机。
         */
        private fun observeColdStartRetryRequests() {
            viewModelScope.launch {
                chatRepository.coldStartRetryRequired.collect { owner ->
                    startColdStartRecovery("cold start retry required", COLD_START_RETRY_INITIAL_DELAY_MS, owner)
                }
            }
        }

        /**
         * 将冷启动失败的唯一恢复权交给 ViewModel。
         * 状态机每轮先检查 Repository 状态；成功即退出，失败按 1s→2s→...→30s 上限等待。
         */
        private fun startColdStartRecovery(
            trigger: String,
            initialDelayMs: Long,
            expectedOwner: AccountEpochSnapshot? = null
        ) {
            // A repository-supplied owner takes precedence over the ViewModel's own snapshot. A
            // stale owner fails isSameRecoveryOwner and schedules nothing.
            val recoveryOwner = expectedOwner ?: viewModelOwner ?: return
            if (!isSameRecoveryOwner(recoveryOwner)) return

            // At most one recovery loop runs. A second request for the same owner is dropped so
            // backoff is not reset, while a request for a different owner replaces the running
            // loop.
            val existingJob = coldStartRecoveryJob
            if (existingJob?.isActive == true) {
                if (coldStartRecoveryOwner == recoveryOwner) {
                    L.d("APP: Cold start recovery already scheduled, skipping ($trigger)")
                    return
                }
                existingJob.cancel()
            }

            coldStartRecoveryOwner = recoveryOwner
            coldStartRecoveryJob =
                viewModelScope.launch {
                    // A zero initial delay (from retryColdStart) is replaced by the 1s minimum, so
                    // even foreground or network triggers wait before the first attempt. Typical
                    // waits are 1s, 2s, 4s, 8s, 16s, then 30s (32s capped) from then on.
                    var delayMs = initialDelayMs.takeIf { it > 0L }
                        ?: COLD_START_RETRY_INITIAL_DELAY_MS

                    while (isSameRecoveryOwner(recoveryOwner)) {
                        if (delayMs > 0L) delay(delayMs)
                        if (!isSameRecoveryOwner(recoveryOwner)) break

                        L.d("APP: Cold start recovery retry ($trigger)")
                        val recovered = chatRepository.retryColdStartIfNeeded(recoveryOwner)
                        // A retry only counts as finished when it reports success and the
                        // repository no longer needs a cold start. Otherwise the loop keeps
                        // backing off.
                        val stillRequired =
                            recovered && isSameRecoveryOwner(recoveryOwner) && chatRepository.needsColdStart()
                        if (recovered && !stillRequired) {
                            _isDataInitialized.value = true
                            L.d("APP: Cold start recovery completed ($trigger)")
                            break
                        }

                        delayMs = nextColdStartRetryDelay(delayMs)
                        L.w(
                            "APP: Cold start recovery incomplete (recovered=$recovered), next=${delayMs}ms ($trigger)"
                        )
                    }
                }
        }

        internal fun isSameRecoveryOwner(owner: AccountEpochSnapshot): Boolean {
            return owner == viewModelOwner &&
                accountManager.isCurrentAccountEpoch(owner.userId, owner.epoch)
        }

        internal fun nextColdStartRetryDelay(currentDelayMs: Long): Long {
            // A zero or negative delay restarts at 1s. Otherwise the delay doubles up to the 30s
            // cap, for example 16000 becomes 30000.
            if (currentDelayMs <= 0L) return COLD_START_RETRY_INITIAL_DELAY_MS
            return minOf(
                currentDelayMs * 2L,
                COLD_START_RETRY_MAX_DELAY_MS
            )
        }

        private val rawConversations: Flow<List<ConversationWithOnlineStatus>> = chatRepository.allConversations

        /**
         * 会话列表。预热会话参与首轮 UI 展示；继续保持数据库 StateFlow 作为唯一事实源。
         */
        val conversations =
            rawConversations.map { convs ->
                // 过滤掉有效ID为0且未读数也为0的异常空会话（除非是置顶会话）
                convs.filter { item ->
                    item.conversation.isPinned || item.conversation.id > 0 || item.conversation.unreadCount > 0
                }
            }.stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                preloadedConversations.filter { item ->
                    item.conversation.isPinned || item.conversation.id > 0 || item.conversation.unreadCount > 0
                }
            )

        // 1. 搜索关键词
        private val _searchKeyword = MutableStateFlow("")
        val searchKeyword = _searchKeyword.asStateFlow()

        // 2. 匹配的会话列表（名字或备注匹配）
        private val _matchedConversations = MutableStateFlow<List<ConversationWithOnlineStatus>>(emptyList())
        val matchedConversations = _matchedConversations.asStateFlow()

        // 3. 匹配的消息内容（全局搜索，按会话分组）
        private val _matchedMessageGroups =
            MutableStateFlow<List<SearchConversationGroup>>(emptyList())
        val matchedMessageGroups = _matchedMessageGroups.asStateFlow()

        private val _isSearchingMessages = MutableStateFlow(false)
        val isSearchingMessages = _isSearchingMessages.asStateFlow()

        private val _searchHasMore = MutableStateFlow(false)
        val searchHasMore = _searchHasMore.asStateFlow()

        val filteredConversations: StateFlow<List<ConversationWithOnlineStatus>> = conversations

        private var searchJob: kotlinx.coroutines.Job? = null

        fun isSearchActive() = _searchKeyword.value.isNotBlank()

        fun search(keyword: String) {
            _searchKeyword.value = keyword
            if (keyword.isBlank()) {
                _matchedConversations.value = emptyList()
                _matchedMessageGroups.value = emptyList()
                // The cancelled job's finally sees a different keyword and leaves the spinner
                // alone, so it must be cleared here.
                _isSearchingMessages.value = false
                _searchHasMore.value = false
                searchJob?.cancel()
                return
            }

            val currentConvs = conversations.value

            // 1. 本地搜索会话（名字或备注）
            _matchedConversations.value =
                currentConvs.filter {
                    // Matches are case-insensitive. A null remark never matches.
                    it.conversation.name.contains(
                        keyword,
                        ignoreCase = true
                    ) ||
                        it.conversation.remark?.contains(
                            keyword,
                            ignoreCase = true
                        ) == true
                }

            // 2. 全局搜索消息内容（所有聊天，不只是已保存的）— 带防抖，返回分组结果
            searchJob?.cancel()
            // Cancelling the previous job and delaying 300ms debounces typing. Only the last
            // keyword held for 300ms reaches the server.
            searchJob =
                viewModelScope.launch {
                    _isSearchingMessages.value = true
                    delay(300)
                    try {
                        val response = chatRepository.searchMessagesGlobal(keyword)
                        // 再次检查 keyword 是否匹配（防止异步乱序）
                        if (_searchKeyword.value == keyword) {
                            val groups = response?.conversations ?: emptyList()
                            _matchedMessageGroups.value = groups
                            _searchHasMore.value = response?.has_more ?: false
                            L.d(
                                "MAIN: Global search found ${groups.size} groups for: $keyword, hasMore=${response?.has_more}"
                            )
                        }
                    } catch (e: Exception) {
                        L.e("MAIN: Global search failed", e)
                        if (_searchKeyword.value == keyword) {
                            _matchedMessageGroups.value = emptyList()
                            _searchHasMore.value = false
                        }
                    } finally {
                        // Only the job for the current keyword may clear the spinner, because a
                        // newer search owns it.
                        if (_searchKeyword.value == keyword) {
                            _isSearchingMessages.value = false
                        }
                    }
                }
        }

        fun loadMoreSearchResults() {
            val keyword = _searchKeyword.value
            // This guard stops a page request while another search or page is in flight, or when
            // the server reported no more results.
            if (keyword.isBlank() || _isSearchingMessages.value || !_searchHasMore.value) return

            val lastGroup = _matchedMessageGroups.value.lastOrNull() ?: return
            // The paging cursor is the latest message id of the last group. Without one, paging
            // stops.
            val beforeId = lastGroup.latest_message?.id ?: return

            searchJob?.cancel()
            searchJob =
                viewModelScope.launch {
                    _isSearchingMessages.value = true
                    try {
                        val response = chatRepository.searchMessagesGlobal(keyword, beforeId)
                        if (_searchKeyword.value == keyword) {
                            val currentGroups = _matchedMessageGroups.value
                            val existingConvIds = currentGroups.map { it.conv_id }.toSet()
                            // Conversations already listed are dropped, so a later page never
                            // duplicates a group. Further matches from those conversations are not
                            // shown.
                            val newConvs =
                                (response?.conversations ?: emptyList())
                                    .filter { it.conv_id !in existingConvIds }
                            _matchedMessageGroups.value = currentGroups + newConvs
                            _searchHasMore.value = response?.has_more ?: false
                            L.d("MAIN: Global search loadMore appended ${newConvs.size} groups, hasMore=${response?.has_more}")
                        }
                    } catch (e: Exception) {
                        // On failure the current groups and hasMore stay as they were, so the user
                        // can try loading more again.
                        L.e("MAIN: Global search loadMore failed", e)
                    } finally {
                        if (_searchKeyword.value == keyword) {
                            _isSearchingMessages.value = false
                        }
                    }
                }
        }

        /**
         * 统一的初始化流程
         * - 首次登录（needsColdStart=true）或数据清理后：冷启动全量同步，同步完成后再初始化 WS
         * - 后续启动（needsColdStart=false）：先 connect() WS 再 warm start
         */
        private fun initData() {
            val startupOwner = viewModelOwner ?: return
            // initData runs once per owner. The data-cleared handler and forceReInitialize clear
            // initStarted before calling it again.
            if (!isSameRecoveryOwner(startupOwner) || initStarted) return
            initStarted = true

            viewModelScope.launch {
                // The owner is checked again because the account may have changed between
                // scheduling and running this coroutine.
                if (!isSameRecoveryOwner(startupOwner)) return@launch
                chatRepository.startWsObservation()

                val coldStart = chatRepository.needsColdStart()

                try {
                    if (!coldStart) {
                        // 预热启动：先连接 WebSocket 处于监听状态，再执行增量同步
                        L.d("MAIN: Warm start - connect WS first, then sync")
                        chatRepository.performWarmStart(startupOwner)
                    } else {
                        // 首次登录或数据清理：WebSocket 推迟到冷启动同步完成后由 ChatRepository 连接
                        L.d("MAIN: Cold start required (first login or data cleared)")
                        chatRepository.fullInitialization(startupOwner)
                        if (chatRepository.needsColdStart()) {
                            startColdStartRecovery(
                                trigger = "initial cold start failed",
                                initialDelayMs = COLD_START_RETRY_INITIAL_DELAY_MS,
                                expectedOwner = startupOwner
                            )
                        }
                    }
                } finally {
                    // finally 保证 warm path 的 awaited 持久化失败也不会永久卡在 loading。
                    if (isSameRecoveryOwner(startupOwner)) {
                        _isDataInitialized.value = true
                    }
                }

                // This child coroutine starts after the initialization flag is set. Profile, marks
                // and group sync run one after another without delaying the conversation list.
                launch {
                    // 获取自己的资料（保持 DataStore 更新），不阻塞启动
                    chatRepository.fetchUserProfile()
                    L.d("MAIN: User profile fetched and persisted")

                    // 获取云端会话标记（置顶/静音/归档）
                    val userId = chatRepository.userId
                    if (userId != -1) {
                        chatRepository.fetchConversationMarks(userId)
                        L.d("MAIN: Conversation marks fetched after init")
                    }

                    // 从服务器同步通讯录分组列表
                    chatRepository.fetchAndSyncGroups()
                    L.d("MAIN: Groups sync completed")
                }
            }
        }

        fun logout(onComplete: () -> Unit) {
            viewModelScope.launch {
                // onComplete is only called when logout succeeds. On failure nothing is reported.
                if (userRepository.logout()) {
                    onComplete()
                }
            }
        }

        /**
         * 切换会话置顶状态（本地 + 云端同步）
         */
        fun togglePinConversation(
            convId: Int,
            currentPinned: Boolean,
            onResult: (Boolean, String) -> Unit = { _, _ -> }
        ) {
            viewModelScope.launch {
                // Sends the negated current state. Loading results are ignored, and onResult may
                // fire once per emitted result.
                chatRepository.pinConversation(convId, !currentPinned).collect { result ->
                    when (result) {
                        is Resource.Success -> onResult(true, "")
                        is Resource.Error -> onResult(false, result.message.orEmpty())
                        else -> {}
                    }
                }
            }
        }

        /**
         * 删除会话（真删除，前后端都移除）
         */
        fun deleteConversation(
            convId: Int,
            onResult: (Boolean, String) -> Unit = { _, _ -> }
        ) {
            viewModelScope.launch {
                chatRepository.deleteConversation(convId).collect { result ->
                    when (result) {
                        is Resource.Success -> onResult(true, "")
                        is Resource.Error -> onResult(false, result.message.orEmpty())
                        else -> {}
                    }
                }
            }
        }

        /**
         * 强制重新初始化数据（用于清理存储后恢复）
         * 会重新执行冷启动同步流程
         */
        fun forceReInitialize() {
            L.d("MAIN: Force re-initialize triggered (storage cleared)")
            _isDataInitialized.value = false
            initStarted = false
            initData()
        }

        override fun onCleared() {
            super.onCleared()
            // ProcessLifecycleOwner outlives this ViewModel. Without removal it would keep a
            // reference to it and call onStart after it is cleared.
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }

        companion object {
            private const val COLD_START_RETRY_INITIAL_DELAY_MS = 1_000L
            private const val COLD_START_RETRY_MAX_DELAY_MS = 30_000L
        }
    }
