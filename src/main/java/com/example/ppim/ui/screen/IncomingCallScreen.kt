/*
 * Draws the incoming-call screen on a dark full-screen background, with the caller's avatar, name
 * and a status line at the top and reject and accept buttons at the bottom. isEngaging drives both
 * parts: it replaces the status line with 正在接通... and disables both buttons. IncomingCallButton
 * draws each button as a colored circle with a label, and fades the circle when it is disabled.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.viewmodel.CallViewModel

/**
 * 来电界面：对方信息在上，拒绝 / 接听在下。接通中（isEngaging）两个按钮都不可再点。
 */
@Composable
fun IncomingCallScreen(
    call: CallViewModel.CallUIState.Incoming,
    isEngaging: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A1A))) {
        // SpaceBetween pushes the caller block to the top and the button row to the bottom, inside
        // 100.dp top and 80.dp bottom padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 100.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                PPAvatar(name = call.callerName, fileKey = call.callerAvatarKey, size = 96.dp)
                Spacer(modifier = Modifier.height(20.dp))
                Text(call.callerName, fontSize = 22.sp, fontWeight = FontWeight.Medium, color = Color.White)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = when {
                        // isEngaging is checked first, so it overrides the call type. callType 0
                        // reads as voice and any other value as video.
                        isEngaging -> "正在接通..."
                        call.callType == 0 -> "邀请你语音通话"
                        else -> "邀请你视频通话"
                    },
                    fontSize = 14.sp,
                    color = Color(0xFFAAAAAA)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Both buttons get !isEngaging, so once connecting starts neither reject nor
                // accept can be tapped again.
                IncomingCallButton(Icons.Default.CallEnd, "拒绝", Color(0xFFE53935), !isEngaging, onReject)
                IncomingCallButton(Icons.Default.Call, "接听", Color(0xFF43A047), !isEngaging, onAccept)
            }
        }
    }
}

@Composable
private fun IncomingCallButton(icon: ImageVector, label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The circle comes from the background modifier, drawn at 0.4 alpha when disabled.
        // disabledContentColor is white, so the icon stays white rather than taking the default
        // disabled tint.
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.size(64.dp).background(if (enabled) color else color.copy(alpha = 0.4f), CircleShape),
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White, disabledContentColor = Color.White)
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(32.dp))
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(label, fontSize = 13.sp, color = Color.White)
    }
}
