/*
 * Builds an AlertDialog from a ClientUpgradeEvent and switches the title, body, buttons and
 * dismissal on whether updateType equals TYPE_FORCE. The confirm button opens downloadUrl through
 * an ACTION_VIEW intent; a blank URL or no matching activity shows a toast and leaves the dialog
 * open. onDismiss runs only for a suggested update, from the dismiss button, back, an outside tap
 * or a successful launch.
 */
package com.example.ppim.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.core.net.toUri
import com.example.ppim.data.remote.ws.ClientUpgradeEvent
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes

/**
 * 版本升级对话框（WebSocket 推送和手动检查共用）。
 * 强制更新（updateType 为 force）不能关闭，只能去更新；建议更新可以「稍后再说」或点外部关闭（onDismiss）。
 * 「立即更新」在浏览器中打开 downloadUrl。
 */
@Composable
fun UnifiedUpgradeDialog(
    event: ClientUpgradeEvent,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Any other updateType value, including an unknown one, is treated as a suggested update.
    val isForce = event.updateType == ClientUpgradeEvent.TYPE_FORCE

    // In force mode the dismiss request is ignored, back and outside taps are turned off and
    // dismissButton is null, which leaves only the confirm button.
    AlertDialog(
        onDismissRequest = { if (!isForce) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !isForce, dismissOnClickOutside = !isForce),
        title = { Text(if (isForce) "需要更新到 ${event.latestVersion}" else "发现新版本 ${event.latestVersion}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
                Text(
                    if (isForce) "当前版本过低，请更新后继续使用。" else "建议更新到最新版本，获得更好的体验。",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Null or blank notes add nothing to the body.
                if (!event.notes.isNullOrBlank()) {
                    Text(event.notes, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val url = event.downloadUrl
                if (url.isNullOrBlank()) {
                    Toast.makeText(context, "下载地址未配置", Toast.LENGTH_SHORT).show()
                    return@TextButton
                }
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an
                    // Activity.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(context, "未找到可打开网页的浏览器", Toast.LENGTH_SHORT).show()
                    // Returns without calling onDismiss, so the dialog stays up and the user can
                    // try again.
                    return@TextButton
                }
                // A forced update keeps the dialog up, so returning to the app still blocks it.
                if (!isForce) onDismiss()
            }) {
                Text("立即更新")
            }
        },
        dismissButton = if (isForce) null else {
            { TextButton(onClick = onDismiss) { Text("稍后再说") } }
        },
        shape = PPIMShapes.Dialog
    )
}
