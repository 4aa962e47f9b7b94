/*
 * Puts the four Material 3 button kinds behind one type switch, so each call gets the same shape,
 * minimum height and loading behaviour. While loading, the text is replaced by a spinner, and the
 * button is disabled through the same flag that enabled feeds. The two previews render content
 * from PPButtonPreviews, one in light theme and one in dark.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.theme.PPIMTheme

/** 按钮类型 */
enum class PPButtonType { Primary, Secondary, Danger, Text }

/**
 * PPIM 按钮：按类型显示主要/次要/危险/文字按钮；加载中显示转圈并不可点击。
 */
@Composable
fun PPButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: PPButtonType = PPButtonType.Primary,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    fullWidth: Boolean = false
) {
    // The caller's modifier comes first and fillMaxWidth and heightIn are chained after it, so
    // size constraints set by the caller bound these.
    val buttonModifier = (if (fullWidth) modifier.fillMaxWidth() else modifier)
        .heightIn(min = Dimensions.buttonHeightDefault)
    // Loading disables the button even when enabled is true, which stops repeat taps while the
    // work runs.
    val clickable = enabled && !isLoading
    val content: @Composable () -> Unit = {
        if (isLoading) {
            // The spinner is 4dp smaller than iconM; it is primary on Secondary and Text, which
            // have no filled background, and white on the filled Primary and Danger.
            CircularProgressIndicator(
                modifier = Modifier.size(Dimensions.iconM - 4.dp),
                strokeWidth = Dimensions.borderThick,
                color = if (type == PPButtonType.Secondary || type == PPButtonType.Text)
                    MaterialTheme.colorScheme.primary else Color.White
            )
        } else {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
    when (type) {
        PPButtonType.Primary -> Button(
            onClick = onClick, modifier = buttonModifier, enabled = clickable,
            shape = PPIMShapes.Button
        ) { content() }
        PPButtonType.Secondary -> OutlinedButton(
            onClick = onClick, modifier = buttonModifier, enabled = clickable,
            shape = PPIMShapes.Button
        ) { content() }
        // Danger reuses the filled Button with the error colour pair in place of the default
        // primary colours.
        PPButtonType.Danger -> Button(
            onClick = onClick, modifier = buttonModifier, enabled = clickable,
            shape = PPIMShapes.Button,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError
            )
        ) { content() }
        // No shape is passed for Text, so it keeps TextButton's default shape.
        PPButtonType.Text -> TextButton(
            onClick = onClick, modifier = buttonModifier, enabled = clickable
        ) { content() }
    }
}

@Preview(name = "按钮类型", showBackground = true)
@Composable
private fun PPButtonPreview() {
    PPIMTheme { PPButtonPreviews.allTypes() }
}

/**
 * The dark preview shows only Primary, Secondary and Danger, drawn on a Surface in the theme
 * background colour.
 */
@Preview(name = "暗色模式", showBackground = true, backgroundColor = 0xFF1A1C1E)
@Composable
private fun PPButtonDarkPreview() {
    PPIMTheme(darkTheme = true) { PPButtonPreviews.primaryTypesOnBackground() }
}
