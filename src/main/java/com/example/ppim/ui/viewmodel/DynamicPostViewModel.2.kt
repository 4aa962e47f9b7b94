package com.example.ppim.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.DynamicPostInteractionItem
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.FriendRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class DynamicPostViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: DynamicPostRepository,
    private val chatRepository: ChatRepository,
    private val wsManager: WsManager,
    private val fileRepository: FileRepository,
    private val friendRepository: FriendRepository,
    val configManager: ConfigManager,
    private val accountManager: AccountManager,
) : ViewModel() {
    private var authorizationEpoch = 0L
    private var draftUploadJob: Job? = null

    /**
     * Volatile so that a visibility change made on one thread is seen by code running on another.
     */
    @Volatile
    private var friendsFeedVisible = false
    private var friendsGeneration = 0L
    private var interactionsCursor: String? = null
    private var interactionsGeneration = 0L
    private var interactionsInitialized = false
    private var interactionsRefreshPending = false
    private var interactionsRefreshPendingAcknowledgeRead = false

    @Volatile
    private var interactionsVisible = false
    private var likeMutationGeneration = 0L
    private var publishJob: Job? = null
    private var redDotGeneration = 0L

    /**
     * Starts at 1 and only ever increments, so every epoch handed out is larger than all earlier
     * ones. A value captured before an account change therefore never matches a later
     * sessionEpoch.
     */
    private val epochCounter = AtomicLong(1L)

    /**
     * Volatile because the account collector writes it while other coroutines may read it to tell
     * whether their session is still current.
     */
    @Volatile
    private var sessionEpoch = epochCounter.get()

    /**
     * Seeded from the account present at construction, so the flow's first emission of that same
     * identity does not start a new epoch. Both user ID and token count: a new token for the same
     * user, or a sign-out (null), is a change.
     */
    @Volatile
    private var observedAccountIdentity: Pair<Int, String>? =
        accountManager.getCurrentAccount()?.let { it.userId to it.token }

    /**
     * Falls back to 0 when no account is signed in, so callers cannot tell "no user" apart from a
     * user whose ID is 0.
     */
    fun getCurrentUserId(): Long = accountManager.getCurrentUserId()?.toLong() ?: 0L

    // Enabled unless the account explicitly turns dynamic posts off.
    val dynamicPostEnabled = accountManager.currentAccountFlow
        .map { it?.dynamicPostEnabled != false }
        .stateIn(viewModelScope, SharingStarted.Eagerly, accountManager.getCurrentAccount()?.dynamicPostEnabled != false)

    private val _friendsFeed = MutableStateFlow(DynamicPostFeedState())
    val friendsFeed: StateFlow<DynamicPostFeedState> = _friendsFeed.asStateFlow()
    private val _favoritesFeed = MutableStateFlow(DynamicPostFeedState())
    val favoritesFeed: StateFlow<DynamicPostFeedState> = _favoritesFeed.asStateFlow()
    private val _userFeeds = MutableStateFlow<Map<Long, UserDynamicPostState>>(emptyMap())
    val userFeeds: StateFlow<Map<Long, UserDynamicPostState>> = _userFeeds.asStateFlow()
    private val _detail = MutableStateFlow(DynamicPostDetailState())
    val detail: StateFlow<DynamicPostDetailState> = _detail.asStateFlow()
    private val _friends = MutableStateFlow<List<FriendDto>>(emptyList())
    val friends: StateFlow<List<FriendDto>> = _friends.asStateFlow()
    private val _draftMedia = MutableStateFlow<List<DynamicPostMediaItem>>(emptyList())
    val draftMedia: StateFlow<List<DynamicPostMediaItem>> = _draftMedia.asStateFlow()
    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()
    private val _publishing = MutableStateFlow(false)
    val publishing: StateFlow<Boolean> = _publishing.asStateFlow()
    private val _commenting = MutableStateFlow(false)
    val commenting: StateFlow<Boolean> = _commenting.asStateFlow()
    private val _likeMutating = MutableStateFlow(false)
    val likeMutating: StateFlow<Boolean> = _likeMutating.asStateFlow()
    private val pendingLikeMutations = mutableMapOf<String, PendingDynamicPostLikeMutation>()
    private val _favoriteMutating = MutableStateFlow(false)
    val favoriteMutating: StateFlow<Boolean> = _favoriteMutating.asStateFlow()
    private val _redDot = MutableStateFlow(DynamicPostRedDot())
    val redDot: StateFlow<DynamicPostRedDot> = _redDot.asStateFlow()
    private val _interactions = MutableStateFlow<List<DynamicPostInteractionItem>>(emptyList())
    val interactions: StateFlow<List<DynamicPostInteractionItem>> = _interactions.asStateFlow()
    private val _interactionsLoading = MutableStateFlow(false)
    val interactionsLoading: StateFlow<Boolean> = _interactionsLoading.asStateFlow()
    private val _interactionsError = MutableStateFlow<String?>(null)
    val interactionsError: StateFlow<String?> = _interactionsError.asStateFlow()
    private val _interactionsHasMore = MutableStateFlow(false)
    val interactionsHasMore: StateFlow<Boolean> = _interactionsHasMore.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val tombstones = mutableMapOf<String, Long>()
    private val pendingDeletions = mutableSetOf<String>()
    private val versions = mutableMapOf<String, Long>()
    private val likedStateRevisions = mutableMapOf<String, Long>()

    /**
     * All three observers start here, in viewModelScope, and are cancelled only when the ViewModel
     * is cleared.
     */
    init {
        observeAccountChanges()
        observeDynamicPostEvents()
        observeConnectionRecovery()
    }

    // Starts a new session epoch whenever the signed-in account identity changes.
    private fun observeAccountChanges() {
        viewModelScope.launch {
            accountManager.currentAccountFlow
                .map { account -> account?.let { it.userId to it.token } }
                .distinctUntilChanged()
                .collect { identity ->
                    if (identity != observedAccountIdentity) {
                        observedAccountIdentity = identity
                        // The identity is stored before the epoch advances. A reader that sees the
                        // new epoch may still read the old identity until this line has run.
                        sessionEpoch = epochCounter.incrementAndGet()
                    }
                }
        }
    }
}
