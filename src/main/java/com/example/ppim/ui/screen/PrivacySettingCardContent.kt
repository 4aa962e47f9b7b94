/*
 * Renders a privacy settings row with a two-line status text and a switch, all driven by the
 * shared buglyDiagnosticsEnabled state. Toggling the switch calls the view model's
 * setBuglyDiagnosticsEnabled and turns each returned BuglyDiagnosticsChangeResult into a toast.
 * The switch's position comes only from that State, so it moves only when the State's value
 * changes.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.SettingsViewModel
import com.example.ppim.util.crash.BuglyDiagnosticsChangeResult

/**
 * Takes a read-only State rather than a plain Boolean, so reading value inside Content subscribes
 * the UI and recomposes it when the flag changes.
 */
internal class PrivacySettingCardContent(
    private val viewModel: SettingsViewModel,
    private val buglyDiagnosticsEnabled: State<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width the switch leaves, so long descriptions wrap
            // instead of pushing the switch off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (buglyDiagnosticsEnabled.value) "已开启" else "已关闭",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                // The secondary line explains what the current state means and switches on the
                // same flag as the title above.
                Text(
                    text = if (buglyDiagnosticsEnabled.value) {
                        "帮助定位崩溃和运行异常"
                    } else {
                        "下次启动将保持关闭"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Switch(
                checked = buglyDiagnosticsEnabled.value,
                onCheckedChange = { checked ->
                    when (viewModel.setBuglyDiagnosticsEnabled(checked)) {
                        BuglyDiagnosticsChangeResult.ENABLED_RESTART_REQUIRED -> {
                            PPToastManager.showInfo("已开启，下次启动后生效")
                        }

                        BuglyDiagnosticsChangeResult.DISABLED -> {
                            PPToastManager.showSuccess("异常诊断上报已关闭")
                        }

                        // The setting was saved but disabling did not take effect at runtime, so
                        // the message asks for a restart.
                        BuglyDiagnosticsChangeResult.DISABLE_FAILED_RESTART_REQUIRED -> {
                            PPToastManager.showInfo("设置已保存，请重启应用以确保停止上报")
                        }

                        BuglyDiagnosticsChangeResult.UNAVAILABLE -> {
                            PPToastManager.showError("异常诊断上报未配置")
                        }

                        // When saving fails, only an error toast appears, and the switch still
                        // shows whatever value the State holds.
                        BuglyDiagnosticsChangeResult.PERSISTENCE_FAILED -> {
                            PPToastManager.showError("设置保存失败，请重试")
                        }
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFFE53935),
                    checkedTrackColor = Color(0xFFFFCDD2)
                )
            )
        }
    }
}
