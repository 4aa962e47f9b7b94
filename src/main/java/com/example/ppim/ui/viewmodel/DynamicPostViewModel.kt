/*
 * Holds the state for the dynamic-post screens: friends and favorites feeds, per-user timelines,
 * one detail view with its comments, the draft composer, the red dot and the interactions list,
 * each exposed read-only over a private or internal MutableStateFlow. Each request captures the
 * session epoch, and usually the authorizationEpoch and a per-list generation, before it launches;
 * on return the result is dropped unless isCurrent and those captured values still match. The
 * top-level functions hold these staleness, version and merge rules as pure code. Tombstones,
 * pending deletions and a per-post version map filter the network items loaded here before they
 * reach a list. Account changes, socket events and connection recovery are collected from init.
 */
package com.example.ppim.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.DynamicPostCardItem
import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.data.remote.dto.DynamicPostCover
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.data.remote.dto.DynamicPostDraftPolicy
import com.example.ppim.data.remote.dto.DynamicPostInteractionItem
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.data.remote.dto.DynamicPostPublishMedia
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.data.remote.ws.FriendRequestEvent
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.data.repository.DynamicPostScopedResult
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.util.Resource
import com.example.ppim.util.VideoMetadata
import com.example.ppim.util.VideoThumbnailExtractor
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * These actions change whether a post exists or who can see it, so only they have to pass the
 * lifecycle version check.
 */
private val STRICT_VERSION_DYNAMIC_POST_ACTIONS = setOf("publish", "delete", "visibility_changed", "visibility_revoked")

/**
 * For an action outside the set, acceptLifecycleVersion is never called, so its version is neither
 * checked nor recorded. For example, "interaction_changed" passes whatever its version, while
 * "delete" passes only if the callback accepts the id and version.
 */
internal fun shouldProcessDynamicPostType110(
    action: String,
    dynamicPostId: String?,
    version: Long,
    acceptLifecycleVersion: (String?, Long) -> Boolean,
): Boolean = action !in STRICT_VERSION_DYNAMIC_POST_ACTIONS || acceptLifecycleVersion(dynamicPostId, version)

/**
 * Type 111 qualifies with any action; type 110 qualifies only with "interaction_changed", so (110,
 * "publish") gives false and (111, null) gives true.
 */
internal fun shouldRefreshDynamicPostInteractionSurfaces(
    eventType: Int,
    action: String? = null,
): Boolean = eventType == 111 || (eventType == 110 && action == "interaction_changed")

/**
 * Delegates unchanged, so the red dot reloads exactly when the interaction surfaces do.
 */
internal fun shouldRefreshDynamicPostRedDotForInteraction(
    eventType: Int,
    action: String? = null,
): Boolean = shouldRefreshDynamicPostInteractionSurfaces(eventType, action)

/**
 * Returns the same instance when the flag already matches, so a repeated event never counts twice.
 * Otherwise the count moves by one and is clamped at zero: (like_count 4, liked false) with liked
 * = true gives 5; (0, true) with liked = false stays 0.
 */
internal fun applyDynamicPostLikedState(item: DynamicPostDetailItem, liked: Boolean): DynamicPostDetailItem =
    if (item.liked == liked) item else item.copy(
        like_count = (item.like_count + if (liked) 1 else -1).coerceAtLeast(0),
        liked = liked
    )

/**
 * Decides whether a socket liked event may touch the detail while a local toggle is pending. With
 * nothing pending it applies. If the event disagrees with the pending target it is skipped and the
 * pending entry is returned unchanged. If it agrees it applies and the entry comes back with
 * wsConfirmed set, which later stops an HTTP error from rolling it back.
 */
internal fun resolveDynamicPostLikedEvent(
    pending: PendingDynamicPostLikeMutation?,
    liked: Boolean
): DynamicPostLikedEventResolution = when {
    // No local toggle to protect, so the event is applied and no pending entry is written.
    pending == null -> DynamicPostLikedEventResolution(true, null)
    // The caller treats a skipped event as handled and neither changes the detail nor reloads it.
    pending.targetLiked != liked -> DynamicPostLikedEventResolution(false, pending)
    else -> DynamicPostLikedEventResolution(true, pending.copy(wsConfirmed = true))
}

/**
 * Rolls back only when the failing request is still the newest toggle for that post and no socket
 * event confirmed its target. Example: pending generation 7 with a failing request of generation 6
 * gives false, because the newer toggle owns the shown state.
 */
internal fun shouldRollbackDynamicPostLikeOnHttpError(
    pending: PendingDynamicPostLikeMutation?,
    mutationGeneration: Long
): Boolean = pending != null && pending.generation == mutationGeneration && !pending.wsConfirmed

/**
 * Returns null, which tells the caller to remove the entry, only when the pending record was
 * created by this request; a record from a newer toggle is handed back untouched.
 */
internal fun clearDynamicPostLikeMutationIfCurrent(
    pending: PendingDynamicPostLikeMutation?,
    mutationGeneration: Long
): PendingDynamicPostLikeMutation? = when {
    // Nothing pending, so the caller removes nothing and sees no mutation in flight.
    pending == null -> null
    // The generation matches, so this request owns the record and releases it.
    pending.generation == mutationGeneration -> null
    else -> pending
}

/**
 * A finished feed refresh acknowledges the view only when it succeeded and the page is on screen.
 */
internal fun shouldAcknowledgeDynamicPostRefresh(
    pageVisible: Boolean,
    refreshSucceeded: Boolean,
): Boolean = refreshSucceeded && shouldAcknowledgeDynamicPostView(pageVisible)

/**
 * IGNORE when the interactions list was never loaded, because nothing on screen needs refreshing;
 * DEFER while a load runs, so the caller marks a pending refresh for loadInteractions to replay;
 * START otherwise.
 */
internal fun dynamicPostInteractionRefreshDecision(
    initialized: Boolean,
    loading: Boolean,
): DynamicPostInteractionRefreshDecision = when {
    // Checked first, so a list that is loading but was never initialized is still ignored.
    !initialized -> DynamicPostInteractionRefreshDecision.IGNORE
    loading -> DynamicPostInteractionRefreshDecision.DEFER
    else -> DynamicPostInteractionRefreshDecision.START
}

/**
 * A lifecycle version must be positive, above any tombstone cutoff and strictly above the recorded
 * version. Example with recorded version 3 and no tombstone: 3 is rejected and 4 accepted; with
 * tombstone 10, version 10 is rejected and 11 accepted.
 */
internal fun shouldAcceptDynamicPostLifecycleVersion(
    dynamicPostId: String?,
    version: Long,
    currentVersion: Long,
    tombstoneVersion: Long?,
): Boolean {
    // A blank id or a version of zero or less can't be ordered, so it is rejected.
    if (dynamicPostId.isNullOrBlank() || version <= 0) return false
    // A deletion at or after this version has been seen, so nothing older or equal may bring the
    // post back.
    if (tombstoneVersion != null && version <= tombstoneVersion) return false
    // Strictly greater, so a replayed event with the same version is dropped.
    return version > currentVersion
}

/**
 * A detail mutation result applies only if the same post is still shown, the detail generation
 * hasn't moved through a reload or clear, and no access change happened since it was captured.
 */
internal fun shouldApplyDynamicPostDetailMutation(
    expectedDynamicPostId: String,
    expectedGeneration: Long,
    capturedAuthorizationEpoch: Long,
    currentDynamicPostId: String?,
    currentGeneration: Long,
    currentAuthorizationEpoch: Long,
): Boolean =
    expectedDynamicPostId == currentDynamicPostId &&
        expectedGeneration == currentGeneration &&
        shouldApplyDynamicPostNetworkResult(capturedAuthorizationEpoch, currentAuthorizationEpoch)

/**
 * Looser than the mutation check: it ignores generation, so a reloaded detail of the same post
 * still counts and the caller can refresh it silently instead of patching it.
 */
internal fun shouldApplyDynamicPostDetailTarget(
    expectedDynamicPostId: String,
    capturedAuthorizationEpoch: Long,
    currentDynamicPostId: String?,
    currentAuthorizationEpoch: Long,
): Boolean =
    expectedDynamicPostId == currentDynamicPostId &&
        shouldApplyDynamicPostNetworkResult(capturedAuthorizationEpoch, currentAuthorizationEpoch)

/**
 * Only an accepted request addressed to the signed-in user triggers a feed refresh.
 */
internal fun shouldRefreshDynamicPostsForFriendAgreement(
    agree: Boolean,
    eventRecipientUserId: Int,
    currentUserId: Long,
): Boolean = agree && shouldProcessDynamicPostRecipient(eventRecipientUserId, currentUserId)

/**
 * Async account work continues only if every condition holds: a positive user id, an unchanged
 * session epoch, the same user and a non-blank token equal to the current one. A re-login that
 * keeps the user id but changes the token still stops the work, and a missing account fails
 * because its token is null.
 */
internal fun shouldContinueDynamicPostAccountWork(
    capturedEpoch: Long,
    currentEpoch: Long,
    expectedUserId: Long,
    currentUserId: Long,
    expectedSessionToken: String,
    currentSessionToken: String?,
): Boolean = expectedUserId > 0L && capturedEpoch == currentEpoch &&
    expectedUserId == currentUserId && expectedSessionToken.isNotBlank() &&
    expectedSessionToken == currentSessionToken

// Replaces cards already present (keeping their position) and appends new ones in order.
internal fun mergeDynamicPostCards(
    existing: List<DynamicPostCardItem>,
    incoming: List<DynamicPostCardItem>,
): List<DynamicPostCardItem> {
    // Starts from a copy of the existing list so existing positions are kept.
    val merged = existing.toMutableList()
    // Maps each id to its index; if existing has a duplicate id, toMap keeps the last index.
    val indexById = existing.mapIndexed { index, item -> item.id to index }.toMap().toMutableMap()
    // Example: existing [A, B] and incoming [B', C] give [A, B', C].
    incoming.forEach { item ->
        val index = indexById[item.id]
        // The id is new, so the card is appended.
        if (index == null) {
            // Records the appended position, so a later duplicate in the same incoming page
            // overwrites it instead of appending again: incoming [C, C'] leaves one C' at the end.
            indexById[item.id] = merged.size
            merged += item
        } else {
            // A known id keeps its place and takes the incoming card.
            merged[index] = item
        }
    }
    // Existing cards that are absent from incoming are kept.
    return merged
}

