/*
 * Shows the in-call UI for a connected call, choosing a video layout when callType is 1 and an
 * audio layout otherwise. The video layout places two tiles by absolute offsets inside
 * BoxWithConstraints; each tile binds a TextureView through the view model, and at most one tile
 * can be enlarged to fill the screen. Peer camera, mic and frozen-video flags arrive as StateFlows
 * collected from CallViewModel. In both layouts the mute, speaker and video buttons keep their own
 * remembered state, flip it on click and report the new value through the callbacks. Hangup is
 * forwarded unchanged, and the audio layout shows a local per-second timer formatted by
 * formatDuration.
 */
package com.example.ppim.ui.screen

import android.view.TextureView
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.agora.CallEngine
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.viewmodel.CallViewModel
import kotlinx.coroutines.delay

/**
 * Only the video branch receives onToggleVideo, onSwitchCamera and the view model, so those are
 * not used for audio calls; callViewModel defaults to the Hilt-scoped instance resolved at
 * composition.
 */
@Composable
fun OngoingCallScreen(
    state: CallViewModel.CallUIState.Connected,
    onHangup: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onToggleSpeaker: (Boolean) -> Unit,
    onToggleVideo: (Boolean) -> Unit,
    onSwitchCamera: () -> Unit,
    callEngine: CallEngine? = null,
    callViewModel: CallViewModel = hiltViewModel(),
) {
    // callType 为 1 时是视频通话，其余按语音通话处理
    if (state.callType == 1) {
        // The view model supplies both the flows the tiles observe and the
        // bindRemoteVideo/bindLocalVideo calls that attach frames to each TextureView.
        VideoCallContent(
            connected = state,
            onHangup = onHangup,
            onToggleMute = onToggleMute,
            onToggleSpeaker = onToggleSpeaker,
            onToggleVideo = onToggleVideo,
            onSwitchCamera = onSwitchCamera,
            model = callViewModel,
        )
    } else {
        AudioCallContent(
            connected = state,
            onHangup = onHangup,
            onToggleMute = onToggleMute,
            onToggleSpeaker = onToggleSpeaker,
        )
    }
}

/**
 * Both tiles are always composed. Toggling full screen only changes their offset, size and zIndex,
 * so the same TextureViews stay bound while they move.
 */
