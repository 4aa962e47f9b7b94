/*
 * Defines preview content for PPButton as stateless composable lambdas held in one object, which a
 * preview or showcase can call directly. allTypes stacks the four button types plus a loading and
 * a disabled sample in a padded column with 12dp gaps. primaryTypes shows only the first three
 * types. primaryTypesOnBackground reuses primaryTypes as the content of a Surface filled with the
 * theme's background colour.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * PPButton 预览内容
 */
object PPButtonPreviews {
    
    /**
     * 预览所有按钮类型
     */
    internal val allTypes: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Every sample passes an empty onClick lambda, so tapping does nothing, and every
            // sample sets fullWidth = true.
            PPButton(
                text = "Primary Button",
                onClick = {},
                type = PPButtonType.Primary,
                fullWidth = true
            )
            
            // Differs from the sample above only in text and type.
            PPButton(
                text = "Secondary Button",
                onClick = {},
                type = PPButtonType.Secondary,
                fullWidth = true
            )
            
            // The Danger type sample, set up the same way as the two above.
            PPButton(
                text = "Danger Button",
                onClick = {},
                type = PPButtonType.Danger,
                fullWidth = true
            )
            
            // The last of the four type samples; the two after it show states rather than types.
            PPButton(
                text = "Text Button",
                onClick = {},
                type = PPButtonType.Text,
                fullWidth = true
            )
            
            // Uses the Primary type, so it differs from the first sample only by isLoading = true
            // and its text.
            PPButton(
                text = "Loading...",
                onClick = {},
                type = PPButtonType.Primary,
                isLoading = true,
                fullWidth = true
            )
            
            // Also Primary, so it differs from the first sample only by enabled = false and its
            // text.
            PPButton(
                text = "Disabled",
                onClick = {},
                type = PPButtonType.Primary,
                enabled = false,
                fullWidth = true
            )
        }
    }
    
    /**
     * 预览主要按钮类型
     */
    internal val primaryTypes: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This column is also the content of the Surface in primaryTypesOnBackground, so any
            // button added or removed here changes both previews.
            PPButton(
                text = "Primary Button",
                onClick = {},
                type = PPButtonType.Primary,
                fullWidth = true
            )
            
            // Repeats the Secondary sample from allTypes.
            PPButton(
                text = "Secondary Button",
                onClick = {},
                type = PPButtonType.Secondary,
                fullWidth = true
            )
            
            // Repeats the Danger sample from allTypes; Text, loading and disabled samples appear
            // only in allTypes.
            PPButton(
                text = "Danger Button",
                onClick = {},
                type = PPButtonType.Danger,
                fullWidth = true
            )
        }
    }
    
    /**
     * 在背景色 Surface 上预览主要按钮类型
     */
    internal val primaryTypesOnBackground: @Composable () -> Unit = {
        Surface(
            color = MaterialTheme.colorScheme.background,
            content = primaryTypes
        )
    }
}
