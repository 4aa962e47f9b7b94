package com.example.ppim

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

@AndroidEntryPoint
class MainActivity : ComponentActivity() {

    @Inject
    lateinit var privacyConsentManager: PrivacyConsentManager

    @Inject
    lateinit var accountManagerLazy: dagger.Lazy<AccountManager>
    @Inject lateinit var chatRepositoryLazy: dagger.Lazy<ChatRepository>

    @Inject
    lateinit var themeManagerLazy: dagger.Lazy<ThemeManager>
    @Inject
    lateinit var databaseProviderLazy: dagger.Lazy<DatabaseProvider>

    @Inject
    lateinit var configManagerLazy: dagger.Lazy<ConfigManager>

    @Inject lateinit var callForegroundSession: CallForegroundSession
    @Inject lateinit var publicConfigRepositoryLazy: dagger.Lazy<PublicConfigRepository>
    @Inject lateinit var wsManagerLazy: dagger.Lazy<WsManager>
    @Inject lateinit var manualVersionCheckBusLazy: dagger.Lazy<ManualVersionCheckBus>
    @Inject lateinit var systemNoticeManagerLazy: dagger.Lazy<SystemNoticeManager>

    override fun onStart() {
        super.onStart()
        callForegroundSession.setVisible(this, true)
    }

