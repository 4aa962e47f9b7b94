/*
 * Works in two layers. PPCaptchaDialog only renders the image, the input and the buttons from its
 * parameters and reports each action through callbacks. PPManagedCaptchaDialog holds the captcha
 * response, the typed code and a loading flag and feeds them into PPCaptchaDialog. A refresh in
 * the inner dialog calls onRefresh, which the managed dialog turns into a counter bump that
 * restarts its fetch effect. The image string is turned into a Bitmap by loadCaptchaBitmap inside
 * produceState, and confirming in the managed dialog passes the captcha key with the typed code.
 */
package com.example.ppim.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.ppim.data.remote.dto.ImageCaptchaResponse
import com.example.ppim.ui.screen.loadCaptchaBitmap
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes

/**
 * 图形验证码对话框：显示 Base64 验证码图片（点图片或“换一张”刷新）、验证码输入框和错误提示，
 * 确认调用 onConfirm。
 */
@Composable
fun PPCaptchaDialog(
    captchaCode: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    visible: Boolean = true,
    captchaImage: String = "",
    onCaptchaCodeChange: (String) -> Unit = {},
    isLoading: Boolean = false,
    onRefresh: () -> Unit = {},
    error: String? = null
) {
    // When hidden, nothing is composed, so the decoded bitmap is forgotten and decoding starts
    // over when the dialog is shown again.
    if (!visible) return
    // Keyed on captchaImage: a new string cancels the running decode and starts another, while the
    // previous bitmap stays on screen until the new value is assigned.
    val bitmap by produceState<Bitmap?>(null, captchaImage) {
        // A blank string skips decoding and yields null, which shows the spinner instead of an
        // image.
        value = if (captchaImage.isBlank()) null else loadCaptchaBitmap(captchaImage)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("图形验证码", modifier = Modifier.weight(1f))
                // The close icon calls the same onDismiss as a back press or an outside tap.
                IconButton(onClick = onDismiss, content = PPCaptchaDialogIcons.closeIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The image box is a refresh target too, disabled while isLoading so taps
                    // during a fetch do not fire onRefresh.
                    Box(
                        modifier = Modifier
                            .width(120.dp)
                            .height(Dimensions.buttonHeightDefault)
                            .background(MaterialTheme.colorScheme.surfaceVariant, PPIMShapes.SmallButton)
                            .clickable(enabled = !isLoading, onClick = onRefresh),
                        contentAlignment = Alignment.Center
                    ) {
                        // Copies the delegated state into a local so the null check smart-casts.
                        val image = bitmap
                        if (image != null) {
                            Image(
                                bitmap = image.asImageBitmap(),
                                contentDescription = "验证码",
                                modifier = Modifier.fillMaxWidth(),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            // A null bitmap covers both a blank image string and a decode that has
                            // not finished.
                            CircularProgressIndicator(modifier = Modifier.size(Dimensions.iconM), strokeWidth = Dimensions.borderThick)
                        }
                    }
                    Spacer(Modifier.width(Dimensions.spaceS))
                    // Both refresh targets share onRefresh and the same isLoading gate.
                    TextButton(onClick = onRefresh, enabled = !isLoading) {
                        PPCaptchaDialogIcons.refreshIcon()
                        Spacer(Modifier.width(Dimensions.spaceXS))
                        Text("换一张")
                    }
                }
                // A non-null error marks the field as in error and shows the text below it; null
                // shows no supporting line.
                OutlinedTextField(
                    value = captchaCode,
                    onValueChange = onCaptchaCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("请输入图中字符") },
                    singleLine = true,
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                    enabled = !isLoading,
                    shape = PPIMShapes.InputField
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = captchaCode.isNotBlank() && !isLoading) {
                // Confirm needs a non-blank code and no load in progress; while loading, a small
                // spinner replaces the label.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(Dimensions.iconS), strokeWidth = Dimensions.borderThick)
                } else {
                    Text("确定")
                }
            }
        },
        shape = PPIMShapes.Dialog
    )
}

/**
 * 自管状态的图形验证码对话框：显示时调用 getCaptchaImage 取图，自己保存验证码 key 和输入，
 * 确认时把 (key, code) 交给 onConfirm。
 */
@Composable
fun PPManagedCaptchaDialog(
    onDismiss: () -> Unit,
    visible: Boolean = true,
    getCaptchaImage: suspend () -> ImageCaptchaResponse? = { null },
    onConfirm: (String, String) -> Unit = { _, _ -> }
) {
    // Returning early drops all remembered state, so hiding and reshowing triggers a fresh fetch
    // with an empty code.
    if (!visible) return
    // Null both before the first fetch ends and when getCaptchaImage returns null, which the
    // default does every time; the error text tells these cases apart through loading.
    var captcha by remember { mutableStateOf<ImageCaptchaResponse?>(null) }
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // 每次刷新加一，重新取图
    var reloadKey by remember { mutableStateOf(0) }
    // Runs when the dialog enters composition and again each time reloadKey changes; a new key
    // cancels a fetch still in flight.
    LaunchedEffect(reloadKey) {
        loading = true
        captcha = getCaptchaImage()
        // The typed code is cleared after each fetch because an earlier answer belongs to the
        // previous image.
        code = ""
        loading = false
    }
    // onConfirm does nothing while captcha is null; after a failed load the error asks the user to
    // tap the image, and that tap bumps reloadKey from 0 to 1 and refetches.
    PPCaptchaDialog(
        captchaCode = code,
        onConfirm = { captcha?.let { onConfirm(it.captcha_key, code) } },
        onDismiss = onDismiss,
        captchaImage = captcha?.image.orEmpty(),
        onCaptchaCodeChange = { code = it },
        isLoading = loading,
        onRefresh = { reloadKey++ },
        error = if (!loading && captcha == null) "验证码加载失败，请点击图片刷新" else null
    )
}
