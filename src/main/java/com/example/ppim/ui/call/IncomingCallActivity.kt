/*
 * Shows an incoming call over the lock screen and drives it from the state of
 * IncomingCallViewModel. Each launch intent is decoded into a call payload and opened in the view
 * model, and the intent action is parked in requestedAction. A LaunchedEffect carries out that
 * action once the activity is resumed and the call is ringing, either accepting behind a
 * permission request or rejecting. The UI follows the state. Ringing shows the call screen,
 * Accepted hands off to MainActivity, and Ended or a return to Idle closes the task. onStart and
 * onStop report visibility to CallForegroundSession.
 */
package com.example.ppim.ui.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.withResumed
import com.example.ppim.MainActivity
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.call.CallPushIntentCodec
import com.example.ppim.data.call.CallPushPayload
import com.example.ppim.data.call.IncomingCallAction
import com.example.ppim.data.call.IncomingCallState
import com.example.ppim.push.PushIntentContract
import com.example.ppim.ui.components.PermissionRequester
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.ui.components.rememberPermissionRequester
import com.example.ppim.ui.screen.IncomingCallScreen
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.CallViewModel
import com.example.ppim.ui.viewmodel.IncomingCallViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.foundation.background
import androidx.compose.material3.CircularProgressIndicator

@AndroidEntryPoint
class IncomingCallActivity : Hilt_IncomingCallActivity() {

    /**
     * Hilt injects this before onStart first runs, and each onStart and onStop tells it whether
     * this activity is visible.
     */
    @Inject
    lateinit var foregroundSession: CallForegroundSession

    private val viewModel by viewModels<IncomingCallViewModel>()
    /**
     * Holds the last intent action until it is used. It is reset to null when accept or reject is
     * carried out, so a later state change cannot repeat it.
     */
    private val requestedAction = MutableStateFlow<String?>(null)
    /**
     * Makes sure handoffToMain starts MainActivity at most once for this activity instance, even
     * if the Accepted effect is launched again.
     */
    private var handedOff = false

    override fun onStart() {
        super.onStart()
        foregroundSession.setVisible(this, true)
    }