/**
 * Clears the spinners only when the state still belongs to this request's generation and the
 * session hasn't changed; otherwise a newer refresh or account owns the flags and the state is
 * returned as is.
 */
internal fun finishInvalidatedDynamicPostRefresh(
    state: DynamicPostFeedState,
    requestGeneration: Long,
    requestSessionEpoch: Long,
    currentSessionEpoch: Long,
): DynamicPostFeedState =
    if (state.generation == requestGeneration && requestSessionEpoch == currentSessionEpoch){
        // Items, cursor and error stay as they are; only the loading flags are turned off.
        state.copy(refreshing = false, loadingMore = false)
    } else state

/**
 * Preserves only when the caller asked for it, the same post is already shown and its item has
 * loaded; a first load or a different post starts from an empty state.
 */
internal fun shouldPreserveDynamicPostDetailDuringRefresh(
    previous: DynamicPostDetailState,
    dynamicPostId: String,
    preserveExisting: Boolean,
): Boolean = preserveExisting && previous.dynamicPostId == dynamicPostId && previous.item != null

/**
 * The preserved path keeps the item and comments on screen without a spinner, clears the comment
 * cursor and loading flag, and moves to the new generation so in-flight comment pages from the old
 * one are dropped. Otherwise the state is rebuilt with only the id, a spinner and the generation.
 */
internal fun prepareDynamicPostDetailRefresh(
    previous: DynamicPostDetailState,
    dynamicPostId: String,
    generation: Long,
    preserveExisting: Boolean,
): DynamicPostDetailState =
    if (shouldPreserveDynamicPostDetailDuringRefresh(previous, dynamicPostId, preserveExisting)) previous.copy(
        loading = false,
        error = null,
        commentsCursor = null,
        commentsLoading = false,
        generation = generation,
    ) else DynamicPostDetailState(dynamicPostId = dynamicPostId, loading = true, generation = generation)

/**
 * Only a reset without preservation empties the list; paging keeps it, and a preserved reset keeps
 * the old comments until the first new page replaces them.
 */
internal fun dynamicPostCommentsAtRefreshStart(
    existing: List<DynamicPostComment>,
    reset: Boolean,
    preserveExistingOnReset: Boolean,
): List<DynamicPostComment> = if (reset && !preserveExistingOnReset) emptyList() else existing

/**
 * Reading interactions is acknowledged only while the page is visible.
 */
internal fun shouldAcknowledgeDynamicPostInteractions(
    pageVisible: Boolean,
): Boolean = pageVisible

/**
 * A feed view is acknowledged only while the page is visible.
 */
internal fun shouldAcknowledgeDynamicPostView(
    pageVisible: Boolean,
): Boolean = pageVisible

/**
 * Equality, not ordering: any bump of authorizationEpoch between capture and return invalidates
 * the result.
 */
internal fun shouldApplyDynamicPostNetworkResult(
    capturedAuthorizationEpoch: Long,
    currentAuthorizationEpoch: Long,
): Boolean = capturedAuthorizationEpoch == currentAuthorizationEpoch

/**
 * Only the newest red-dot request may apply; an older one finishing late is dropped.
 */
internal fun shouldApplyDynamicPostRedDot(
    capturedGeneration: Long,
    currentGeneration: Long,
): Boolean = capturedGeneration == currentGeneration

/**
 * The Int recipient is widened before comparing; a signed-out user (id 0) matches no event, not
 * even one addressed to 0.
 */
internal fun shouldProcessDynamicPostRecipient(
    eventRecipientUserId: Int,
    currentUserId: Long,
): Boolean = currentUserId > 0L && eventRecipientUserId.toLong() == currentUserId

/**
 * A tab is restarted for an event if it was loaded or has a request in flight; an unopened tab is
 * left for ensureLoaded.
 */
internal fun shouldRestartDynamicPostFeedForEvent(
    initialized: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
): Boolean = initialized || refreshing || loadingMore

/**
 * Shows the spinner when nothing is cached, when the user pulled to refresh, or when it is already
 * showing, so a restarted refresh doesn't hide it. Example: cached cards with a background refresh
 * give false, and the cards stay without a spinner.
 */
internal fun shouldShowDynamicPostRefreshIndicator(
    hasCachedItems: Boolean,
    userInitiated: Boolean,
    indicatorAlreadyVisible: Boolean,
): Boolean = !hasCachedItems || userInitiated || indicatorAlreadyVisible

