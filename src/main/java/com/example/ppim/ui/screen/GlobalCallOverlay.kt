/*
 * Shows a full-screen call layer picked from CallViewModel's uiState: nothing while Idle, and an
 * incoming, outgoing or connected screen otherwise, each passing button actions back to the view
 * model. Alongside that UI it relays one-off toast messages from the view model, plays an in-app
 * ringtone for an incoming call that SystemCallPresentation does not own, and moves the task to
 * the background on back press while any call state is shown.
 */
package com.example.ppim.ui.screen

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.call.SystemCallPresentation
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.CallViewModel
import com.example.ppim.util.CallRingtonePlayer

/**
 * The default requestCallPermissions grants at once by calling onGranted, so without a real
 * permission flow an accept goes straight to acceptCall.
 */
@Composable
fun GlobalCallOverlay(
    model: CallViewModel = hiltViewModel(),
    requestCallPermissions: (
        requestCamera: Boolean,
        onDenied: () -> Unit,
        onGranted: () -> Unit
    ) -> Unit = { _, _, onGranted -> onGranted() },
) {
    val uiState by model.uiState.collectAsState()
    // isAccepting and isPreparingCall are merged into one isEngaging flag for the incoming screen,
    // so it is set while either one is true.
    val isAccepting by model.isAccepting.collectAsState()
    val isPreparingCall by model.isPreparingCall.collectAsState()
    val context = LocalContext.current
    // Null when the context is not an Activity; the back handler below then does nothing, yet it
    // still consumes the back press.
    val activity = context as? Activity

    // 全屏通话期间按返回 -> 退到后台（不弹通话页路由栈，避免覆盖通话界面）
    BackHandler(enabled = uiState !is CallViewModel.CallUIState.Idle) {
        activity?.moveTaskToBack(true)
    }

    // 通话铃声播放（仅 App 内 UI 接管时播放）
    val ringtone = remember { CallRingtonePlayer() }
    // Holds the id of the call whose ringing the system presentation owns; it is compared with the
    // incoming callId to decide who rings.
    val systemRingOwner by SystemCallPresentation.ringOwnerCallId.collectAsState()

    // Toast 提示：订阅 ViewModel 的单次事件
    LaunchedEffect(Unit) {
        // Collects for as long as this composable stays in composition, because the Unit key never
        // changes and so never restarts or cancels the collection.
        model.toasts.collect { msg ->
            PPToastManager.showInfo(msg)
        }
    }

    // 响铃逻辑：来电且系统未接管时 App 内 UI 播铃声
    LaunchedEffect(uiState, systemRingOwner) {
        // Copied to a local val so the smart cast to Incoming can reach s.callId.
        val s = uiState
        // Rings only when the incoming call is not the one the system owns; for example, an
        // Incoming call with id A while systemRingOwner is B (or null) starts the in-app ringtone,
        // and once systemRingOwner becomes A the effect reruns and stops it.
        if (s is CallViewModel.CallUIState.Incoming && s.callId != systemRingOwner) {
            ringtone.start(context)
        } else {
            // Any state other than Incoming, including Outgoing and Connected, goes through here,
            // so the ringtone also stops as soon as a call is answered, cancelled or ended.
            ringtone.stop()
        }
    }
    DisposableEffect(Unit) {
        // Stops the ringtone when the overlay leaves composition, which the keyed effect above
        // cannot do by itself.
        onDispose { ringtone.stop() }
    }

        // Each UI state maps to exactly one full-screen Surface, and Idle draws nothing, so the
        // overlay covers the app only during a call.
        when (val s = uiState) {
            is CallViewModel.CallUIState.Idle -> Unit

            is CallViewModel.CallUIState.Incoming -> {
                // 来电 UI
                Surface(modifier = Modifier.fillMaxSize()) {
                    IncomingCallScreen(
                        call = s,
                        isEngaging = isAccepting || isPreparingCall,
                        onAccept = {
                            requestCallPermissions(
                                s.callType == 1,
                                model::rejectCall,
                                { model.acceptCall() }
                            )
                        },
                        onReject = { model.rejectCall() },
                    )
                }
            }

            is CallViewModel.CallUIState.Outgoing -> {
                // 拨号 UI (等待对方接听)
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The trailing lambda is the cancel action, so the red button ends the
                    // outgoing call through cancelCall.
                    OutgoingCallScreen(s) {
                        model.cancelCall()
                    }
                }
            }

            is CallViewModel.CallUIState.Connected -> {
                // 使用真实通话界面
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Each toggle passes the new boolean state from the screen straight to the
                    // matching view model call.
                    OngoingCallScreen(
                        state = s,
                        onHangup = { model.hangupCall() },
                        onToggleMute = { muted -> model.toggleMuteAudio(muted) },
                        onToggleSpeaker = { speaker -> model.setSpeaker(speaker) },
                        onToggleVideo = { off -> model.toggleMuteVideo(off) },
                        onSwitchCamera = { model.switchCamera() },
                    )
                }
            }
        }
}

@Composable
private fun OutgoingCallScreen(
    outgoing: CallViewModel.CallUIState.Outgoing,
    onCancel: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A1A)),
        contentAlignment = Alignment.TopStart
    ) {
        // SpaceBetween places the peer info at the top and the cancel control at the bottom,
        // inside 100 dp and 80 dp of padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 100.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 目前呼叫对象信息 (Top Part)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PPAvatar(
                    name = outgoing.peerName,
                    fileKey = outgoing.peerAvatarKey,
                    size = 96.dp
                )
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = outgoing.peerName,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.White
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    // ringing 未到 = "正在呼叫"; 到了 = "等待对方接听"
                    text = when {
                        // The ringing flag is checked first, so until the peer is ringing the text
                        // is the same for every call type.
                        !outgoing.ringing -> "正在呼叫..."
                        // Once ringing, a callType of 0 gets the plain waiting text and any other
                        // value gets the video wording.
                        outgoing.callType == 0 -> "等待对方接听..."
                        else -> "等待对方接听视频..."
                    },
                    fontSize = 14.sp,
                    color = Color(0xFFAAAAAA)
                )
            }

            // 取消按钮组件 (Bottom Part)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 64 dp red circle comes from the background modifier, not from IconButton
                // colors, which only set the content colour.
                IconButton(
                    onClick = onCancel,
                    modifier = Modifier.size(64.dp).background(Color(0xFFE53935), CircleShape),
                    colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White)
                ) {
                    Icon(
                        Icons.Default.CallEnd, null,
                        tint = Color.White,
                        modifier = Modifier.size(32.dp)
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "取消",
                    fontSize = 13.sp,
                    color = Color.White
                )
            }
        }
    }
}
