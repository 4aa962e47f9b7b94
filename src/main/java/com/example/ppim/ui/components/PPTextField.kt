/*
 * Wraps Material3 OutlinedTextField at full width with the app's input-field shape, turning the
 * optional label, placeholder and error message strings into Text slots only when they are
 * non-null. For password fields, one remembered visibility flag drives both the masking
 * transformation and the trailing toggle icon, so the two always agree. The line limits come from
 * singleLine and maxLines together, and the IME Done action runs onImeAction before the default
 * Done handling. A private preview renders sample fields inside PPIMTheme.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.theme.PPIMTheme

/**
 * PPIM 输入框：标签、占位文字、密码显示切换、错误提示与键盘动作。
 */
@Composable
fun PPTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    isPassword: Boolean = false,
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: () -> Unit = {}
) {
    // Starts masked. It is kept across recompositions but reset when the field leaves composition,
    // and it has no effect when isPassword is false.
    var passwordVisible by remember { mutableStateOf(false) }
    // maxLines > 1 从调用方传入时按多行处理
    val isSingleLine = singleLine && maxLines == 1
    // Example: singleLine = true with maxLines = 3 gives isSingleLine false, so the field wraps up
    // to 3 lines. Only onDone is wired below, so other IME actions such as Next keep their default
    // handling without calling onImeAction.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        isError = isError,
        supportingText = errorMessage?.let { { Text(it) } },
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (isPassword) {
            {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    // The icon shows what a tap will do: VisibilityOff while the text is visible,
                    // Visibility while it is masked.
                    Icon(
                        if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (passwordVisible) "隐藏密码" else "显示密码"
                    )
                }
            }
        } else null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onImeAction(); defaultKeyboardAction(ImeAction.Done) }),
        singleLine = isSingleLine,
        minLines = minLines,
        maxLines = if (isSingleLine) 1 else maxLines,
        shape = PPIMShapes.InputField
    )
}

@Preview(name = "输入框", showBackground = true)
@Composable
private fun PPTextFieldContentPreview() {
    PPIMTheme { PPTextFieldPreviewContent() }
}
