/*
 * Renders the teen-mode entry of a settings column: a status label and hint, built from the
 * loading and teen-mode states passed in, next to a switch. Turning the switch on asks the view
 * model to enable the mode directly. Turning it off instead opens a verification dialog and loads
 * a captcha, but only when a phone is bound. Results reach the user as PPToastManager toasts. The
 * only state this code writes is showTeenModeDisableDialog.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.SettingsViewModel

@Suppress("FunctionName")
internal class PrivacySettingsTeenModeContent(
    private val viewModel: SettingsViewModel,
    private val teenModeLoading: State<Boolean>,
    private val teenMode: State<Boolean?>,
    private val showTeenModeDisableDialog: MutableState<Boolean>
) {
    /**
     * Because the receiver is ColumnScope, the Row and the optional banner below it are placed one
     * after the other in the caller's column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            // The switch's checked value comes only from teenMode, so a tap never flips it by
            // itself; it moves only after the view model changes that state. The remembered
            // callback is rebuilt only when viewModel changes, and it reaches the dialog flag
            // through the State object rather than a copied value. The switch is disabled while
            // loading, which blocks repeated taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the texts all remaining width, so the switch keeps its own size
                // at the row's end.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // Loading takes priority over the known value, so loading=true with
                    // teenMode=true still shows the loading label; null with loading=false shows
                    // the unknown label.
                    Text(
                        text = if (teenModeLoading.value) "加载中..."
                        else if (teenMode.value == true) "已开启"
                        else if (teenMode.value == false) "已关闭"
                        else "未知",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium
                    )
                    // Only an exact true selects the "enabled" hint; false, null and the loading
                    // state all show the invitation text.
                    Text(
                        text = if (teenMode.value == true) "已启用青少年保护模式"
                        else "开启后可保护青少年健康使用",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // 开关控件
                Switch(
                    checked = teenMode.value == true,
                    onCheckedChange = remember(viewModel) {
                        { enabled: Boolean ->
                            if (enabled) {
                                // 开启青少年模式，直接调用API
                                viewModel.enableTeenMode(
                                    onSuccess = { message ->
                                        message?.let { PPToastManager.showSuccess(it) }
                                    },
                                    onError = { error -> PPToastManager.showError(error) }
                                )
                            } else {
                                // 关闭青少年模式，需要验证
                                if (viewModel.isPhoneBound()) {
                                    // Turning the mode off needs verification, so teenMode is not
                                    // changed here; only the dialog flag is raised and a captcha
                                    // is requested.
                                    showTeenModeDisableDialog.value = true
                                    // 加载验证码
                                    viewModel.loadTeenModeCaptcha()
                                } else {
                                    // Without a bound phone the request ends here, and the switch
                                    // stays checked because teenMode never changed.
                                    PPToastManager.showError("请先绑定手机号后再关闭青少年模式")
                                }
                            }
                        }
                    },
                    enabled = !teenModeLoading.value,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color(0xFFFF9800),
                        checkedTrackColor = Color(0xFFFFE0B2)
                    )
                )
            }

        // 青少年模式状态提示
        if (teenMode.value == true) {
            // Shown only when teenMode is exactly true; null and false leave the column with just
            // the row.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF3E0)
            ) {
                Text(
                    text = "青少年保护模式已启用，将对环境变量进行保护，关闭青少年模式会被移除，注意这不是永久性封禁，而是时长性封禁。",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFE65100),
                    modifier = Modifier.padding(12.dp)
                )
            }
        }
    }
}