@Composable
private fun VideoCallContent(
    connected: CallViewModel.CallUIState.Connected,
    onHangup: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onToggleSpeaker: (Boolean) -> Unit,
    onToggleVideo: (Boolean) -> Unit,
    onSwitchCamera: () -> Unit,
    model: CallViewModel,
) {
    // A single enum value means at most one side can be enlarged; enlarging the other side
    // replaces it rather than stacking two full-screen tiles.
    var fullscreen by remember { mutableStateOf(FullscreenSide.None) }
    // These start at fixed defaults (unmuted, camera on, speaker on) and are not read from the
    // view model, so the icons reflect only toggles made on this screen.
    var muted by remember { mutableStateOf(false) }
    var videoOn by remember { mutableStateOf(true) }
    var speakerOn by remember { mutableStateOf(true) }
    // Passed to the peer tile as its rebind key, so a new remote uid makes the tile call
    // bindRemoteVideo again.
    val remoteUid by model.remoteUid.collectAsState()
    val peerVideoMuted by model.peerVideoMutedByPeer.collectAsState()
    val peerAudioMuted by model.peerAudioMutedByPeer.collectAsState()
    // Shown only on the peer tile as the weak-signal badge; the local tile always passes false.
    val weakSignal by model.peerVideoFrozen.collectAsState()

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A)),
    ) {
        // 用 BoxWithConstraints 给出的约束计算两路视频的位置（小窗口左右排列）
        val horizontalPadding = 12.dp
        val gap = 8.dp
        // Two tiles and one gap share the width left after both side paddings; e.g. maxWidth 360dp
        // gives (360 - 24 - 8) / 2 = 164dp per tile.
        val halfWidth = (maxWidth - horizontalPadding * 2 - gap) / 2
        // Height follows width, so with 164dp wide tiles each is about 291.6dp tall.
        val halfHeight = halfWidth * 16f / 9f  // 小窗口竖向 9:16
        // status bar inset：避免视频贴到刘海区外
        val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        // Small tiles start below the status bar plus one gap; the full-screen tile starts at 0
        // and pushes its own controls down via topPadding instead.
        val topInset = statusBarTop + gap

        val isPeerFull = fullscreen == FullscreenSide.Peer
        val isMyFull = fullscreen == FullscreenSide.MySelf

        // 对方画面：默认左上小窗口；点击"放大图标"切全屏
        run {
            // When enlarged, the peer tile takes the whole constraint box at the origin with
            // zIndex 1, so it covers the local tile, which stays at 0.
            val w = if (isPeerFull) maxWidth else halfWidth
            val h = if (isPeerFull) maxHeight else halfHeight
            val x = if (isPeerFull) 0.dp else horizontalPadding
            val y = if (isPeerFull) 0.dp else topInset
            val z = if (isPeerFull) 1f else 0f
            // topPadding equals the status bar height only in full screen, so the avatar and
            // toggle button inside the tile clear the status bar when the tile starts at y = 0.
            VideoTile(
                modifier = Modifier.offset(x = x, y = y).size(w, h).zIndex(z),
                label = connected.peerName.ifBlank { "对方" },
                avatarKey = connected.peerAvatarKey,
                avatarName = connected.peerName,
                onBind = { tv -> model.bindRemoteVideo(tv) },
                remoteUid = remoteUid,
                toggleIcon = if (isPeerFull) Icons.Filled.CloseFullscreen else Icons.Filled.OpenInFull,
                onToggleFullscreen = {
                    fullscreen = if (isPeerFull) FullscreenSide.None else FullscreenSide.Peer
                },
                overlayText = if (peerVideoMuted) "对方关闭了摄像头" else null,
                isMuted = peerAudioMuted,
                isWeak = weakSignal,
                topPadding = if (isPeerFull) statusBarTop else 0.dp,
            )
        }

        // 自己画面：默认右上小窗口；点击"放大图标"切全屏
        run {
            val w = if (isMyFull) maxWidth else halfWidth
            val h = if (isMyFull) maxHeight else halfHeight
            // The local tile sits right of the peer tile and gap; with the 360dp example x = 12 +
            // 164 + 8 = 184dp and its right edge is 348dp, leaving the same 12dp padding.
            val x = if (isMyFull) 0.dp else horizontalPadding + halfWidth + gap
            val y = if (isMyFull) 0.dp else topInset
            val z = if (isMyFull) 1f else 0f
            // videoOn is passed as the rebind key, so turning the camera back on makes the tile
            // call bindLocalVideo again on the same TextureView.
            VideoTile(
                modifier = Modifier.offset(x = x, y = y).size(w, h).zIndex(z),
                label = "我",
                avatarKey = model.currentUserAvatarStorageKey(),
                avatarName = "我",
                onBind = { tv -> model.bindLocalVideo(tv) },
                remoteUid = videoOn,
                toggleIcon = if (isMyFull) Icons.Filled.CloseFullscreen else Icons.Filled.OpenInFull,
                onToggleFullscreen = {
                    fullscreen = if (isMyFull) FullscreenSide.None else FullscreenSide.MySelf
                },
                overlayText = if (!videoOn) "摄像头已关闭" else null,
                isMuted = false,
                isWeak = false,
                topPadding = if (isMyFull) statusBarTop else 0.dp,
            )
        }

        // 底部控制栏（全屏状态加渐变遮罩；非全屏时无背景）
        val controlsBg = if (fullscreen != FullscreenSide.None) {
            // The gradient darkens the lower part of the controls only in full screen, where they
            // sit over video; with two small tiles the area behind them is the plain dark
            // background.
            Modifier.background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0xD9000000)),
                ),
            )
        } else Modifier
        // zIndex 2 keeps the controls above a full-screen tile (zIndex 1), and the bottom padding
        // adds the navigation bar inset so the hangup button is not covered.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .zIndex(2f)
                .then(controlsBg)
                .padding(
                    top = 16.dp,
                    bottom = 24.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // State flips first, then the new value is reported, so onToggleMute receives true
                // when muting.
                CallControlButton(
                    icon = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    label = if (muted) "已静音" else "静音",
                    onClick = {
                        muted = !muted
                        onToggleMute(muted)
                    },
                )
                // true means loudspeaker and false means earpiece, matching the label shown.
                CallControlButton(
                    icon = if (speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    label = if (speakerOn) "扬声器" else "听筒",
                    onClick = {
                        speakerOn = !speakerOn
                        onToggleSpeaker(speakerOn)
                    },
                )
                // After the flip, the inverse of videoOn is sent, so onToggleVideo receives true
                // when the camera has just been turned off and false when it is turned back on.
                CallControlButton(
                    icon = if (videoOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    label = if (videoOn) "关闭视频" else "开启视频",
                    onClick = {
                        videoOn = !videoOn
                        onToggleVideo(!videoOn)
                    },
                )
                // Camera switching keeps no local state; the call is forwarded directly.
                CallControlButton(
                    icon = Icons.Filled.Cameraswitch,
                    label = "切换镜头",
                    onClick = onSwitchCamera,
                )
            }
            Spacer(Modifier.height(16.dp))
            IconButton(
                onClick = onHangup,
                modifier = Modifier
                    .size(64.dp)
                    .background(Color(0xFFE53935), CircleShape),
                colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
            ) {
                Icon(Icons.Filled.CallEnd, contentDescription = "挂断", modifier = Modifier.size(28.dp))
            }
            Spacer(Modifier.height(4.dp))
            Text("挂断", color = Color.White, fontSize = 12.sp)
        }
    }
}