    override fun onStop() {
        foregroundSession.setVisible(this, false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window flags are set before any content, so the first frame can already appear over
        // the lock screen and wake the display.
        configureCallWindow()
        enableEdgeToEdge()
        // A missing payload makes handleIntent finish the task, but setContent below still runs
        // for this pass.
        handleIntent(intent)

        setContent {
            PPIMTheme(true) {
                // Back presses are swallowed, so the user can only leave the screen by accepting
                // or rejecting.
                BackHandler(enabled = true) { Unit }
                val state by viewModel.state.collectAsState()
                val requestedActionValue by requestedAction.collectAsState()
                val preparingCallId by viewModel.preparingCallId.collectAsState()
                val permissionRequester = rememberPermissionRequester()
                // The result is ignored, so the call goes on whether or not Bluetooth access is
                // granted.
                val bluetoothLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { }

                // Keyed on both the action and the state. An accept that arrives before the state
                // is Ringing stays pending and runs when Ringing is emitted.
                LaunchedEffect(requestedActionValue, state) {
                    // Act on a requested action only once the activity is resumed.
                    lifecycle.withResumed { }
                    // In any state other than Ringing the effect returns and leaves the action in
                    // place.
                    val ringing = state as? IncomingCallState.Ringing ?: return@LaunchedEffect
                    when (requestedActionValue) {
                        ACTION_ACCEPT -> {
                            // The action is cleared before acting, so the state change caused by
                            // accept does not start a second request.
                            requestedAction.value = null
                            acceptWithPermission(
                                requester = permissionRequester,
                                launcher = bluetoothLauncher,
                                payload = ringing.payload,
                            )
                        }
                        ACTION_REJECT -> {
                            requestedAction.value = null
                            viewModel.reject()
                        }
                    }
                }

                // Only finish on Idle once a non-idle state has been seen.
                val hadSessionSpin = remember { mutableStateOf(false) }
                // The flag is set during composition. The first Idle, which shows before the view
                // model reports anything, must not close the activity.
                if (state !is IncomingCallState.Idle) {
                    hadSessionSpin.value = true
                }
                // For example, Idle shows the loader, then Ringing sets the flag, then Idle comes
                // back and the task is finished.
                LaunchedEffect(state, hadSessionSpin.value) {
                    if (hadSessionSpin.value && state is IncomingCallState.Idle) {
                        finishAndRemoveTask()
                    }
                }

                when (state) {
                    IncomingCallState.Idle -> LoadingCallSurface()
                    is IncomingCallState.Ringing -> RingingSurface(
                        state = state as IncomingCallState.Ringing,
                        preparingCallId = preparingCallId,
                        permissionRequester = permissionRequester,
                        launcher = bluetoothLauncher,
                    )
                    is IncomingCallState.Accepted -> {
                        LoadingCallSurface()
                        val accepted = state as IncomingCallState.Accepted
                        // Keyed on callId, so recompositions while Accepted do not start a second
                        // handoff.
                        LaunchedEffect(accepted.payload.callId) {
                            handoffToMain(accepted.payload)
                        }
                    }
                    is IncomingCallState.Ended -> {
                        LoadingCallSurface()
                        val ended = state as IncomingCallState.Ended
                        // Any Ended state closes the task. A new payload or message only
                        // relaunches the same finish.
                        LaunchedEffect(ended.payload?.callId, ended.message) {
                            finishAndRemoveTask()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the stored intent so that later reads of intent see the newest launch rather
        // than the first.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // With no payload the view model is never touched and the task is closed at once.
        val payload = CallPushIntentCodec.read(intent)
        if (payload == null) {
            finishAndRemoveTask()
            return
        }
        viewModel.open(payload)
        // A null action becomes ACTION_SHOW, which matches neither branch of the effect, so the
        // call is only displayed.
        requestedAction.value = intent.action ?: ACTION_SHOW
    }

    private fun configureCallWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // API 27 and later use the activity methods, and older versions fall back to window flags.
        // The two flags are separate bits, so adding them gives the same mask as combining them
        // with or.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    @Composable
    private fun RingingSurface(
        state: IncomingCallState.Ringing,
        preparingCallId: String?,
        permissionRequester: PermissionRequester,
        launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            val payload = state.payload
            // isEngaging is true while the view model is acting on ACCEPT, or while
            // preparingCallId equals this call's id.
            IncomingCallScreen(
                call = CallViewModel.CallUIState.Incoming(
                    callId = payload.callId,
                    callerId = payload.callerId.toLong(),
                    callerName = payload.callerName,
                    callerAvatarKey = payload.callerAvatarKey,
                    callType = payload.callType,
                ),
                isEngaging = state.acting == IncomingCallAction.ACCEPT ||
                    preparingCallId == payload.callId,
                onAccept = remember(permissionRequester, this@IncomingCallActivity, launcher, payload) {
                    {
                        acceptWithPermission(
                            requester = permissionRequester,
                            launcher = launcher,
                            payload = payload,
                        )
                    }
                },
                onReject = remember(viewModel) { viewModel::reject },
            )
            // An error message from the Ringing state is laid over the top of the call screen.
            state.message?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 52.dp),
                    color = Color(0xFFFF8A80),
                )
            }
        }
    }

    private fun acceptWithPermission(
        requester: PermissionRequester,
        launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
        payload: CallPushPayload,
    ) {
        // Call type 1 asks for video permissions, and any other value asks for audio ones.
        val scene = when (payload.callType) {
            1 -> PermissionScene.CALL_VIDEO
            else -> PermissionScene.CALL_AUDIO
        }
        // If the user denies, the call is rejected. If they grant, the call is accepted first and
        // Bluetooth access is then requested on Android 12 and later when it is missing.
        requester.request(scene, viewModel::reject) {
            viewModel.accept()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                launcher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
    }

    private fun handoffToMain(payload: CallPushPayload) {
        if (handedOff) {
            return
        }
        handedOff = true
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the
        // intent through onNewIntent, instead of stacking a new copy.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Builds a raw call_invite target from the payload fields. When parseRawTarget returns
        // null, MainActivity starts with only the flags.
        PushIntentContract.parseRawTarget(
            mapOf(
                "type" to "call_invite",
                "call_id" to payload.callId,
                "caller_id" to payload.callerId,
                "call_type" to payload.callType,
                "recipient_user_id" to payload.recipientUserId,
            ),
        )?.let { target ->
            PushIntentContract.writeTo(intent, target)
        }
        startActivity(intent)
        // Only this activity is finished here, so MainActivity is what the user sees next.
        finish()
    }

    companion object {
        /**
         * These action strings are compared against requestedAction. SHOW has no branch and only
         * opens the screen.
         */
        const val ACTION_SHOW: String = "com.example.ppim.action.SHOW_INCOMING_CALL"
        const val ACTION_ACCEPT: String = "com.example.ppim.action.ACCEPT_INCOMING_CALL"
        const val ACTION_REJECT: String = "com.example.ppim.action.REJECT_INCOMING_CALL"
    }
}

/**
 * Full-screen dark backdrop with a white spinner, used for the Idle, Accepted and Ended states.
 */
@Composable
private fun LoadingCallSurface() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A1A)),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = Color.White) }
}
