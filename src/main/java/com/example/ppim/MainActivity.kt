/*
 * Hosts the app's only activity: it gates all content behind privacy consent, then builds the
 * themed Compose tree with the navigation graph, upgrade prompts and a splash overlay, and it
 * holds navigation helpers shared by route code. Until consent is accepted only the consent gate
 * is composed and the Lazy dependencies are never resolved. After consent, MainContent starts
 * effects that forward push deep links, clear system notices on account switch, and feed upgrade
 * events from three sources into one pending dialog slot. The navigation helpers pass payloads
 * through the source entry's savedStateHandle under a key built from a fresh request id, and act
 * only while the current entry is RESUMED.
 */
package com.example.ppim

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.remote.dto.SecurityQuestionBrief
import com.example.ppim.domain.navigation.ChallengeNavigationPayload
import com.example.ppim.domain.navigation.ChallengeNavigationPayloadCodec
import com.example.ppim.domain.navigation.ChallengeQuestionPayload
import com.example.ppim.domain.navigation.ChatNavigationPayload
import com.example.ppim.domain.navigation.ChatNavigationPayloadCodec
import com.example.ppim.domain.navigation.InConvSearchNavigationPayload
import com.example.ppim.domain.navigation.InConvSearchNavigationPayloadCodec
import com.example.ppim.domain.navigation.NavigationRequestValidator
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileSeedCodec
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.ui.components.rememberPermissionRequester
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.suspendCancellableCoroutine
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.local.ThemeManager
import com.example.ppim.data.remote.ws.ClientUpgradeEvent
import com.example.ppim.data.remote.ws.ManualVersionCheckBus
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.PublicConfigRepository
import com.example.ppim.push.PushDeeplinkBus
import com.example.ppim.ui.components.FirstLaunchPrivacyGate
import com.example.ppim.ui.components.UnifiedUpgradeDialog
import com.example.ppim.ui.navigation.NavGraph
import com.example.ppim.ui.splash.SplashOverlay
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.util.L
import dagger.Lazy
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Most collaborators are injected as dagger.Lazy so that injecting the activity does not build
 * them; each is fetched with get() only on paths that first check or observe privacy consent.
 * privacyConsentManager and callForegroundSession are injected directly because they are used
 * before consent is known.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var privacyConsentManager: PrivacyConsentManager

    @Inject
    lateinit var accountManagerLazy: dagger.Lazy<AccountManager>
    /**
     * Resolved only in onDestroy, and only when consent was already accepted.
     */
    @Inject lateinit var chatRepositoryLazy: dagger.Lazy<ChatRepository>

    @Inject
    lateinit var themeManagerLazy: dagger.Lazy<ThemeManager>
    @Inject
    lateinit var databaseProviderLazy: dagger.Lazy<DatabaseProvider>

    @Inject
    lateinit var configManagerLazy: dagger.Lazy<ConfigManager>

    /**
     * Told about the activity's visibility from onStart and onStop, whatever the consent state.
     */
    @Inject lateinit var callForegroundSession: CallForegroundSession
    @Inject lateinit var publicConfigRepositoryLazy: dagger.Lazy<PublicConfigRepository>
    @Inject lateinit var wsManagerLazy: dagger.Lazy<WsManager>
    @Inject lateinit var manualVersionCheckBusLazy: dagger.Lazy<ManualVersionCheckBus>
    @Inject lateinit var systemNoticeManagerLazy: dagger.Lazy<SystemNoticeManager>

    /**
     * Visibility is reported after super.onStart here and before super.onStop below, so the
     * visible span sits inside the started part of the lifecycle.
     */
    override fun onStart() {
        super.onStart()
        callForegroundSession.setVisible(this, true)
    }

    override fun onStop() {
        callForegroundSession.setVisible(this, false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // expects.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            // Collected as Compose state so accepting consent recomposes this block and swaps the
            // gate for the main content without recreating the activity.
            val hasConsentState = privacyConsentManager.hasAccepted.collectAsState()
            val hasConsent = hasConsentState.value
            if (!hasConsent) {
                PPIMTheme(darkTheme = false) {
                    FirstLaunchPrivacyGate(
                        appName = getString(R.string.app_name),
                        onAgree = {
                            val ok = privacyConsentManager.accept()
                            if (ok) {
                                (application as IMApplication).startPostConsentServices()
                            } else {
                                // Reached when accept() reports failure: post-consent services are
                                // not started, and the user is told to try again.
                                Toast.makeText(
                                    this@MainActivity,
                                    "隐私同意状态保存失败，请重试",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        onReject = {
                            exitAfterPrivacyRejection()
                        },
                        onTermsClick = { openLegalDocumentInExternalBrowser("https://legal.example/terms.html") },
                        onPrivacyClick = { openLegalDocumentInExternalBrowser("https://legal.example/privacy.html") }
                    )
                }
            } else {
                // 已同意隐私后才取出懒注入的依赖
                val accountManager = remember { accountManagerLazy.get() }
                // Each get() sits in remember, so every Lazy is resolved once when this branch
                // first composes instead of on every recomposition.
                val themeManager = remember { themeManagerLazy.get() }
                val configManager = remember { configManagerLazy.get() }
                val databaseProvider = remember { databaseProviderLazy.get() }
                val publicConfigRepository = remember { publicConfigRepositoryLazy.get() }
                val wsManager = remember { wsManagerLazy.get() }
                val manualVersionCheckBus = remember { manualVersionCheckBusLazy.get() }
                val systemNoticeManager = remember { systemNoticeManagerLazy.get() }
                // Both flows are collected here so account and theme changes recompose this
                // branch; the account State is passed down whole so MainContent can key its
                // effects and its graph on it.
                val currentAccountState = accountManager.currentAccountFlow.collectAsState()
                val themeModeState = themeManager.themeMode.collectAsState()

                val systemInDarkTheme = isSystemInDarkTheme()
                // SYSTEM follows the device setting read just above: with SYSTEM selected and the
                // device in dark mode, darkTheme is true, while LIGHT and DARK ignore the device
                // setting.
                val darkTheme = when (themeModeState.value) {
                    ThemeManager.ThemeMode.LIGHT -> false
                    ThemeManager.ThemeMode.DARK -> true
                    ThemeManager.ThemeMode.SYSTEM -> systemInDarkTheme
                }

                PPIMTheme(darkTheme = darkTheme) {
                    // Only resolved instances are passed down, so MainContent never touches the
                    // Lazy wrappers.
                    MainContent(
                        systemNoticeManager = systemNoticeManager,
                        accountManager = accountManager,
                        activity = this,
                        publicConfigRepository = publicConfigRepository,
                        wsManager = wsManager,
                        manualVersionCheckBus = manualVersionCheckBus,
                        themeManager = themeManager,
                        databaseProvider = databaseProvider,
                        configManager = configManager,
                        accountState = currentAccountState
                    )
                }
            }
        }
    }

    /**
     * 任务结束(isFinishing)时取消启动期暂存的待发消息。
     * 配置变更导致的 Activity 重建不算结束。
     */
    override fun onDestroy() {
        // isAccepted is checked first so the chat repository is never resolved without consent,
        // for example when the task ends after the user rejected the gate.
        if (isFinishing && privacyConsentManager.isAccepted()) {
            chatRepositoryLazy.get().cancelStartupSendsForTaskEnd()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of activity.intent, such as the
        // deep link effect in MainContent, see the newest one.
        setIntent(intent)
        // Before consent nothing is forwarded and the account manager stays unresolved.
        if (!privacyConsentManager.isAccepted()) return
        // A user id is passed only while a token exists; when signed out, null is forwarded
        // instead of whatever id the manager still holds.
        val userId = accountManagerLazy.get().let { am -> if (am.token != null) am.userId else null }
        PushDeeplinkBus.tryEmitFromIntent(intent, userId)
    }

    /**
     * 在外部浏览器中打开服务协议/隐私政策页面。
     * 使用 ACTION_VIEW 分类 BROWSABLE,由外部浏览器打开,App 不持有网页容器。
     */
    private fun openLegalDocumentInExternalBrowser(url: String) {
        // Parsing runs inside runCatching and only http or https schemes pass, so a malformed link
        // or any other scheme shows the not-configured toast and starts nothing.
        val u = runCatching { url.toUri() }.getOrNull()
        if (u == null || u.scheme !in setOf("http", "https")) {
            Toast.makeText(this, "协议链接未配置", Toast.LENGTH_SHORT).show()
            return
        }
        // ActivityNotFoundException means no app took the browsable view intent; any other failure
        // is logged and shown as a generic open failure.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "未找到可打开网页的浏览器", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            L.w("MAIN: 外部浏览器打开协议失败: ${e.message}")
            Toast.makeText(this, "协议链接打开失败", Toast.LENGTH_SHORT).show()
        }
    }

    /** 隐私门控内「拒绝并退出」:结束当前任务中的所有 Activity。 */
    private fun exitAfterPrivacyRejection() {
        // Once finishing, onDestroy sees isFinishing with consent not accepted and skips the chat
        // cleanup.
        finishAffinity()
    }
}

/**
 * Builds the post-consent UI: it gathers upgrade events into pendingUpgrade, renders the
 * navigation graph and the upgrade dialog inside a block keyed by user id, and draws the splash
 * overlay above them until it finishes. shownRecommendVersions is a plain remembered set shared by
 * all three upgrade sources; it is not snapshot state, so changing it never triggers
 * recomposition.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun MainContent(
    systemNoticeManager: SystemNoticeManager,
    accountManager: AccountManager,
    activity: MainActivity,
    publicConfigRepository: PublicConfigRepository,
    wsManager: WsManager,
    manualVersionCheckBus: ManualVersionCheckBus,
    themeManager: ThemeManager,
    databaseProvider: DatabaseProvider,
    configManager: ConfigManager,
    accountState: androidx.compose.runtime.State<com.example.ppim.data.local.AccountInfo?>
) {

    val snackbarHostState = remember { SnackbarHostState() }
    // Starts true whenever MainContent first composes; only SplashOverlay's onFinish sets it to
    // false.
    val showSplash = remember { mutableStateOf(true) }
    // A single slot: a newer event from any source replaces the one being shown, and dismissing
    // the dialog clears it to null.
    var pendingUpgrade by remember { mutableStateOf<ClientUpgradeEvent?>(null) }
    val shownRecommendVersions = remember { mutableSetOf<String>() }
    val scope = rememberCoroutineScope()

    // Keyed on the account value, so the current intent's deep link is emitted again whenever the
    // signed-in account changes, with the user id valid at that moment.
    LaunchedEffect(accountState.value, activity) {
        pushDeeplinkForAccount(accountManager, activity)
    }

    // Runs for as long as this composition lives; each account switch event clears the system
    // notices.
    LaunchedEffect(accountManager, systemNoticeManager) {
        observeAccountSwitch(accountManager, systemNoticeManager)
    }

    // Public config check on start
    LaunchedEffect(accountState.value?.userId) {
        // Re-run on user id change; the fetch is launched in the remembered scope rather than in
        // this effect's own coroutine, so a change of id does not cancel a check already running,
        // and that scope is cancelled only when MainContent leaves composition.
        startPublicConfigCheck(scope, publicConfigRepository, shownRecommendVersions) { pendingUpgrade = it }
    }

    // 监听WS实时升级事件
    LaunchedEffect(wsManager) {
        observeWsUpgrades(wsManager, shownRecommendVersions) { pendingUpgrade = it }
    }

    // 手动检查版本事件
    LaunchedEffect(manualVersionCheckBus) {
        observeManualVersionCheck(manualVersionCheckBus, shownRecommendVersions) { pendingUpgrade = it }
    }
    
    // 状态驱动路由：跟随 accountState 变化而动态重组 NavGraph
    androidx.compose.runtime.key(accountState.value?.userId) {
        // Because of the enclosing key, a different user id discards and rebuilds this whole
        // subtree, including all state remembered inside NavGraph and the upgrade dialog; signing
        // out changes the key to null and counts as a change too.
        SharedTransitionLayout {
            NavGraph(
                snackbarHostState = snackbarHostState,
                accountManager = accountManager,
                themeManager = themeManager,
                databaseProvider = databaseProvider,
                configManager = configManager,
                animatedVisibilityScope = null
            )
        }

        // Dismissing sets the slot back to null, which removes the dialog on the next
        // recomposition.
        if (pendingUpgrade != null) {
            UnifiedUpgradeDialog(
                event = pendingUpgrade!!,
                onDismiss = { pendingUpgrade = null }
            )
        }
    }

    // Placed after the keyed block so the overlay is drawn on top of the graph; AnimatedVisibility
    // animates it out once showSplash turns false.
    AnimatedVisibility(visible = showSplash.value) {
        SplashOverlayLayer(this, showSplash)
    }
}

/**
 * Reads activity.intent, which onNewIntent keeps current, and passes a user id only while a token
 * is held.
 */
private fun pushDeeplinkForAccount(accountManager: AccountManager, activity: MainActivity) {
    val userId = if (accountManager.token != null) accountManager.userId else null
    PushDeeplinkBus.tryEmitFromIntent(activity.intent, userId)
}

/**
 * Suspends until the switch flow completes or the calling effect is cancelled.
 */
private suspend fun observeAccountSwitch(
    accountManager: AccountManager,
    systemNoticeManager: SystemNoticeManager
) {
    accountManager.accountSwitchedEvent.collect { systemNoticeManager.clear() }
}

/**
 * Compares the fetched version info with this build's VERSION_CODE through
 * ClientUpgradeEvent.resolve; a null result means nothing is shown. A recommend-type event is
 * shown at most once per latestVersion from the automatic sources: the first time it is shown its
 * version is added to shownRecommendVersions, and later emissions for that version are skipped.
 * Failures are logged and swallowed so startup continues.
 */
private fun startPublicConfigCheck(
    scope: kotlinx.coroutines.CoroutineScope,
    publicConfigRepository: PublicConfigRepository,
    shownRecommendVersions: MutableSet<String>,
    onUpgrade: (ClientUpgradeEvent?) -> Unit
) {
    val myVersionCode = BuildConfig.VERSION_CODE
    scope.launch {
        try {
            // Each emitted resource is resolved in turn; resource.data may be null, in which case
            // resolve receives a null version.
            publicConfigRepository.fetchPublicConfig(forceRefresh = true).collect { resource ->
                val bean = resource.data
                val event = ClientUpgradeEvent.resolve(bean?.version, myVersionCode)
                if (event != null) {
                    if (event.updateType == "recommend" && shownRecommendVersions.contains(event.latestVersion)) {
                        // return@collect skips only this emission; collection continues with the
                        // next one.
                        return@collect
                    }
                    onUpgrade(event)
                    // Only recommend versions are recorded, so an event with any other updateType
                    // is shown again each time it arrives.
                    if (event.updateType == "recommend") shownRecommendVersions.add(event.latestVersion)
                }
            }
        } catch (e: Exception) {
            L.w("MAIN: 启动期版本检查失败 (忽略, 不阻塞 App): ${e.message}")
        }
    }
}

/**
 * Drops events that fail isValid and skips a recommend version already recorded by any source.
 * collectLatest cancels handling of an earlier event when a newer one arrives, though each handler
 * here finishes without suspending.
 */
private suspend fun observeWsUpgrades(
    wsManager: WsManager,
    shownRecommendVersions: MutableSet<String>,
    onUpgrade: (ClientUpgradeEvent) -> Unit
) {
    wsManager.clientUpgradeEvent.collectLatest { event ->
        if (!event.isValid()) return@collectLatest
        if (event.updateType == "recommend" && shownRecommendVersions.contains(event.latestVersion)) return@collectLatest
        onUpgrade(event)
        if (event.updateType == "recommend") shownRecommendVersions.add(event.latestVersion)
    }
}

/**
 * Unlike the other two sources, a manual check does not consult shownRecommendVersions, so any
 * valid event opens the dialog; a recommend version shown here is still recorded, so the automatic
 * sources skip it afterwards.
 */
private suspend fun observeManualVersionCheck(
    manualVersionCheckBus: ManualVersionCheckBus,
    shownRecommendVersions: MutableSet<String>,
    onUpgrade: (ClientUpgradeEvent) -> Unit
) {
    manualVersionCheckBus.events.collectLatest { event ->
        if (!event.isValid()) return@collectLatest
        onUpgrade(event)
        if (event.updateType == "recommend") shownRecommendVersions.add(event.latestVersion)
    }
}

/**
 * Wraps SplashOverlay so that its finish callback hides the overlay by setting the shared
 * showSplash state to false.
 */
@Composable
private fun SplashOverlayLayer(
    animatedVisibilityScope: AnimatedVisibilityScope,
    showSplash: MutableState<Boolean>
) {
    SplashOverlay(
        onFinish = { 
            showSplash.value = false
        }
    )
}

/**
 * Returns a callback that asks for audio or video call permissions through the shared permission
 * requester, choosing the scene from isVideo. onGranted runs before any Bluetooth check, so the
 * call proceeds without waiting for it; the BLUETOOTH_CONNECT request is made only on API level S
 * and above and only when that permission is not already held.
 */
@Composable
internal fun rememberCallPermissionGate(): (
    isVideo: Boolean,
    onDenied: () -> Unit,
    onGranted: () -> Unit
) -> Unit {
    val context = LocalContext.current
    val permissionRequester = rememberPermissionRequester()
    // On Android 12+, BLUETOOTH_CONNECT is requested after the call permissions are granted.
    val btConnectLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { /* 授权结果不影响通话流程 */ }
    // Keyed on the requester, context and launcher, so the returned lambda keeps the same identity
    // across recompositions until one of them changes.
    return remember(permissionRequester, context, btConnectLauncher) {
        { isVideo, onDenied, onGranted ->
            val scene = if (isVideo) PermissionScene.CALL_VIDEO else PermissionScene.CALL_AUDIO
            permissionRequester.request(scene, onDenied) {
                onGranted()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val hasBtConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED
                    if (!hasBtConnect) {
                        // 异步请求 BLUETOOTH_CONNECT，不阻塞通话流程
                        btConnectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    }
                }
            }
        }
    }
}

/**
 * Turns the callback-style gate into a suspending call that returns true on grant and false on
 * denial, with needsCamera passed as isVideo. The isActive checks turn a callback that arrives
 * after cancellation, or a second callback after the first one resumed, into a no-op instead of an
 * error from resuming twice.
 */
internal suspend fun awaitCallPermission(
    requestCallPermissions: (Boolean, () -> Unit, () -> Unit) -> Unit,
    needsCamera: Boolean
): Boolean = suspendCancellableCoroutine { continuation ->
    requestCallPermissions(
        needsCamera,
        {
            if (continuation.isActive) {
                continuation.resume(false)
            }
        },
        {
            if (continuation.isActive) {
                continuation.resume(true)
            }
        }
    )
}

/**
 * 只有当前 back stack entry 处于可安全交互的 RESUMED 状态时才执行 popBackStack。
 */
internal fun NavHostController.popBackStackIfResumed() {
    // With no current entry nothing happens; an entry not yet RESUMED also makes this a no-op, so
    // a second call made before the newly shown entry reaches RESUMED pops nothing more.
    val currentEntry = currentBackStackEntry ?: return
    if (currentEntry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        popBackStack()
    }
}

/**
 * 有返回栈时返回，否则导航到指定目的地并清空返回栈。
 */
internal fun NavHostController.popBackStackOrNavigate(fallbackRoute: String) {
    // popBackStack returns false when nothing could be popped; the fallback then navigates to
    // fallbackRoute, and popUpTo(graph.id) with inclusive set clears everything beneath it,
    // leaving that route as the only entry.
    if (!popBackStack()) {
        navigate(fallbackRoute) {
            popUpTo(graph.id) {
                inclusive = true
            }
        }
    }
}

/**
 * 个人主页跳转入口。
 * 仅当请求归属于当前账号且当前 entry 处于 RESUMED 状态时才跳转。
 */
internal fun NavHostController.navigateToUserProfile(
    request: ProfileNavigationRequest,
    currentOwnerId: Int?
) {
    // Requests built for another account, or made while no owner id is known, are dropped without
    // navigating.
    val ownerAccountId = request.ownerAccountId
    if (currentOwnerId == null || currentOwnerId != ownerAccountId) {
        return
    }
    val currentEntry = currentBackStackEntry ?: return
    if (!currentEntry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        return
    }
    // The seed is stored on the current, source entry under a key tied to the request id, so the
    // profile screen can look it up from its previous entry; a null seed writes nothing.
    request.seed?.let { seed ->
        currentEntry.savedStateHandle[ProfileNavigationRequest.seedStateKey(request.requestId)] =
            ProfileSeedCodec.encode(seed)
    }
    navigate(Screen.FriendProfile.createRoute(request))
}

/**
 * Returns once the current back stack entry is at least RESUMED, and at once if it already is,
 * since currentStateFlow starts with the present state. flatMapLatest switches to the newest
 * entry's lifecycle, so an entry replaced before it resumed no longer counts.
 */
internal suspend fun NavHostController.awaitCurrentEntryResumed() {
    currentBackStackEntryFlow
        .flatMapLatest { entry -> entry.lifecycle.currentStateFlow }
        .first { state -> state.isAtLeast(Lifecycle.State.RESUMED) }
}

/**
 * 解析目的地私有 payload。
 * payload 可能写在上一个 entry 的 savedStateHandle 中，解析成功后复制到目的地 entry。
 */
internal fun <T : Any> NavHostController.resolveNavigationPayload(
    destinationEntry: NavBackStackEntry,
    stateKey: String,
    decode: (String?) -> T?
): NavigationPayloadResolution<T?> {
    // The destination's own copy wins; the previous entry is only a fallback, which covers the
    // first read right after navigateWithPayload stored the payload there.
    val previousBackStackEntry = previousBackStackEntry
    val destinationEncodedPayload = destinationEntry.savedStateHandle.get<String>(stateKey)
    val previousEncodedPayload = previousBackStackEntry?.savedStateHandle?.get<String>(stateKey)
    val encodedPayload = destinationEncodedPayload ?: previousEncodedPayload
    val payload = decode(encodedPayload)
    // Copied only after a successful decode and only when the value came from the previous entry.
    // For example, a first read finds null on the destination and an encoded string on the
    // previous entry, decodes it, and stores the string on the destination, so later reads find it
    // there first.
    if (payload != null && destinationEncodedPayload == null && encodedPayload != null) {
        destinationEntry.savedStateHandle[stateKey] = encodedPayload
    }
    // previousBackStackEntry is returned as captured at the start of this call.
    return NavigationPayloadResolution(payload, previousBackStackEntry)
}

internal fun NavHostController.navigateWithPayload(
    route: String,
    stateKey: String,
    encodedPayload: String
): Boolean {
    // Returns false without writing anything when there is no current entry or it is not RESUMED.
    // Otherwise the payload is written before navigating and removed again if navigate throws, so
    // a failed navigation leaves no payload on the source entry.
    val currentEntry = currentBackStackEntry ?: return false
    if (!currentEntry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        return false
    }
    currentEntry.savedStateHandle[stateKey] = encodedPayload
    val navigationFailure = runCatching { navigate(route) }.exceptionOrNull()
    if (navigationFailure != null) {
        currentEntry.savedStateHandle.remove<String>(stateKey)
        L.e("NAVIGATION: 页面跳转失败", navigationFailure)
        return false
    }
    return true
}

internal fun NavHostController.navigateToChat(
    convId: String,
    convType: Int,
    titleSeed: String? = null,
    targetMessageId: String? = null,
    highlightKeyword: String? = null
): Boolean {
    // The id is normalized by the validator and the type is checked before any payload is built;
    // only convType goes into the log line.
    val normalizedConversationId = NavigationRequestValidator.parseConversationId(convId)
    if (normalizedConversationId == null || !NavigationRequestValidator.isValidConversationType(convType)) {
        L.w("NAVIGATION: 拒绝非法聊天目标 convType=$convType")
        return false
    }
    val validatedPayload = ChatNavigationPayload.createOrNull(
        titleSeed = titleSeed,
        targetMessageId = targetMessageId,
        highlightKeyword = highlightKeyword
    )
    if (validatedPayload == null) {
        L.w("NAVIGATION: 拒绝非法聊天消息定位参数")
        return false
    }
    // A fresh request id is used both in the route and in the savedStateHandle key, which ties
    // each navigation to its own payload slot.
    val requestId = NavigationRequestValidator.newRequestId()
    val stateKey = ChatNavigationPayload.stateKey(requestId)
    return navigateWithPayload(
        route = Screen.Chat.createRoute(normalizedConversationId, convType, requestId = requestId),
        stateKey = stateKey,
        encodedPayload = ChatNavigationPayloadCodec.encode(validatedPayload)
    )
}

internal fun NavHostController.navigateToInConvSearch(
    convId: String,
    convType: Int,
    keyword: String
): Boolean {
    val normalizedConversationId = NavigationRequestValidator.parseConversationId(convId)
    if (normalizedConversationId == null || !NavigationRequestValidator.isValidConversationType(convType)) {
        L.w("NAVIGATION: 拒绝非法会话内搜索目标 convType=$convType")
        return false
    }
    // Unlike navigateToChat, the keyword goes into the payload here without a createOrNull check.
    val requestId = NavigationRequestValidator.newRequestId()
    val stateKey = InConvSearchNavigationPayload.stateKey(requestId)
    return navigateWithPayload(
        route = Screen.InConvSearch.createRoute(normalizedConversationId, convType, requestId),
        stateKey = stateKey,
        encodedPayload = InConvSearchNavigationPayloadCodec.encode(
            InConvSearchNavigationPayload(keyword = keyword)
        )
    )
}

internal fun NavHostController.navigateToChallengeVerify(
    challengeId: String,
    verifyMethods: List<String>,
    phoneHint: String?,
    securityQuestions: List<SecurityQuestionBrief>
): Boolean {
    // Server questions are mapped into payload questions and createOrNull checks the whole set; a
    // null result returns false and shows an error toast asking the user to log in again.
    val payload = ChallengeNavigationPayload.createOrNull(
        challengeId = challengeId,
        verifyMethods = verifyMethods,
        phoneHint = phoneHint,
        securityQuestions = securityQuestions.map { question ->
            ChallengeQuestionPayload(
                sortOrder = question.sort_order,
                question = question.question,
                hint = question.hint
            )
        }
    )
    if (payload == null) {
        L.w("NAVIGATION: Challenge payload 校验失败")
        PPToastManager.showError("验证信息已失效，请重新登录")
        return false
    }
    val requestId = NavigationRequestValidator.newRequestId()
    val stateKey = ChallengeNavigationPayload.stateKey(requestId)
    // The route carries only the request id; the challenge details travel through the saved-state
    // payload.
    return navigateWithPayload(
        route = Screen.ChallengeVerify.createRoute(requestId),
        stateKey = stateKey,
        encodedPayload = ChallengeNavigationPayloadCodec.encode(payload)
    )
}

// The route files call these helpers with the controller as the first argument; @JvmName keeps them apart
// from the extension forms on the JVM.
@JvmName("popBackStackIfResumedOf")
internal fun popBackStackIfResumed(navController: NavHostController) = navController.popBackStackIfResumed()

@JvmName("navigateToUserProfileOf")
internal fun navigateToUserProfile(navController: NavHostController, request: ProfileNavigationRequest, currentOwnerId: Int?) =
    navController.navigateToUserProfile(request, currentOwnerId)

@JvmName("awaitCurrentEntryResumedOf")
internal suspend fun awaitCurrentEntryResumed(navController: NavHostController) = navController.awaitCurrentEntryResumed()

@JvmName("resolveNavigationPayloadOf")
internal fun <T : Any> resolveNavigationPayload(
    navController: NavHostController,
    destinationEntry: NavBackStackEntry,
    stateKey: String,
    decode: (String?) -> T?
): NavigationPayloadResolution<T?> = navController.resolveNavigationPayload(destinationEntry, stateKey, decode)

/**
 * The defaults match the extension, so controller-first callers can leave out the same optional
 * arguments.
 */
@JvmName("navigateToChatOf")
internal fun navigateToChat(
    navController: NavHostController,
    convId: String,
    convType: Int,
    titleSeed: String? = null,
    targetMessageId: String? = null,
    highlightKeyword: String? = null
): Boolean = navController.navigateToChat(convId, convType, titleSeed, targetMessageId, highlightKeyword)

@JvmName("navigateToInConvSearchOf")
internal fun navigateToInConvSearch(navController: NavHostController, convId: String, convType: Int, keyword: String): Boolean =
    navController.navigateToInConvSearch(convId, convType, keyword)

@JvmName("navigateToChallengeVerifyOf")
internal fun navigateToChallengeVerify(
    navController: NavHostController,
    challengeId: String,
    verifyMethods: List<String>,
    phoneHint: String?,
    securityQuestions: List<SecurityQuestionBrief>
): Boolean = navController.navigateToChallengeVerify(challengeId, verifyMethods, phoneHint, securityQuestions)