/**
 * repository, _message, _likeMutating, pendingLikeMutations and isCurrent are internal so the
 * toggleLikeRequest extension in the same module can reach them.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class DynamicPostViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    internal val repository: DynamicPostRepository,
    private val chatRepository: ChatRepository,
    private val wsManager: WsManager,
    private val fileRepository: FileRepository,
    private val friendRepository: FriendRepository,
    val configManager: ConfigManager,
    private val accountManager: AccountManager,
) : ViewModel() {

    /**
     * Bumped by every change that can alter what the user may see: account reset, lost access,
     * author removal or restore, and refreshAuthoritative. Requests capture it at launch and
     * compare it on return.
     */
    internal var authorizationEpoch = 0L

    /**
     * The running draft upload batch; addDraftMedia drops new selections while it is active.
     */
    private var draftUploadJob: Job? = null

    /**
     * Set by the UI; markFriendsFeedViewed sends nothing while it is false.
     */
    @Volatile
    internal var friendsFeedVisible = false

    /**
     * Id of the newest loadFriends request; older responses and those started before an account
     * reset are ignored.
     */
    private var friendsGeneration = 0L

    /**
     * Cursor for the next interactions page; null means the first page.
     */
    private var interactionsCursor: String? = null

    /**
     * Bumped by each reset load, so results and finally blocks of older loads can recognise
     * themselves as stale.
     */
    private var interactionsGeneration = 0L

    /**
     * Stays false until the first reset load, and interaction refreshes are ignored until then.
     */
    private var interactionsInitialized = false

    /**
     * A refresh requested while a load was running; replayed in loadInteractions' finally.
     */
    private var interactionsRefreshPending = false

    /**
     * ORed across deferred requests, so one replay acknowledges if any of them asked to.
     */
    private var interactionsRefreshPendingAcknowledgeRead = false

    /**
     * Set by the UI; read acknowledgements are sent only while it is true.
     */
    @Volatile
    private var interactionsVisible = false

    /**
     * Each toggle takes the next value as its mutation id; the account reset also bumps it so
     * leftover requests can't match a new record.
     */
    private var likeMutationGeneration = 0L

    /**
     * The running publish; publishDraft refuses while it is active.
     */
    private var publishJob: Job? = null

    /**
     * Id of the newest red-dot request.
     */
    private var redDotGeneration = 0L

    /**
     * Starts at 1, and sessionEpoch begins equal to it.
     */
    internal val epochCounter = AtomicLong(1L)

    @Volatile
    internal var sessionEpoch = epochCounter.get()

    /**
     * The (user id, token) pair seen at construction, or null when no one is signed in.
     */
    @Volatile
    internal var observedAccountIdentity: Pair<Int, String>? =
        accountManager.getCurrentAccount()?.let { it.userId to it.token }

    /**
     * 0 when no account is present, which every account check here treats as signed out.
     */
    val currentUserId: Long
        get() = accountManager.getCurrentUserId()?.toLong() ?: 0L

    // Enabled unless the account explicitly turns dynamic posts off.
    val dynamicPostEnabled = accountManager.currentAccountFlow
        .map { it?.dynamicPostEnabled != false }
        .stateIn(viewModelScope, SharingStarted.Eagerly, accountManager.getCurrentAccount()?.dynamicPostEnabled != false)

    /**
     * The friends tab's feed; state(tab) hands it out for FRIENDS.
     */
    private val _friendsFeed = MutableStateFlow(DynamicPostFeedState())

    val friendsFeed: StateFlow<DynamicPostFeedState> = _friendsFeed.asStateFlow()

    /**
     * The favorites tab's feed; unfavoriting removes cards from it at once.
     */
    private val _favoritesFeed = MutableStateFlow(DynamicPostFeedState())

    val favoritesFeed: StateFlow<DynamicPostFeedState> = _favoritesFeed.asStateFlow()

    /**
     * One timeline per user id; an entry stays until the account reset, and refreshes touch only
     * users already present.
     */
    private val _userFeeds = MutableStateFlow<Map<Long, UserDynamicPostState>>(emptyMap())

    val userFeeds: StateFlow<Map<Long, UserDynamicPostState>> = _userFeeds.asStateFlow()

    /**
     * Only one detail is held; its generation keeps increasing across posts and clears, and async
     * detail, comment and mutation results compare against it.
     */
    internal val _detail = MutableStateFlow(DynamicPostDetailState())

    val detail: StateFlow<DynamicPostDetailState> = _detail.asStateFlow()

    private val _friends = MutableStateFlow<List<FriendDto>>(emptyList())

    val friends: StateFlow<List<FriendDto>> = _friends.asStateFlow()

    /**
     * Uploaded media waiting to be published, capped at MAX_MEDIA; the first item is the cover.
     */
    private val _draftMedia = MutableStateFlow<List<DynamicPostMediaItem>>(emptyList())

    val draftMedia: StateFlow<List<DynamicPostMediaItem>> = _draftMedia.asStateFlow()

    private val _uploading = MutableStateFlow(false)

    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    private val _publishing = MutableStateFlow(false)

    val publishing: StateFlow<Boolean> = _publishing.asStateFlow()

    private val _commenting = MutableStateFlow(false)

    val commenting: StateFlow<Boolean> = _commenting.asStateFlow()

    /**
     * Blocks a second like toggle until the first request releases its pending record.
     */
    internal val _likeMutating = MutableStateFlow(false)

    val likeMutating: StateFlow<Boolean> = _likeMutating.asStateFlow()

    /**
     * The newest unconfirmed like toggle per post id, consulted by socket events and by the
     * request's error path.
     */
    internal val pendingLikeMutations = mutableMapOf<String, PendingDynamicPostLikeMutation>()

    internal val _favoriteMutating = MutableStateFlow(false)

    val favoriteMutating: StateFlow<Boolean> = _favoriteMutating.asStateFlow()

    /**
     * Replaced only by a successful, newest red-dot response; errors keep the previous value.
     */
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

    /**
     * One-shot user message shown by the UI and cleared with clearMessage.
     */
    internal val _message = MutableStateFlow<String?>(null)

    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Post id to version cutoff: versions at or below it are refused, and Long.MAX_VALUE (used
     * after an own delete or a non-positive version) refuses every version.
     */
    internal val tombstones = mutableMapOf<String, Long>()

    /**
     * Posts whose delete request is still running; hidden from every network result until the
     * server answers.
     */
    private val pendingDeletions = mutableSetOf<String>()

    /**
     * The highest version seen per post; network items below it and lifecycle events not above it
     * are refused.
     */
    private val versions = mutableMapOf<String, Long>()

    /**
     * Bumped on each local like change per post; requestDetail compares it to notice a toggle
     * during its load.
     */
    private val likedStateRevisions = mutableMapOf<String, Long>()

    /**
     * Each observer launches its own coroutine in viewModelScope, so all start at construction and
     * stop when the view model is cleared.
     */
    init {
        // Account changes are collected first; the other collectors start right after.
        observeAccountChanges()
        observeDynamicPostEvents()
        observeConnectionRecovery()
    }

    // Starts a new session epoch whenever the signed-in account identity changes.
    private fun observeAccountChanges() {
        // distinctUntilChanged lets only a real switch of user or token through, so other field
        // changes on the same account don't reset anything.
        viewModelScope.launch {
            accountManager.currentAccountFlow
                .map { account -> account?.let { it.userId to it.token } }
                .distinctUntilChanged()
                .collect(AccountChangeCollector(this@DynamicPostViewModel))
        }
    }

    /**
     * Each stream is collected in its own coroutine because collect suspends, so one busy stream
     * can't hold back the others.
     */
    private fun observeDynamicPostEvents() {
        viewModelScope.launch { chatRepository.dynamicPostEvent.collect(DynamicPostEventCollector(this@DynamicPostViewModel)) }
        viewModelScope.launch {
            chatRepository.dynamicPostInteractionEvent.collect(DynamicPostInteractionEventCollector(this@DynamicPostViewModel))
        }
        viewModelScope.launch { chatRepository.timelineAuthoritativeRefresh.collect(AuthoritativeRefreshCollector(this@DynamicPostViewModel)) }
        viewModelScope.launch { chatRepository.friendRequestEvent.collect(FriendRequestHandledCollector(this@DynamicPostViewModel)) }
        viewModelScope.launch { chatRepository.friendRelationChangedEvent.collect(FriendRelationCollector(this@DynamicPostViewModel)) }
    }

    /**
     * The collector gets a fresh mutable boolean starting at false that it can keep across
     * connection state emissions.
     */
    private fun observeConnectionRecovery() {
        viewModelScope.launch {
            wsManager.connectionState.collect(ConnectionRecoveryCollector(Ref.BooleanRef(), this@DynamicPostViewModel))
        }
    }

    /**
     * Cancels the running upload and publish, empties every flow and map, and bumps the
     * generations and authorizationEpoch instead of resetting them, so responses of requests
     * started before the reset fail their equality checks. The visibility flags go false, so
     * nothing is acknowledged for the next account until the UI reports visibility again.
     */
    internal fun clearAllAccountState() {
        draftUploadJob?.cancel()
        draftUploadJob = null
        publishJob?.cancel()
        publishJob = null
        _friendsFeed.value = DynamicPostFeedState()
        _favoritesFeed.value = DynamicPostFeedState()
        _userFeeds.value = emptyMap()
        _detail.value = DynamicPostDetailState()
        _friends.value = emptyList()
        friendsGeneration += 1
        friendsFeedVisible = false
        interactionsVisible = false
        _draftMedia.value = emptyList()
        _uploading.value = false
        _publishing.value = false
        _commenting.value = false
        _likeMutating.value = false
        pendingLikeMutations.clear()
        likeMutationGeneration += 1
        _favoriteMutating.value = false
        _redDot.value = DynamicPostRedDot()
        redDotGeneration += 1
        _interactions.value = emptyList()
        _interactionsLoading.value = false
        _interactionsError.value = null
        _interactionsHasMore.value = false
        interactionsCursor = null
        interactionsInitialized = false
        interactionsRefreshPending = false
        interactionsRefreshPendingAcknowledgeRead = false
        _message.value = null
        tombstones.clear()
        pendingDeletions.clear()
        versions.clear()
        likedStateRevisions.clear()
        authorizationEpoch += 1L
    }

    /**
     * Does nothing if the tab has loaded or a refresh is running, so repeated calls while the
     * screen is resumed don't restart the load.
     */
    fun ensureLoaded(tab: DynamicPostFeedTab) {
        val current = state(tab).value
        if (!current.initialized && !current.refreshing) refresh(tab)
    }

    /**
     * Takes the next generation and captures both epochs, then marks the tab as refreshing before
     * launching, so loadMore and ensureLoaded see refreshing at once and older loads drop out by
     * generation. Items are copied unchanged, so cached cards stay visible while the cursor is
     * cleared.
     */
    fun refresh(tab: DynamicPostFeedTab, acknowledgeView: Boolean = true, userInitiated: Boolean = false) {
        val targetState = state(tab)
        val generation = targetState.value.generation + 1L
        val expectedSessionEpoch = sessionEpoch
        val expectedAuthorizationEpoch = authorizationEpoch
        targetState.update {
            it.copy(
                nextCursor = null,
                initialized = false,
                refreshing = true,
                refreshIndicatorVisible = shouldShowDynamicPostRefreshIndicator(
                    hasCachedItems = it.items.isNotEmpty(),
                    userInitiated = userInitiated,
                    indicatorAlreadyVisible = it.refreshIndicatorVisible
                ),
                loadingMore = false,
                error = null,
                paginationError = null,
                generation = generation
            )
        }
        // The fetch runs with the captured generation and epochs, and acknowledgeView is passed
        // through to it.
        viewModelScope.launch {
            refreshDynamicPostFeed(tab, expectedSessionEpoch, targetState, generation, expectedAuthorizationEpoch, acknowledgeView)
        }
    }

    /**
     * 屏幕处于 RESUMED 时为选中的标签运行：未加载时加载，收藏标签另刷新红点；挂起到被取消为止。
     */
    suspend fun observeFeedTab(tab: DynamicPostFeedTab) {
        ensureLoaded(tab)
        if (tab == DynamicPostFeedTab.FAVORITES) loadRedDot()
        awaitCancellation()
    }

    /**
     * Refuses while a page or refresh is in flight or when no more pages exist. The snapshot's
     * generation goes to the task, so a refresh started meanwhile makes its page stale.
     */
    fun loadMore(tab: DynamicPostFeedTab) {
        val target = state(tab)
        val current = target.value
        if (current.loadingMore || current.refreshing || !current.hasMore) return
        target.update { it.copy(loadingMore = true, paginationError = null) }
        // LoadMoreTask receives the snapshot, the target flow and both epochs, and is invoked
        // inside the launched coroutine.
        val loadMore = LoadMoreTask(tab, this, sessionEpoch, current, target, current.generation, authorizationEpoch)
        viewModelScope.launch { loadMore(this) }
    }

    /**
     * Kept in the feed state; refresh copies the state, so the position survives a reload.
     */
    fun rememberScroll(tab: DynamicPostFeedTab, index: Int, offset: Int) {
        state(tab).update {
            it.copy(
                scrollIndex = index,
                scrollOffset = offset
            )
        }
    }

    fun setFriendsFeedVisible(visible: Boolean) {
        friendsFeedVisible = visible
    }

    /**
     * Becoming visible with a loaded, non-empty list marks it read at once; an empty or unloaded
     * list has nothing to acknowledge.
     */
    fun setInteractionsVisible(visible: Boolean) {
        interactionsVisible = visible
        if (visible && interactionsInitialized && _interactions.value.isNotEmpty()) {
            markInteractionsRead(sessionEpoch)
        }
    }

    /**
     * Without force, skips a user whose timeline is loading or already has items; a loaded but
     * empty timeline is fetched again.
     */
    fun loadUserDynamicPosts(userId: Long, force: Boolean = false) {
        val previous = _userFeeds.value[userId]
        if (!force && previous != null && (previous.loading || previous.items.isNotEmpty())) return
        // Per-user generation: a newer load or a forced reload makes this response stale.
        val generation = (previous?.generation ?: 0L) + 1L
        val epoch = sessionEpoch
        val authEpoch = authorizationEpoch
        // Previous items are kept while loading; only the paging and error fields reset.
        updateUser(userId) {
            (previous ?: UserDynamicPostState(userId)).copy(
                nextCursor = null,
                hasMore = false,
                loading = true,
                loadingMore = false,
                error = null,
                paginationError = null,
                generation = generation
            )
        }
        viewModelScope.launch {
            // A null cursor asks for the first page.
            val result = repository.userDynamicPosts(epoch, userId, null)
            // Dropped when the entry vanished in an account reset, the session changed or a newer
            // load started.
            val current = _userFeeds.value[userId] ?: return@launch
            if (!isCurrent(result, epoch) || current.generation != generation) return@launch
            // Access changed meanwhile, so the page may hold posts the user can no longer see.
            if (!shouldApplyDynamicPostNetworkResult(authEpoch, authorizationEpoch)) return@launch
            when (val resource = result.resource) {
                is Resource.Success -> {
                    val data = resource.data ?: return@launch
                    // The first page replaces the items completely, after tombstone, deletion and
                    // version filtering.
                    updateUser(userId) { current.copy(
                        items = filterAuthoritative(data.items), owner = data.owner,
                        nextCursor = data.next_cursor, hasMore = data.has_more, loading = false
                    ) }
                }
                is Resource.Error -> updateUser(userId) { current.copy(loading = false, error = resource.message) }
                else -> Unit
            }
        }
    }

    /**
     * Needs a loaded entry with more pages and no load in flight.
     */
    fun loadMoreUserDynamicPosts(userId: Long) {
        val current = _userFeeds.value[userId] ?: return
        if (!current.hasMore || current.loading || current.loadingMore) return
        val epoch = sessionEpoch
        val authEpoch = authorizationEpoch
        updateUser(userId) { current.copy(loadingMore = true, paginationError = null) }
        viewModelScope.launch {
            // The snapshot's cursor continues from the last applied page.
            val result = repository.userDynamicPosts(epoch, userId, current.nextCursor)
            val latest = _userFeeds.value[userId] ?: return@launch
            // A forced reload bumps the generation, so a page continuing the old list is dropped.
            if (!isCurrent(result, epoch) || latest.generation != current.generation) return@launch
            if (!shouldApplyDynamicPostNetworkResult(authEpoch, authorizationEpoch)) return@launch
            when (val resource = result.resource) {
                is Resource.Success -> {
                    val data = resource.data ?: return@launch
                    updateUser(userId) {
                        // mergeUnique filters the existing items again, so posts deleted since the
                        // last page disappear here.
                        latest.copy(
                            items = mergeUnique(latest.items, filterAuthoritative(data.items)),
                            owner = latest.owner ?: data.owner,
                            nextCursor = data.next_cursor,
                            hasMore = data.has_more,
                            loadingMore = false
                        )
                    }
                }
                is Resource.Error -> updateUser(userId) { latest.copy(loadingMore = false, paginationError = resource.message) }
                else -> Unit
            }
        }
    }

    /**
     * A visible load: spinner and empty state unless the same post is already shown and preserved.
     */
    fun loadDetail(dynamicPostId: String) {
        requestDetail(dynamicPostId, preserveExisting = false)
    }

    /**
     * Keeps the shown detail and comments while reloading, and hides errors other than lost
     * access.
     */
    internal fun refreshDetailSilently(dynamicPostId: String) {
        requestDetail(dynamicPostId, preserveExisting = true)
    }

    /**
     * Loads one post into the detail state; stale, rejected or inaccessible responses are handled
     * without overwriting newer state.
     */
    private fun requestDetail(dynamicPostId: String, preserveExisting: Boolean) {
        // A deleted or deleting post is never reloaded, so it can't reappear.
        if (dynamicPostId in tombstones || dynamicPostId in pendingDeletions) return
        val previousDetail = _detail.value
        val preserveVisibleDetail = shouldPreserveDynamicPostDetailDuringRefresh(
            previous = previousDetail,
            dynamicPostId = dynamicPostId,
            preserveExisting = preserveExisting
        )
        // detail exposes the same flow as _detail, so this is the current generation plus one.
        val generation = detail.value.generation + 1L
        val epoch = sessionEpoch
        val authEpoch = authorizationEpoch
        // Captured so a like toggled during the request can be detected when it returns.
        val likeRevision = likedStateRevisions[dynamicPostId] ?: 0L
        // Set synchronously, so requests for the previous generation are already stale before this
        // one starts.
        _detail.value = prepareDynamicPostDetailRefresh(
            previous = previousDetail,
            dynamicPostId = dynamicPostId,
            generation = generation,
            preserveExisting = preserveVisibleDetail
        )
        viewModelScope.launch {
            val result = repository.detail(epoch, dynamicPostId)
            // A newer detail request or clear changed the generation, or the session changed.
            if (!isCurrent(result, epoch) || _detail.value.generation != generation) return@launch
            if (!shouldApplyDynamicPostNetworkResult(authEpoch, authorizationEpoch)) return@launch
            when (val resource = result.resource) {
                is Resource.Success -> {
                    var item = resource.data
                    // A null body or a refused version only stops the spinner; the shown item
                    // stays.
                    if (item == null || !acceptNetworkItem(item.id, item.version)) {
                        _detail.update { it.copy(
                            loading = false
                        ) }
                        return@launch
                    }
                    // For a silent refresh this is the still visible copy carrying the local like
                    // state.
                    val preservedItem = _detail.value.item
                        ?.takeIf { it.id == dynamicPostId }
                    // A local like toggle happened while loading: keep its like state over the server copy.
                    if ((likedStateRevisions[dynamicPostId] ?: 0L) != likeRevision && preservedItem != null) {
                        // Only the like fields come from the local copy; everything else is the
                        // server's.
                        item = item.copy(like_count = preservedItem.like_count, liked = preservedItem.liked)
                    }
                    _detail.update { it.copy(
                        loading = false,
                        error = null,
                        item = item
                    ) }
                    // Comments are reloaded after the item; preservation follows whether the
                    // detail was kept, so visible comments stay until the new page replaces them.
                    loadComments(
                        dynamicPostId = dynamicPostId,
                        reset = true,
                        preserveExistingOnReset = preserveVisibleDetail
                    )
                }
                is Resource.Error -> {
                    // 403, 404 or a matching message removes the post everywhere and bumps the
                    // authorization epoch.
                    if (isAccessLoss(resource)) {
                        revokeAccess(dynamicPostId)
                    } else if (preserveVisibleDetail) {
                        // Keep the already visible detail readable during silent reconciliation.
                        _detail.update { it.copy(
                            loading = false
                        ) }
                    } else {
                        _detail.update {
                            it.copy(
                                loading = false,
                                error = resource.message
                            )
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Loads a comment page for the shown post, from the start when reset is set.
     */
    fun loadComments(dynamicPostId: String, reset: Boolean = false, preserveExistingOnReset: Boolean = false) {
        val current = _detail.value
        // && binds tighter than ||, so a reset always passes the has-more check while paging needs
        // commentsHasMore; another post or a running load stops both.
        if (current.dynamicPostId != dynamicPostId || current.commentsLoading || !reset && !current.commentsHasMore) return
        val requestEpoch = sessionEpoch
        val requestAuthorizationEpoch = authorizationEpoch
        // Comment pages are tied to the detail generation, so a new detail load drops them.
        val requestGeneration = current.generation
        // A reset starts from the first page; paging continues from the stored cursor.
        val cursor = if (reset) null else current.commentsCursor
        _detail.update {
            it.copy(
                comments = dynamicPostCommentsAtRefreshStart(it.comments, reset, preserveExistingOnReset),
                commentsLoading = true,
                commentsError = null
            )
        }
        viewModelScope.launch {
            val scopedResult = repository.comments(requestEpoch, dynamicPostId, cursor)
            // Stale session, newer detail generation or changed access drops the page.
            if (!isCurrent(scopedResult, requestEpoch) || _detail.value.generation != requestGeneration || !shouldApplyDynamicPostNetworkResult(requestAuthorizationEpoch, authorizationEpoch)) return@launch
            when (val result = scopedResult.resource) {
                is Resource.Success -> {
                    // A success without data returns without applying anything.
                    val page = result.data ?: return@launch
                    _detail.update {
                        it.copy(
                            comments = if (reset) page.items else mergeComments(it.comments, page.items),
                            commentsCursor = page.next_cursor,
                            commentsHasMore = page.has_more,
                            commentsLoading = false
                        )
                    }
                }
                is Resource.Error -> {
                    // Comments already on screen stay; only the error and flag change.
                    _detail.update { it.copy(commentsLoading = false, commentsError = result.message) }
                }
                else -> Unit
            }
        }
    }

    /**
     * No post is selected afterwards, and the bumped generation makes in-flight detail and comment
     * results stale.
     */
    fun clearDetail() {
        _detail.value = DynamicPostDetailState(generation = _detail.value.generation + 1L)
    }

    /**
     * Optimistically flips the like, records a pending mutation with a fresh id, bumps the post's
     * like revision and updates the detail and card counts before the request starts. Only one
     * toggle runs at a time across all posts. Example: liked false with count 4 shows liked true
     * with count 5 until the server answers.
     */
    fun toggleLike() {
        if (_likeMutating.value) return
        val item = _detail.value.item ?: return
        val requestEpoch = sessionEpoch
        val requestGeneration = _detail.value.generation
        val requestAuthorizationEpoch = authorizationEpoch
        val targetState = !item.liked
        // Prefix increment: each toggle gets a new, larger id that its request and finally block
        // compare against.
        val mutationId = ++likeMutationGeneration
        pendingLikeMutations[item.id] = PendingDynamicPostLikeMutation(mutationId, targetState)
        val updated = item.copy(
            liked = targetState,
            like_count = (item.like_count + if (item.liked) -1 else 1).coerceAtLeast(0)
        )
        _likeMutating.value = true
        // Makes an in-flight detail load keep this local like state instead of the server copy.
        likedStateRevisions[item.id] = (likedStateRevisions[item.id] ?: 0L) + 1L
        // Cards only receive the new like count.
        replaceDetailAndCounts(updated)
        // The original item goes to the request, so a failure can restore it.
        viewModelScope.launch { toggleLikeRequest(item, requestEpoch, mutationId, requestGeneration, requestAuthorizationEpoch) }
    }

    /**
     * Optimistically flips the favorite flag before the request; unfavoriting also drops the card
     * from the favorites feed at once.
     */
    fun toggleFavorite() {
        if (_favoriteMutating.value) return
        val item = _detail.value.item ?: return
        // Only adding is blocked for own posts; an own post that is already favorited can still be
        // unfavorited.
        if (item.user_id == currentUserId && !item.favorited) {
            _message.value = "不能收藏自己的动态"
            return
        }
        val requestEpoch = sessionEpoch
        val requestGeneration = _detail.value.generation
        val requestAuthorizationEpoch = authorizationEpoch
        _favoriteMutating.value = true
        _detail.update {
            it.copy(item = item.copy(favorited = !item.favorited))
        }
        // item is the state before the flip, so favorited here means the user is removing it.
        if (item.favorited) removeFromFavorites(item.id)
        viewModelScope.launch { toggleFavoriteRequest(item, requestEpoch, requestGeneration, requestAuthorizationEpoch) }
    }

    /**
     * Posts a trimmed comment; blank text or a comment already in flight is ignored.
     */
    fun comment(content: String, replyToCommentId: String?, onResult: (Boolean) -> Unit = {}) {
        val item = _detail.value.item ?: return
        if (content.isBlank() || _commenting.value) return
        val requestEpoch = sessionEpoch
        val requestGeneration = _detail.value.generation
        val requestAuthorizationEpoch = authorizationEpoch
        // Set before launch, so a second tap is refused at once.
        _commenting.value = true
        viewModelScope.launch {
            try {
                val scopedResult = repository.comment(requestEpoch, item.id, content.trim(), replyToCommentId)
                // Dropped when the session changed or the detail no longer targets this post, or
                // it was deleted or access changed.
                if (!isCurrent(scopedResult, requestEpoch) || !isCurrentDetailTarget(item.id, requestAuthorizationEpoch)) return@launch
                when (val result = scopedResult.resource) {
                    is Resource.Success -> {
                        // With the same generation the new comment is placed first, any duplicate
                        // id removed and the count raised by one; after a reload of the same post
                        // a silent refresh brings the server's copy instead.
                        if (isCurrentDetailMutation(item.id, requestGeneration, requestAuthorizationEpoch)) {
                            result.data?.let { comment ->
                                _detail.update {
                                    it.copy(
                                        item = it.item?.copy(comment_count = it.item.comment_count + 1),
                                        comments = listOf(comment) + it.comments.filterNot { existing -> existing.id == comment.id }
                                    )
                                }
                            }
                            mutateCard(item.id) { card ->
                                card.copy()
                            }
                        } else {
                            refreshDetailSilently(item.id)
                        }
                        // Reported as success in both branches, since the server accepted the
                        // comment.
                        onResult(true)
                    }
                    is Resource.Error -> {
                        _message.value = result.message
                        onResult(false)
                    }
                    else -> Unit
                }
            } finally {
                // Cleared only within the same session; the account reset clears it otherwise.
                if (requestEpoch == sessionEpoch) _commenting.value = false
            }
        }
    }

    /**
     * Optimistically removes a comment and rolls back to a snapshot if the server refuses.
     */
    fun deleteComment(commentId: String) {
        val item = _detail.value.item ?: return
        // The whole detail state is kept, so a rollback restores the comments and the count.
        val beforeDelete = _detail.value
        val capturedGeneration = beforeDelete.generation
        val capturedAuthorizationEpoch = authorizationEpoch

        // Optimistic removal; restored from the snapshot if the server rejects it.
        _detail.update { current ->
            current.copy(
                comments = current.comments.filterNot { it.id == commentId },
                item = current.item?.copy(comment_count = (current.item.comment_count - 1).coerceAtLeast(0))
            )
        }

        // Captured after the optimistic update; session checks use it.
        val capturedSessionEpoch = sessionEpoch
        viewModelScope.launch {
            val result = repository.deleteComment(capturedSessionEpoch, commentId)
            // A result from a previous session touches nothing.
            if (!isCurrent(result, capturedSessionEpoch)) return@launch

            // On error the snapshot returns only if the detail generation is unchanged, and the
            // message is shown either way. On success after a reload of the same post, a silent
            // refresh replaces the now outdated detail.
            when (result.resource) {
                is Resource.Error -> {
                    if (isCurrentDetailMutation(item.id, capturedGeneration, capturedAuthorizationEpoch)) _detail.value = beforeDelete
                    _message.value = result.resource.message
                }
                else -> if (!isCurrentDetailMutation(item.id, capturedGeneration, capturedAuthorizationEpoch) && isCurrentDetailTarget(item.id, capturedAuthorizationEpoch)) refreshDetailSilently(item.id)
            }
        }
    }

    /**
     * Hides the post everywhere before the request, and pendingDeletions keeps reloads from adding
     * it back meanwhile. The detail for it becomes an empty state without an error.
     */
    fun deleteDynamicPost(dynamicPostId: String, onDeleted: () -> Unit = {}) {
        val capturedSessionEpoch = sessionEpoch
        pendingDeletions += dynamicPostId
        removeEverywhere(dynamicPostId, detailError = null)

        viewModelScope.launch {
            // The delete is sent with the session captured before the optimistic removal.
            val result = repository.delete(capturedSessionEpoch, dynamicPostId)
            // A result from a previous session changes nothing, and the post stays in
            // pendingDeletions.
            if (!isCurrent(result, capturedSessionEpoch)) return@launch
            when (result.resource) {
                is Resource.Error -> {
                    // Unhiding alone wouldn't restore the removed cards, so refreshAuthoritative
                    // refetches every loaded list and the detail.
                    pendingDeletions -= dynamicPostId
                    _message.value = result.resource.message
                    refreshAuthoritative()
                }
                else -> {
                    pendingDeletions -= dynamicPostId
                    // Long.MAX_VALUE refuses every later version, so no network result can bring
                    // the post back; onDeleted runs only here.
                    tombstone(dynamicPostId, Long.MAX_VALUE)
                    onDeleted()
                }
            }
        }
    }

    /**
     * Sends a new visibility for a post and refreshes what may have changed.
     */
    fun updateVisibility(
        dynamicPostId: String,
        visibility: Int,
        visibleUserIds: List<Long>,
        excludeUserIds: List<Long>
    ) {
        // Captured before the request so the result can tell whether the detail moved on.
        val capturedSessionEpoch = sessionEpoch
        val capturedGeneration = _detail.value.generation
        val capturedAuthorizationEpoch = authorizationEpoch
        viewModelScope.launch {
            // Selected users go only with visibility 2 and exclusions only with 3, matching
            // publishDraft.
            val result = repository.updateVisibility(
                capturedSessionEpoch, dynamicPostId, visibility,
                visibleUserIds = if (visibility == 2) visibleUserIds else emptyList(),
                excludeUserIds = if (visibility == 3) excludeUserIds else emptyList()
            )
            // A result from a previous session changes nothing.
            if (!isCurrent(result, capturedSessionEpoch)) return@launch
            // After success the detail is refreshed silently if it still shows this request's
            // generation; otherwise everything is refreshed, but only if access hasn't changed
            // since.
            when (result.resource) {
                is Resource.Error -> _message.value = result.resource.message
                else -> if (isCurrentDetailMutation(dynamicPostId, capturedGeneration, capturedAuthorizationEpoch)) refreshDetailSilently(dynamicPostId) else if (shouldApplyDynamicPostNetworkResult(capturedAuthorizationEpoch, authorizationEpoch)) refreshAuthoritative()
            }
        }
    }

    /**
     * Failures leave the previous friend list; only the newest request in the same session may
     * replace it.
     */
    fun loadFriends() {
        val capturedSessionEpoch = sessionEpoch
        val request = ++friendsGeneration
        viewModelScope.launch {
            // fetchFriendList takes no session epoch, so the session is checked here against the
            // captured value.
            val result = friendRepository.fetchFriendList()
            val data = if (result is Resource.Success) result.data else null
            // A later loadFriends or account reset bumps friendsGeneration and voids this
            // response.
            if (data != null && capturedSessionEpoch == sessionEpoch && request == friendsGeneration) {
                _friends.value = data
            }
        }
    }

    companion object {
        /**
         * Upload scope for both media and video cover files.
         */
        private const val DYNAMIC_UPLOAD_SCOPE = "dynamic_posts"
        /**
         * Draft size cap; both selection and the merge after upload enforce it.
         */
        private const val MAX_MEDIA = 9
    }

    /**
     * Uploads picked media into the draft: extract video covers, upload the originals, upload
     * covers for the videos that succeeded, then build draft items and report partial loss. Each
     * step rechecks the account. Example: 7 items in the draft and 4 picked gives 2 taken and the
     * other 2 dropped.
     */
    fun addDraftMedia(uris: List<Uri>) {
        val available = (MAX_MEDIA - _draftMedia.value.size).coerceAtLeast(0)
        val selected = uris.take(available)
        if (selected.isEmpty()) return
        // Only one draft upload batch may run at a time.
        if (draftUploadJob?.isActive == true) return
        // Captured once; every later step must still match this session, user and token.
        val epoch = sessionEpoch
        val uploadUserId = currentUserId
        val uploadSessionToken = accountManager.getCurrentAccount()?.token ?: ""
        // A signed-out user fails here because the user id is 0.
        if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) {
            _message.value = "请先登录"
            return
        }

        // Runs in viewModelScope; the finally block clears the flag, temp files and the job
        // reference.
        draftUploadJob = viewModelScope.launch {
            _uploading.value = true
            // Cover files made during extraction, deleted in finally whatever the outcome.
            val tempFiles = mutableListOf<File>()
            try {
                // The code indexes uploadTasks by positions in selected, so it relies on one task
                // per selected URI in the same order.
                val uploadTasks = fileRepository.prepareContentUriUploadTasks(
                    selected,
                    DYNAMIC_UPLOAD_SCOPE
                )

                // Pairs of task index and extracted video metadata; images and unreadable videos
                // add nothing.
                val prepared = mutableListOf<Pair<Int, VideoMetadata>>()
                uploadTasks.forEachIndexed { index, task ->
                    if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                    // A cover file is kept for deletion whether or not its upload happens later.
                    val metadata = if (task.mimeType.startsWith("video/")) {
                        VideoThumbnailExtractor.extract(appContext, task.uri)?.also { tempFiles += it.coverFile }
                    } else {
                        null
                    }
                    if (metadata != null) {
                        prepared += index to metadata
                    }
                }
                // Keyed by the task index for lookups during cover mapping and assembly.
                val preparedMap = prepared.toMap()
                // A switch during extraction stops the batch before anything is uploaded.
                if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                // One video without metadata aborts the whole batch, since a video needs a cover
                // to enter the draft.
                val hasUnreadableVideo = selected.indices.any { index ->
                    uploadTasks[index].mimeType.startsWith("video/") && !preparedMap.containsKey(index)
                }
                if (hasUnreadableVideo) {
                    _message.value = "有视频无法读取，请重新选择"
                    return@launch
                }

                // The lambda lets the repository check the account while uploading.
                val uploadFlow =
                    fileRepository.uploadContentUrisBatch(uploadTasks) {
                        isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)
                    }

                // The first non-loading emission is the batch's final result.
                val originalResult = uploadFlow.first { it !is Resource.Loading }
                if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                // A failed batch shows its message or a fallback and adds nothing.
                val uploaded = when (originalResult) {
                    is Resource.Success -> originalResult.data ?: emptyList()
                    else -> {
                        _message.value = originalResult.message ?: "媒体上传失败"
                        return@launch
                    }
                }
                // Transport failure is a list of a different length or any null entry.
                val hasTransportFailure = uploaded.size != selected.size || uploaded.any { it == null }

                // Covers are uploaded only for videos whose original succeeded; sorting lines the
                // cover results up with their videos.
                val videoIndexesWithCovers = preparedMap.keys.filter { index -> uploaded.getOrNull(index) != null }.sorted()
                val coverTasks = videoIndexesWithCovers.map { index ->
                    FileRepository.UploadTask(preparedMap.getValue(index).coverFile, DYNAMIC_UPLOAD_SCOPE, "image/jpeg")
                }
                // No videos, so no cover upload and an empty cover list.
                val coverUploads = if (coverTasks.isNotEmpty()) {
                    val coverBatch = fileRepository.uploadFilesBatch(coverTasks) {
                        isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)
                    }
                    val result = coverBatch.first { it !is Resource.Loading }
                    if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch
                    when (result) {
                        is Resource.Success -> result.data ?: emptyList()
                        else -> {
                            _message.value = result.message ?: "视频封面上传失败"
                            return@launch
                        }
                    }
                } else {
                    emptyList()
                }
                // Cover result i belongs to the i-th video index. Example: videos at 1 and 4 both
                // uploaded give cover tasks for 1 and 4; result 0 maps to 1, result 1 to 4, and a
                // missing result maps to null.
                val coverMap = videoIndexesWithCovers.mapIndexed { coverIndex, originalIndex ->
                    originalIndex to coverUploads.getOrNull(coverIndex)
                }.toMap()
                // Any video left without a cover counts as a failure for the final message.
                val hasCoverFailure = videoIndexesWithCovers.any { index -> coverMap[index] == null }

                // Builds draft items in selection order, skipping failed uploads.
                val uploadedMedia = uploaded.mapIndexedNotNull { index, info ->
                    if (info == null) return@mapIndexedNotNull null
                    val metadata = preparedMap[index]
                    val coverInfo = coverMap[index]
                    // 视频封面是必备展示资源；缺封面的视频不进入草稿。
                    if (metadata != null && coverInfo == null) return@mapIndexedNotNull null
                    // The type comes from the task's MIME type.
                    val type = if (uploadTasks[index].mimeType.startsWith("video/")) "video" else "image"
                    // Videos use the cover's key as thumbnail, images the server thumbnail;
                    // duration is multiplied by 1000 into duration_ms, so 12 becomes 12000 and
                    // images get 0.
                    DynamicPostMediaItem(
                        type = type,
                        storage_key = info.storage_key,
                        thumbnail_key = if (metadata == null) info.thumbnail_key else coverInfo?.storage_key,
                        cover_storage_key = coverInfo?.storage_key,
                        width = info.image_width,
                        height = info.image_height,
                        duration_ms = (metadata?.duration ?: 0).toLong() * 1_000L,
                        file_id = info.id.toString(),
                        cover_file_id = coverInfo?.id?.toString()
                    )
                }
                // A last check before writing, so another account's draft never receives these
                // items.
                if (!isCurrentAccountWork(epoch, uploadUserId, uploadSessionToken)) return@launch

                // The cap is reapplied in case the draft grew during the upload.
                _draftMedia.update { (it + uploadedMedia).take(MAX_MEDIA) }
                // Any loss is reported, with one message when nothing made it and another when
                // some did.
                if (hasTransportFailure || hasCoverFailure || uploadedMedia.size != selected.size) {
                    _message.value = when {
                        uploadedMedia.isEmpty() -> "媒体上传失败，请重新选择"
                        else -> "部分媒体上传失败，请重新选择失败项"
                    }
                }
            } finally {
                // The flag is cleared only for the same session, while the temp files are always
                // deleted.
                if (epoch == sessionEpoch) _uploading.value = false
                tempFiles.forEach { it.delete() }
                // 只有当前 Job 自己清空引用
                if (draftUploadJob === coroutineContext[Job]) draftUploadJob = null
            }
        }
    }

    /**
     * An out-of-range index leaves the list unchanged.
     */
    fun removeDraftMedia(index: Int) {
        _draftMedia.update { list -> list.filterIndexed { i, _ -> i != index } }
    }

    /**
     * Invalid or equal indices keep the list; otherwise the item moves and the others shift.
     * Example: [A, B, C] moving 2 to 0 gives [C, A, B].
     */
    fun moveDraftMedia(from: Int, to: Int) {
        _draftMedia.update { list ->
            if (from < 0 || from >= list.size || to < 0 || to >= list.size || from == to) {
                list
            } else {
                list.toMutableList().apply {
                    add(to, removeAt(from))
                }
            }
        }
    }

    /**
     * The first item is the cover, so the chosen one moves to the front; 0 or a negative index is
     * a no-op.
     */
    fun setDraftCover(index: Int) {
        if (index > 0) moveDraftMedia(index, 0)
    }

    /**
     * Ignored while an upload or publish runs.
     */
    fun clearDraft() {
        if (_uploading.value || _publishing.value) return
        _draftMedia.value = emptyList()
    }

    /**
     * Validates the draft, publishes it for the current account and on success inserts the new
     * post and empties the draft; onResult gets the outcome only while the account still matches.
     */
    fun publishDraft(
        title: String,
        content: String,
        visibility: Int,
        visibleUserIds: List<Long>,
        excludeUserIds: List<Long>,
        onResult: (Boolean) -> Unit
    ) {
        // Refused during an upload or while another publish is active.
        if (_uploading.value || _publishing.value || publishJob?.isActive == true) return
        // The policy returns an error message, or null when title, content and media are valid.
        val validationError = DynamicPostDraftPolicy.validate(title, content, _draftMedia.value)
        if (validationError != null) {
            _message.value = validationError
            return
        }
        val epoch = sessionEpoch
        val expectedUserId = currentUserId
        val expectedSessionToken = accountManager.getCurrentAccount()?.token.orEmpty()
        if (!isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken)) {
            _message.value = "请先登录"
            return
        }
        // Media missing a file id is sent with an empty id.
        val publishMedia = _draftMedia.value.map {
            DynamicPostPublishMedia(
                it.type,
                it.file_id ?: "",
                it.cover_file_id
            )
        }
        // Set before the job exists, so a second call is refused at once.
        _publishing.value = true
        // Started lazily, so publishJob is assigned before the body runs. The viewModelScope
        // dispatcher runs an eager launch until its first suspension, so a body that returned at
        // once would reach finally before publishJob was set, and _publishing would stay true.
        val currentJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                if (!isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken)) return@launch
                // Visibility 2 publishes to the selected users only, 3 to all friends except the excluded ones.
                val result = repository.publish(
                    epoch,
                    title.trim(),
                    content.trim(),
                    publishMedia,
                    visibility,
                    if (visibility == 2) visibleUserIds else emptyList(),
                    if (visibility == 3) excludeUserIds else emptyList()
                )
                if (!isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken) || !isCurrent(result, epoch)) return@launch
                // Success inserts the card and empties the draft; an error shows its message and
                // keeps the draft.
                when (val state = result.resource) {
                    is Resource.Success -> {
                        state.data?.let { insertPublished(it) }
                        _draftMedia.value = emptyList()
                        onResult(true)
                    }
                    is Resource.Error -> {
                        _message.value = state.message
                        onResult(false)
                    }
                    else -> Unit
                }
            } finally {
                // Only the job recorded in publishJob resets it and the flag, and the flag only
                // for the same account.
                val completedJob = coroutineContext[Job]
                if (publishJob === completedJob) {
                    publishJob = null
                    if (isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken)) {
                        _publishing.value = false
                    }
                }
            }
        }
        publishJob = currentJob
        currentJob.start()
    }

    /**
     * Skipped when signed out or when the account has dynamic posts turned off.
     */
    fun loadRedDot() {
        if (accountManager.getCurrentUserId() == null || !dynamicPostEnabled.value) return
        val epoch = sessionEpoch
        // Taken before the request, so a later call makes this response stale.
        val generation = redDotGeneration + 1L
        redDotGeneration = generation
        viewModelScope.launch {
            val result = repository.redDot(epoch)
            // Only the most recent request may update the red dot.
            if (!isCurrent(result, epoch) ||
                !shouldApplyDynamicPostRedDot(generation, redDotGeneration)
            ) return@launch
            val state = result.resource
            // Errors keep the previous red dot.
            if (state is Resource.Success) {
                state.data?.let { _redDot.value = it }
            }
        }
    }

    /**
     * Sends a feed view acknowledgement only while the friends feed is visible and a user is
     * signed in.
     */
    internal fun markFriendsFeedViewed() {
        if (!friendsFeedVisible || accountManager.getCurrentUserId() == null) return
        val epoch = sessionEpoch
        viewModelScope.launch {
            // The result is ignored; the red dot is reloaded afterwards only if the session and
            // visibility still hold.
            repository.view(epoch)
            if (epoch == sessionEpoch && friendsFeedVisible) loadRedDot()
        }
    }

    /**
     * Like markFriendsFeedViewed, for interactions: only while visible and in the captured
     * session.
     */
    private fun markInteractionsRead(epoch: Long) {
        if (!interactionsVisible || epoch != sessionEpoch) return
        viewModelScope.launch {
            repository.readInteractions(epoch)
            if (epoch == sessionEpoch && interactionsVisible) loadRedDot()
        }
    }

    /**
     * A reset clears the list, the cursor and the generation; a page continues from the cursor.
     * Refused while a load runs or when paging has no more pages.
     */
    fun loadInteractions(reset: Boolean = true, acknowledgeRead: Boolean = true) {
        if (_interactionsLoading.value || (!reset && !_interactionsHasMore.value)) return
        val epoch = sessionEpoch
        if (reset) {
            // From here on, interaction refreshes from events and access changes take effect.
            interactionsInitialized = true
            interactionsCursor = null
            interactionsGeneration += 1L
            _interactions.value = emptyList()
        }
        // Read after a possible reset, so paging keeps the current generation and a reset gets the
        // new one.
        val generation = interactionsGeneration
        val accessEpoch = authorizationEpoch
        _interactionsError.value = null
        _interactionsLoading.value = true
        viewModelScope.launch {
            try {
                // The cursor field is read when the request is sent, which is null after a reset.
                val scoped = repository.interactions(epoch, interactionsCursor)
                // Results from an older session, page generation or authorization are dropped.
                if (!isCurrent(scoped, epoch) || generation != interactionsGeneration || !shouldApplyDynamicPostNetworkResult(accessEpoch, authorizationEpoch)) {
                    return@launch
                }
                when (val result = scoped.resource) {
                    is Resource.Success -> {
                        val page = result.data ?: return@launch
                        // Pages append, with duplicate ids collapsed to their first occurrence.
                        _interactions.update { current ->
                            (current + page.items).distinctBy { it.id }
                        }
                        interactionsCursor = page.next_cursor
                        _interactionsHasMore.value = page.has_more
                        // Acknowledges read only if asked and the list is on screen.
                        if (acknowledgeRead && shouldAcknowledgeDynamicPostInteractions(interactionsVisible)) {
                            markInteractionsRead(epoch)
                        }
                    }
                    is Resource.Error -> _interactionsError.value = result.message
                    else -> Unit
                }
            } finally {
                // Only the current load clears the flag and replays a deferred refresh. Example:
                // two refreshes arrive during a load, one without acknowledgement and one with it;
                // a single reset then runs with acknowledgement on.
                if (epoch == sessionEpoch && generation == interactionsGeneration) {
                    _interactionsLoading.value = false
                    if (interactionsRefreshPending) {
                        val nextAcknowledgeRead = interactionsRefreshPendingAcknowledgeRead
                        interactionsRefreshPending = false
                        interactionsRefreshPendingAcknowledgeRead = false
                        loadInteractions(reset = true, acknowledgeRead = nextAcknowledgeRead)
                    }
                }
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * The when is exhaustive over both tabs.
     */
    private fun state(tab: DynamicPostFeedTab): MutableStateFlow<DynamicPostFeedState> = when (tab) {
        DynamicPostFeedTab.FRIENDS -> _friendsFeed
        DynamicPostFeedTab.FAVORITES -> _favoritesFeed
    }

    /**
     * The transform gets the current entry or null, and its result replaces that user's entry.
     */
    private fun updateUser(userId: Long, transform: (UserDynamicPostState?) -> UserDynamicPostState) {
        _userFeeds.update { current -> current + (userId to transform(current[userId])) }
    }

    /**
     * Keeps only items not tombstoned, not being deleted and not older than the recorded version;
     * accepting an item also records its version. A duplicate id keeps its first position and
     * takes the later accepted value. Example: [A v3, B, A v2] gives [A v3, B], since v2 is below
     * the recorded 3.
     */
    internal fun filterAuthoritative(items: List<DynamicPostCardItem>): List<DynamicPostCardItem> =
        buildList {
            val indexesById = mutableMapOf<String, Int>()
            items.forEach { item ->
            if (item.id !in tombstones && item.id !in pendingDeletions && acceptNetworkItem(item.id, item.version)) {
                val index = indexesById[item.id]
                if (index == null) {
                    indexesById[item.id] = size
                    add(item)
                } else {
                    this[index] = item
                }
            }
        }
        }

    /**
     * Existing items are filtered too, so posts deleted since the last page drop out when the next
     * page merges.
     */
    internal fun mergeUnique(existing: List<DynamicPostCardItem>, incoming: List<DynamicPostCardItem>): List<DynamicPostCardItem> {
        val existingSafe = existing.filter { it.id !in tombstones && it.id !in pendingDeletions }
        val incomingSafe = incoming.filter { it.id !in tombstones && it.id !in pendingDeletions }
        return mergeDynamicPostCards(existingSafe, incomingSafe)
    }

    /**
     * The first occurrence wins, so a comment already shown keeps its copy over the incoming
     * duplicate.
     */
    private fun mergeComments(existing: List<DynamicPostComment>, incoming: List<DynamicPostComment>): List<DynamicPostComment> {
        val seen = mutableSetOf<String>()
        return buildList { (existing + incoming).forEach { if (seen.add(it.id)) add(it) } }
    }

    /**
     * The detail changes only if it shows the same post; cards take only the like count.
     */
    internal fun replaceDetailAndCounts(item: DynamicPostDetailItem) {
        _detail.update { if (it.dynamicPostId == item.id) it.copy(item = item) else it }
        mutateCard(item.id) { card -> card.copy(like_count = item.like_count) }
    }

    /**
     * Applies the change to matching cards in the friends, favorites and every user feed.
     */
    private fun mutateCard(id: String, transform: (DynamicPostCardItem) -> DynamicPostCardItem) {
        _friendsFeed.update { feed -> feed.copy(items = feed.items.map { if (it.id == id) transform(it) else it }) }
        _favoritesFeed.update { feed -> feed.copy(items = feed.items.map { if (it.id == id) transform(it) else it }) }
        _userFeeds.update { feeds -> feeds.mapValues { (_, feed) -> feed.copy(items = feed.items.map { if (it.id == id) transform(it) else it }) } }
    }

    /**
     * Removes the post from every feed and from interactions. A detail showing it becomes an empty
     * state with the given error and a higher generation, so pending detail and comment responses
     * for it are dropped.
     */
    private fun removeEverywhere(id: String, detailError: String?, detailLoading: Boolean = false) {
        _friendsFeed.update { current ->
            current.copy(items = current.items.filterNot { it.id == id })
        }
        _favoritesFeed.update { current ->
            current.copy(items = current.items.filterNot { it.id == id })
        }
        _userFeeds.update { feeds -> feeds.mapValues { it.value.copy(items = it.value.items.filterNot { item -> item.id == id }) } }
        if (_detail.value.dynamicPostId == id) {
            _detail.value = DynamicPostDetailState(
                dynamicPostId = id,
                loading = detailLoading,
                error = detailError,
                generation = _detail.value.generation + 1
            )
        }
        _interactions.update { items -> items.filterNot { it.dynamic_post_id == id } }
    }

    /**
     * Touches the favorites feed only; other lists keep the card.
     */
    private fun removeFromFavorites(id: String) {
        _favoritesFeed.update { current ->
            current.copy(items = current.items.filterNot { it.id == id })
        }
    }

    /**
     * A non-positive version becomes a permanent cutoff. The cutoff only rises: tombstone(id, 8)
     * after tombstone(id, Long.MAX_VALUE) keeps MAX_VALUE. versions rises with it, so lower
     * versions are refused too.
     */
    internal fun tombstone(id: String, version: Long) {
        val cutoff = version.takeIf { it > 0L } ?: Long.MAX_VALUE
        if ((tombstones[id] ?: Long.MIN_VALUE) <= cutoff) tombstones[id] = cutoff
        versions[id] = maxOf(versions[id] ?: 0L, cutoff)
        removeEverywhere(id, "动态已删除")
    }

    /**
     * The epoch bump voids in-flight results first, then the post is removed and loaded lists and
     * interactions refresh without acknowledging reads.
     */
    internal fun revokeAccess(id: String) {
        authorizationEpoch += 1
        removeEverywhere(id, "动态已不可见")
        refreshListsAfterAccessChange()
        refreshInteractionsAfterAccessChange(acknowledgeRead = false)
    }

    /**
     * Hides every post of the author: collects their post ids from all feeds and the detail,
     * removes each everywhere, empties the author's own timeline with an error, refreshes the
     * other loaded lists and clears interactions before reloading them.
     */
    internal fun removeAuthor(authorId: Long?) {
        authorId ?: return
        val wasDetailTarget = _detail.value.dynamicPostId
        val detailAuthorId = _detail.value.item?.user_id
        val authorChangedDetail = detailAuthorId != null && detailAuthorId == authorId
        // Bumped before anything else, so every request started earlier is dropped on return.
        authorizationEpoch += 1
        val postIds = buildSet {
            addAll(_friendsFeed.value.items.filter { it.user_id == authorId }.map { it.id })
            addAll(_favoritesFeed.value.items.filter { it.user_id == authorId }.map { it.id })
            _userFeeds.value.values.forEach { feed ->
                addAll(feed.items.filter { it.user_id == authorId }.map { it.id })
            }
            _detail.value.item?.takeIf { it.user_id == authorId }?.id?.let { add(it) }
        }
        // Each removal also replaces a matching detail with the not-visible state.
        postIds.forEach { removeEverywhere(it, "动态已不可见") }
        // The author's timeline is emptied, not removed, and its generation bump drops its pending
        // pages.
        _userFeeds.update { feeds ->
            val feed = feeds[authorId]
            if (feed == null) feeds
            else feeds + (authorId to feed.copy(
                items = emptyList(),
                nextCursor = null,
                hasMore = false,
                loading = false,
                loadingMore = false,
                error = "动态已不可见",
                paginationError = null,
                generation = feed.generation + 1
            ))
        }
        // The author's timeline is left out, so the emptied state isn't reloaded.
        refreshListsAfterAccessChange(authorId)
        refreshInteractionsAfterAccessChange(clearImmediately = true, acknowledgeRead = false)
        // A detail of another author that is still shown is refetched, since the epoch bump voided
        // any load in flight for it.
        if (!authorChangedDetail && wasDetailTarget != null && _detail.value.dynamicPostId == wasDetailTarget) {
            refreshDetailSilently(wasDetailTarget)
        }
    }

    /**
     * Bumps the epoch and refetches the friends feed, this author's loaded timeline, the shown
     * detail, interactions and the friend list.
     */
    internal fun restoreAuthor(authorId: Long?) {
        authorId ?: return
        authorizationEpoch += 1
        refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
        refreshLoadedUserFeed(authorId)
        _detail.value.dynamicPostId?.let(::refreshDetailSilently)
        refreshInteractionsAfterAccessChange(acknowledgeRead = false)
        loadFriends()
    }

    /**
     * Restarts loaded or loading tabs without acknowledging the view, and force-reloads every user
     * timeline except excludedUserId.
     */
    private fun refreshListsAfterAccessChange(excludedUserId: Long? = null) {
        DynamicPostFeedTab.entries.forEach { tab ->
            val current = state(tab).value
            if (current.initialized || current.refreshing || current.loadingMore) {
                refresh(tab, acknowledgeView = false)
            }
        }
        _userFeeds.value.keys
            .filter { excludedUserId == null || it != excludedUserId }
            .forEach { loadUserDynamicPosts(it, force = true) }
    }

    /**
     * Optionally clears the list at once, then starts, defers or ignores a reset load; the red dot
     * reloads in every case.
     */
    internal fun refreshInteractionsAfterAccessChange(
        clearImmediately: Boolean = false,
        acknowledgeRead: Boolean = true
    ) {
        if (clearImmediately) {
            _interactions.value = emptyList()
            _interactionsHasMore.value = false
            interactionsCursor = null
        }
        if (interactionsInitialized) {
            when (dynamicPostInteractionRefreshDecision(interactionsInitialized, _interactionsLoading.value)) {
                DynamicPostInteractionRefreshDecision.START -> loadInteractions(reset = true, acknowledgeRead = acknowledgeRead)
                DynamicPostInteractionRefreshDecision.DEFER -> {
                    interactionsRefreshPending = true
                    // ORed, so a waiting request that asked for acknowledgement isn't downgraded.
                    interactionsRefreshPendingAcknowledgeRead =
                        interactionsRefreshPendingAcknowledgeRead || acknowledgeRead
                }
                DynamicPostInteractionRefreshDecision.IGNORE -> Unit
            }
        }
        loadRedDot()
    }

    /**
     * Version check for network items. A null id passes. With a tombstone, versions of zero or
     * less and those at or below the cutoff are refused. A positive version below the recorded one
     * is refused and an equal one passes. Example with recorded 5: 5 passes, 4 is refused, 0
     * passes without being recorded.
     */
    private fun acceptVersion(id: String?, version: Long): Boolean {
        if (id == null) return true
        val tombstone = tombstones[id]
        if (tombstone != null && (version <= 0L || version <= tombstone)) return false
        val current = versions[id] ?: 0L
        if (version > 0L && version < current) return false
        if (version > 0L) versions[id] = version
        return true
    }

    /**
     * Stricter than acceptVersion: the version must be positive and above the recorded one, and
     * only an accepted version is recorded.
     */
    internal fun acceptLifecycleEventVersion(id: String?, version: Long): Boolean {
        val dynamicPostId = id?.takeIf(String::isNotBlank) ?: return false
        val tombstone = tombstones[dynamicPostId]
        val currentVersion = versions[dynamicPostId] ?: 0L
        if (!shouldAcceptDynamicPostLifecycleVersion(dynamicPostId, version, currentVersion, tombstone)) return false
        versions[dynamicPostId] = version
        return true
    }

    /**
     * A tombstoned post is refused whatever its version, even above the cutoff.
     */
    private fun acceptNetworkItem(id: String, version: Long): Boolean =
        id !in tombstones && id !in pendingDeletions && acceptVersion(id, version)

    /**
     * Reads the current detail id, generation and authorization epoch for
     * shouldApplyDynamicPostDetailMutation.
     */
    internal fun isCurrentDetailMutation(
        expectedDynamicPostId: String,
        expectedGeneration: Long,
        capturedAuthorizationEpoch: Long
    ): Boolean = shouldApplyDynamicPostDetailMutation(
        expectedDynamicPostId = expectedDynamicPostId,
        expectedGeneration = expectedGeneration,
        capturedAuthorizationEpoch = capturedAuthorizationEpoch,
        currentDynamicPostId = _detail.value.dynamicPostId,
        currentGeneration = _detail.value.generation,
        currentAuthorizationEpoch = authorizationEpoch
    )

    /**
     * Also refuses posts that are tombstoned or being deleted, so no silent refresh is started for
     * them.
     */
    internal fun isCurrentDetailTarget(
        expectedDynamicPostId: String,
        capturedAuthorizationEpoch: Long
    ): Boolean = shouldApplyDynamicPostDetailTarget(
        expectedDynamicPostId = expectedDynamicPostId,
        capturedAuthorizationEpoch = capturedAuthorizationEpoch,
        currentDynamicPostId = _detail.value.dynamicPostId,
        currentAuthorizationEpoch = authorizationEpoch
    ) && expectedDynamicPostId !in tombstones && expectedDynamicPostId !in pendingDeletions

    /**
     * acknowledgeView defaults to false here, so event-driven restarts don't mark the feed viewed.
     */
    internal fun refreshIfInitialized(tab: DynamicPostFeedTab, acknowledgeView: Boolean = false) {
        val current = state(tab).value
        if (shouldRestartDynamicPostFeedForEvent(
                current.initialized,
                current.refreshing,
                current.loadingMore
            )
        ) {
            refresh(tab, acknowledgeView = acknowledgeView)
        }
    }

    /**
     * Users whose timeline was never opened aren't loaded.
     */
    internal fun refreshLoadedUserFeed(userId: Long) {
        if (userId in _userFeeds.value) {
            loadUserDynamicPosts(userId, force = true)
        }
    }

    /**
     * Reloads only the timelines that currently show the post.
     */
    private fun refreshUserFeedsContaining(dynamicPostId: String) {
        _userFeeds.value
            .filterValues { feed -> feed.items.any { it.id == dynamicPostId } }
            .keys
            .toList()
            .forEach(::refreshLoadedUserFeed)
    }

    /**
     * Brings every surface showing a post up to date after an interaction event: the red dot, the
     * detail (patched in place when possible), the timelines containing it, both loaded tabs and
     * the interactions list.
     */
    internal fun refreshInteractionSurfaces(
        dynamicPostId: String,
        eventType: Int,
        action: String? = null,
        liked: Boolean? = null
    ) {
        if (shouldRefreshDynamicPostRedDotForInteraction(eventType, action)) {
            loadRedDot()
        }
        // Event type 110 carries a liked flag that can be applied to the visible detail in place.
        val selectedLikeStateUpdated = eventType == 110 &&
            liked != null &&
            applyLikedStateToVisibleDetail(dynamicPostId, liked)
        // Also skipped when applyLikedStateToVisibleDetail returned true for a skipped event that
        // conflicts with a pending toggle.
        if (!selectedLikeStateUpdated) {
            refreshVisibleDetail(dynamicPostId)
        }
        refreshUserFeedsContaining(dynamicPostId)
        refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
        refreshIfInitialized(DynamicPostFeedTab.FAVORITES)
        when (dynamicPostInteractionRefreshDecision(interactionsInitialized, _interactionsLoading.value)) {
            DynamicPostInteractionRefreshDecision.START -> loadInteractions(reset = true)
            // Deferred refreshes from interaction events always acknowledge reads when replayed.
            DynamicPostInteractionRefreshDecision.DEFER -> {
                interactionsRefreshPending = true
                interactionsRefreshPendingAcknowledgeRead = true
            }
            DynamicPostInteractionRefreshDecision.IGNORE -> Unit
        }
    }

    /** 把点赞状态应用到当前显示的详情；详情不是该作品时返回 false。 */
    private fun applyLikedStateToVisibleDetail(dynamicPostId: String, liked: Boolean): Boolean {
        val resolution = resolveDynamicPostLikedEvent(pendingLikeMutations[dynamicPostId], liked)
        // A conflicting event is treated as handled so the caller doesn't reload a detail a toggle
        // is still changing.
        if (!resolution.shouldApply) return true
        // Stores the confirmed record, so a later HTTP error won't roll it back.
        resolution.pending?.let { pendingLikeMutations[dynamicPostId] = it }

        // Returns false when another post or no item is shown, and the caller falls back to a
        // silent refresh.
        val snapshot = _detail.value.takeIf { it.dynamicPostId == dynamicPostId }?.item ?: return false
        // 先递增该作品的点赞状态修订号，再替换详情。
        val revision = (likedStateRevisions[dynamicPostId] ?: 0L) + 1L
        // A detail request in flight compares this counter and then keeps the like state set here.
        likedStateRevisions[dynamicPostId] = revision
        replaceDetailAndCounts(applyDynamicPostLikedState(snapshot, liked))
        return true
    }

    /** 当前显示的详情正是该作品时静默补拉详情。 */
    internal fun refreshVisibleDetail(dynamicPostId: String) {
        if (_detail.value.dynamicPostId == dynamicPostId) refreshDetailSilently(dynamicPostId)
    }

    /** 递增授权纪元，并刷新已加载的好友流、收藏流、用户动态、当前详情和互动数据。 */
    fun refreshAuthoritative() {
        // Every later check against the old epoch fails, so in-flight results are dropped before
        // the reloads start.
        authorizationEpoch += 1
        refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
        refreshIfInitialized(DynamicPostFeedTab.FAVORITES)
        // Every loaded timeline is forced, with no exclusion.
        _userFeeds.value.keys.forEach { loadUserDynamicPosts(it, force = true) }
        _detail.value.dynamicPostId?.let { refreshDetailSilently(it) }
        refreshInteractionsAfterAccessChange()
    }

    /**
     * Puts a just-published post at the top of the friends feed and of the author's timeline if it
     * is loaded; the favorites feed isn't touched.
     */
    private fun insertPublished(item: DynamicPostDetailItem) {
        // A refused version or a deleted id isn't inserted.
        if (!acceptNetworkItem(item.id, item.version)) return
        // A post without media has no cover, so no card is made.
        val media = item.media.firstOrNull() ?: return
        // Video cards use the cover key, falling back to the thumbnail; images use their own key.
        val card = DynamicPostCardItem(
            id = item.id,
            user_id = item.user_id,
            user_name = item.user_name,
            user_avatar = item.user_avatar,
            title = item.title,
            cover = DynamicPostCover(
                type = media.type,
                storage_key = if (media.type == "video") media.cover_storage_key ?: media.thumbnail_key else media.storage_key,
                thumbnail_key = media.cover_thumbnail_key ?: media.thumbnail_key,
                width = media.width,
                height = media.height,
                duration_ms = media.duration_ms,
            ),
            like_count = item.like_count,
            created_at = item.created_at,
            version = item.version,
            updated_at = item.updated_at,
        )
        // 新作品置顶，并移除同 id 的旧卡片。
        _friendsFeed.update { state ->
            state.copy(items = listOf(card) + state.items.filter { it.id != card.id })
        }
        // 只更新发布者自己的时间线。
        _userFeeds.update { feeds ->
            feeds.mapValues { (userId, state) ->
                if (userId == item.user_id) {
                    // The author's timeline gets the card only if it was already loaded, since
                    // mapValues adds no entries.
                    state.copy(items = listOf(card) + state.items.filter { it.id != card.id })
                } else {
                    // Other users' timelines are returned unchanged.
                    state
                }
            }
        }
    }

    /**
     * Access is treated as lost for HTTP 403 or 404, or when the message contains one of the
     * listed phrases.
     */
    private fun isAccessLoss(error: Resource.Error<*>): Boolean {
        // A null message becomes empty, so only the code can match.
        val message = error.message.orEmpty()
        return error.code == 403 || error.code == 404 || message.contains("不存在") || message.contains("无权") || message.contains("不可见")
    }

    /**
     * Both the repository's epoch tag and the current session must equal the value captured at
     * launch.
     */
    internal fun <T> isCurrent(result: DynamicPostScopedResult<T>, capturedEpoch: Long) =
        result.sessionEpoch == capturedEpoch && capturedEpoch == sessionEpoch

    // 检查异步任务是否仍属于当前会话和账号。
    private fun isCurrentAccountWork(capturedEpoch: Long, expectedUserId: Long, expectedToken: String): Boolean =
        shouldContinueDynamicPostAccountWork(
            capturedEpoch = capturedEpoch,
            currentEpoch = sessionEpoch,
            expectedUserId = expectedUserId,
            currentUserId = currentUserId,
            expectedSessionToken = expectedToken,
            currentSessionToken = accountManager.getCurrentAccount()?.token,
        )
}
