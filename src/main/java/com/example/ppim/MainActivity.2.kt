package com.example.ppim

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.ThemeManager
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
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.push.PushDeeplinkBus
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.InAppBannerManager
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.ui.components.rememberPermissionRequester
import com.example.ppim.ui.viewmodel.CallViewModel
import com.example.ppim.util.L
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * How long a DM push waits for its conversation to appear locally before giving up, in
 * milliseconds (30 s).
 */
private const val PUSH_CONVERSATION_WAIT_TIMEOUT_MS = 30_000L

@Composable
fun AppNavigation(
    accountManager: AccountManager,
    themeManager: ThemeManager,
    callViewModel: CallViewModel,
    requestCallPermissions: (isVideo: Boolean, onDenied: () -> Unit, onGranted: () -> Unit) -> Unit,
    databaseProvider: DatabaseProvider
) {
    val navController = rememberNavController()
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = enterAnim,
        exitTransition = exitAnim,
        popEnterTransition = popEnterAnim,
        popExitTransition = popExitAnim
    ) {

    }
}