/**
 * Mute and speaker work as in the video layout, but the state here is remembered separately.
 */
@Composable
private fun AudioCallContent(
    connected: CallViewModel.CallUIState.Connected,
    onHangup: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onToggleSpeaker: (Boolean) -> Unit,
) {
    var muted by remember { mutableStateOf(false) }
    var speakerOn by remember { mutableStateOf(true) }
    var durationSec by remember { mutableStateOf(0) }
    // Keyed on callId, the counter restarts from 0 when the id changes or the content enters
    // composition again. It counts time since this screen appeared, not since the call started.
    LaunchedEffect(connected.callId) {
        durationSec = 0
        // The loop has no exit condition and stops only when the effect's coroutine is cancelled,
        // either because this content leaves composition or because callId changes.
        while (true) {
            delay(1000)
            durationSec += 1
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A)),
    ) {
        // SpaceBetween pushes the hint to the top, the buttons to the bottom and the avatar block
        // into the middle, inside 60dp of padding at each end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 60.dp, bottom = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "通话中请保持 App 在前台",
                color = Color(0xFFAAAAAA),
                fontSize = 12.sp,
            )

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                PPAvatar(
                    name = connected.peerName,
                    size = 96.dp,
                    fileKey = connected.peerAvatarKey,
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    text = connected.peerName,
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(12.dp))
                // Recomposes once a second as durationSec changes; e.g. 65 shows "01:05".
                Text(
                    text = formatDuration(durationSec),
                    color = Color(0xFFCCCCCC),
                    fontSize = 16.sp,
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 40.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    CallControlButton(
                        icon = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        label = if (muted) "已静音" else "静音",
                        onClick = {
                            muted = !muted
                            onToggleMute(muted)
                        },
                    )
                    CallControlButton(
                        icon = if (speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                        label = if (speakerOn) "扬声器" else "听筒",
                        onClick = {
                            speakerOn = !speakerOn
                            onToggleSpeaker(speakerOn)
                        },
                    )
                }
                Spacer(Modifier.height(40.dp))
                IconButton(
                    onClick = onHangup,
                    modifier = Modifier
                        .size(72.dp)
                        .background(Color(0xFFE53935), CircleShape),
                    colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                ) {
                    Icon(Icons.Filled.CallEnd, contentDescription = "挂断", modifier = Modifier.size(32.dp))
                }
                Spacer(Modifier.height(8.dp))
                Text("挂断", color = Color.White, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A black rounded box layers the video surface, an optional cover, the avatar, the full-screen
 * toggle and the optional mute and weak-signal badges. Placement and size come entirely from the
 * caller's modifier.
 */
@Composable
private fun VideoTile(
    modifier: Modifier = Modifier,
    label: String,
    avatarKey: String?,
    avatarName: String?,
    onBind: (TextureView) -> Unit,
    remoteUid: Any?, // 只用其变化触发 AndroidView 的 update 重新绑定，调用方传 videoOn 或 remoteUid
    toggleIcon: ImageVector,
    onToggleFullscreen: () -> Unit,
    overlayText: String? = null,
    isMuted: Boolean = false,
    isWeak: Boolean = false,
    topPadding: Dp = 0.dp,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black),
    ) {
        // Preview 模式下跳过 TextureView
        if (!LocalInspectionMode.current) {
            // The factory creates the TextureView once per tile and sizes it to match the parent.
            // The update block reads remoteUid so a changed value produces a new block and onBind
            // runs again on the same view. Preview mode skips the view entirely.
            AndroidView(
                factory = { ctx ->
                    TextureView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { tv ->
                    @Suppress("UNUSED_EXPRESSION") remoteUid
                    onBind(tv)
                },
            )
        }

        // 有提示文字时用黑底遮住视频，并显示图标和提示
        if (overlayText != null) {
            // matchParentSize sizes the cover to the tile without affecting the tile's own
            // measurement, and drawing it after the TextureView puts it on top.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.VideocamOff,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = 0.7f),
                        modifier = Modifier.size(28.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(overlayText, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                }
            }
        }

        // 左上角头像
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 8.dp, top = 8.dp + topPadding),
        ) {
            // A null avatarName becomes an empty string, because PPAvatar is called with a
            // non-null name.
            PPAvatar(name = avatarName.orEmpty(), size = 32.dp, fileKey = avatarKey)
        }

        // 放大/缩小按钮（右上角）
        IconButton(
            onClick = onToggleFullscreen,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(start = 0.dp, top = 6.dp + topPadding, end = 6.dp)
                .size(32.dp)
                .background(Color(0x99000000), CircleShape),
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
        ) {
            Icon(toggleIcon, contentDescription = "全屏切换", modifier = Modifier.size(18.dp))
        }

        // 静音标记（左下）
        if (isMuted) {
            // The badge is drawn in the bottom-left only when the caller passes isMuted; the local
            // tile always passes false.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .background(Color(0x99000000), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.MicOff, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("已静音", color = Color.White, fontSize = 11.sp)
            }
        }

        // 弱网标记（右下）：有遮罩提示时不显示
        if (isWeak && overlayText == null) {
            // When the cover is shown, the weak-signal badge is suppressed, so the two never
            // appear together even if the peer video is both muted and frozen.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(Color(0x99000000), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.SignalWifiOff, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("信号弱", color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The label is also used as the icon's contentDescription, so the spoken text changes with the
 * state just as the visible text does.
 */
@Composable
private fun CallControlButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(56.dp)
                .background(Color(0xFF333333), CircleShape),
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}

/**
 * Splits whole seconds into hours, minutes and seconds, adding an hours field only once a full
 * hour has passed.
 */
private fun formatDuration(sec: Int): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    // For 3725 seconds, h = 1, m = 125 / 60 = 2 and s = 5, which gives "1:02:05"; below 3600 the
    // result is two-digit "mm:ss", e.g. 59 gives "00:59".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
