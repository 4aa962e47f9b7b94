/*
 * Covers the screen with the background colour and shows a consent dialog that the user can leave
 * only through its two buttons. onReject is always available, and onAgree becomes available only
 * once the agreement box is ticked. The tick lives here and is passed to AgreementConsent, whose
 * links call onTermsClick and onPrivacyClick. Nothing here stores the consent; what follows either
 * button is up to the caller.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes

/**
 * 首次启动隐私门控：同意前只显示这一对话框。
 * 返回键和点外部都不能关闭；勾选《用户协议》和《隐私政策》后「同意并继续」才可点。
 */
@Composable
fun FirstLaunchPrivacyGate(
    appName: String,
    onAgree: () -> Unit,
    onReject: () -> Unit,
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit
) {
    // rememberSaveable keeps the tick across configuration changes such as rotation, so the user
    // does not have to tick again.
    var checked by rememberSaveable { mutableStateOf(false) }

    // The full-size Surface in the background colour keeps the host layout behind the dialog from
    // showing.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // An empty onDismissRequest plus both dismiss flags set to false makes back presses and
        // outside taps do nothing; the agree Button is enabled only while checked is true.
        AlertDialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            title = { Text("欢迎使用$appName") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
                    // appName is inserted into this notice as well as the title.
                    Text(
                        "我们非常重视您的个人信息和隐私保护。在使用${appName}前，请您仔细阅读《用户协议》和《隐私政策》，" +
                            "了解我们如何收集、使用、存储和保护您的个人信息。点击「同意并继续」即表示您已阅读并同意上述内容。",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The tick is hoisted: AgreementConsent receives checked and reports changes
                    // through onCheckedChange, which updates the saved flag that enables agreeing.
                    AgreementConsent(
                        checked = checked,
                        onCheckedChange = { checked = it },
                        onOpenUserAgreement = onTermsClick,
                        onOpenPrivacyPolicy = onPrivacyClick,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = onAgree,
                    enabled = checked,
                    shape = PPIMShapes.Button,
                    content = firstLaunchPrivacyDialogLambda2()
                )
            },
            dismissButton = {
                OutlinedButton(
                    onClick = onReject,
                    shape = PPIMShapes.Button,
                    content = firstLaunchPrivacyDialogLambda1()
                )
            },
            shape = PPIMShapes.Dialog
        )
    }
}