    override fun onStop() {
        // Visibility is cleared before super.onStop.
        callForegroundSession.setVisible(this, false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            // Until consent, only the gate is composed and no lazy dependency is resolved. When
            // hasAccepted flips, recomposition switches to the main branch.
            val hasConsentState = privacyConsentManager.hasAccepted.collectAsState()
            val hasConsent = hasConsentState.value
            if (!hasConsent) {
                // The gate is always light, whatever the saved theme mode.
                PPIMTheme(darkTheme = false) {
                    FirstLaunchPrivacyGate(
                        appName = getString(R.string.app_name),
                        onAgree = {
                            val ok = privacyConsentManager.accept()
                            if (ok) {
                                (application as IMApplication).startPostConsentServices()
                            } else {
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
                val themeManager = remember { themeManagerLazy.get() }
                val configManager = remember { configManagerLazy.get() }
                val databaseProvider = remember { databaseProviderLazy.get() }
                val publicConfigRepository = remember { publicConfigRepositoryLazy.get() }
                val wsManager = remember { wsManagerLazy.get() }
                val manualVersionCheckBus = remember { manualVersionCheckBusLazy.get() }
                val systemNoticeManager = remember { systemNoticeManagerLazy.get() }
                val currentAccountState = accountManager.currentAccountFlow.collectAsState()
                val themeModeState = themeManager.themeMode.collectAsState()

                val systemInDarkTheme = isSystemInDarkTheme()
                // SYSTEM follows isSystemInDarkTheme, which recomposes when the system setting
                // changes.
                val darkTheme = when (themeModeState.value) {
                    ThemeManager.ThemeMode.LIGHT -> false
                    ThemeManager.ThemeMode.DARK -> true
                    ThemeManager.ThemeMode.SYSTEM -> systemInDarkTheme
                }

                PPIMTheme(darkTheme = darkTheme) {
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
        // Config-change recreation is not finishing, so startup sends survive rotation. The
        // consent check keeps ChatRepository from being created for a user who never accepted.
        if (isFinishing && privacyConsentManager.isAccepted()) {
            chatRepositoryLazy.get().cancelStartupSendsForTaskEnd()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Before consent no lazy dependency is touched. setIntent runs first so the account-keyed
        // effect in MainContent can re-read this intent later.
        if (!privacyConsentManager.isAccepted()) return
        // A userId is passed only while a token exists; otherwise the deeplink is emitted with
        // null.
        val userId = accountManagerLazy.get().let { am -> if (am.token != null) am.userId else null }
        PushDeeplinkBus.tryEmitFromIntent(intent, userId)
    }

    /**
     * 在外部浏览器中打开服务协议/隐私政策页面。
     * 使用 ACTION_VIEW 分类 BROWSABLE,由外部浏览器打开,App 不持有网页容器。
     */
    private fun openLegalDocumentInExternalBrowser(url: String) {
        // Only http/https links are opened. Unparsable URLs and other schemes stop here with a
        // toast.
        val u = runCatching { url.toUri() }.getOrNull()
        if (u == null || u.scheme !in setOf("http", "https")) {
            Toast.makeText(this, "协议链接未配置", Toast.LENGTH_SHORT).show()
            return
        }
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
        // Finishes every activity in this task; it does not kill the process.
        finishAffinity()
    }
}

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
    val showSplash = remember { mutableStateOf(true) }
    var pendingUpgrade by remember { mutableStateOf<ClientUpgradeEvent?>(null) }
    // Shared by all three upgrade sources. It is not persisted, so recommend prompts can reappear
    // after the activity is recreated.
    val shownRecommendVersions = remember { mutableSetOf<String>() }
    val scope = rememberCoroutineScope()

    // Keyed on the account, so a deeplink that arrived while logged out is emitted again with the
    // userId once login completes.
    LaunchedEffect(accountState.value, activity) {
        pushDeeplinkForAccount(accountManager, activity)
    }

    LaunchedEffect(accountManager, systemNoticeManager) {
        observeAccountSwitch(accountManager, systemNoticeManager)
    }

    // Public config check on start
    LaunchedEffect(accountState.value?.userId) {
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

        if (pendingUpgrade != null) {
            UnifiedUpgradeDialog(
                event = pendingUpgrade!!,
                onDismiss = { pendingUpgrade = null }
            )
        }
    }

    // Declared last so the splash draws above NavGraph and the dialog. showSplash is remembered,
    // so it only returns when the activity is recreated.
    AnimatedVisibility(visible = showSplash.value) {
        SplashOverlayLayer(this, showSplash)
    }
}

private fun pushDeeplinkForAccount(accountManager: AccountManager, activity: MainActivity) {
    val userId = if (accountManager.token != null) accountManager.userId else null
    PushDeeplinkBus.tryEmitFromIntent(activity.intent, userId)
}

private suspend fun observeAccountSwitch(
    accountManager: AccountManager,
    systemNoticeManager: SystemNoticeManager
) {
    // Every account switch event clears system notices, so one account's notices never show under
    // another.
    accountManager.accountSwitchedEvent.collect { systemNoticeManager.clear() }
}

private fun startPublicConfigCheck(
    scope: kotlinx.coroutines.CoroutineScope,
    publicConfigRepository: PublicConfigRepository,
    shownRecommendVersions: MutableSet<String>,
    onUpgrade: (ClientUpgradeEvent?) -> Unit
) {
    val myVersionCode = 10013
    scope.launch {
        try {
            publicConfigRepository.fetchPublicConfig(forceRefresh = true).collect { resource ->
                val bean = resource.data
                val event = ClientUpgradeEvent.resolve(bean?.version, myVersionCode)
                if (event != null) {
                    // A "recommend" update is shown once per latestVersion. Any other updateType
                    // is shown every time it resolves.
                    if (event.updateType == "recommend" && shownRecommendVersions.contains(event.latestVersion)) {
                        return@collect
                    }
                    onUpgrade(event)
                    if (event.updateType == "recommend") shownRecommendVersions.add(event.latestVersion)
                }
            }
        } catch (e: Exception) {
            L.w("MAIN: 启动期版本检查失败 (忽略, 不阻塞 App): ${e.message}")
        }
    }
}

private suspend fun observeWsUpgrades(
    wsManager: WsManager,
    shownRecommendVersions: MutableSet<String>,
    onUpgrade: (ClientUpgradeEvent) -> Unit
) {
    wsManager.clientUpgradeEvent.collectLatest { event ->
        if (!event.isValid()) return@collectLatest
        // Uses the same set as the startup check, so a version already offered there is not
        // offered again over WS.
        if (event.updateType == "recommend" && shownRecommendVersions.contains(event.latestVersion)) return@collectLatest
        onUpgrade(event)
        if (event.updateType == "recommend") shownRecommendVersions.add(event.latestVersion)
    }
}

private suspend fun observeManualVersionCheck(
    manualVersionCheckBus: ManualVersionCheckBus,
    shownRecommendVersions: MutableSet<String>,
    onUpgrade: (ClientUpgradeEvent) -> Unit
) {
    // A manual check bypasses the shown-set, so the user always sees the result. It still records
    // the version, which suppresses later automatic prompts for it.
    manualVersionCheckBus.events.collectLatest { event ->
        if (!event.isValid()) return@collectLatest
        onUpgrade(event)
        if (event.updateType == "recommend") shownRecommendVersions.add(event.latestVersion)
    }
}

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
