/*
 * Lays out the sign-in screens as a single full-size column that scrolls and keeps clear of the
 * status bar and the soft keyboard. The optional top bar, a bold title, a muted subtitle and the
 * caller's content follow each other, with fixed theme spacing between them.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.ppim.ui.theme.Dimensions

/**
 * The frame of the sign-in screens: an optional top bar, a title and subtitle, then the screen's
 * form in one scrolling column.
 */
@Composable
fun AuthScreenLayout(
    title: String,
    subtitle: String,
    topBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // imePadding comes before verticalScroll so the scroll area shrinks above the keyboard and the
    // form can still be scrolled into view. The padding after verticalScroll is applied inside the
    // scrolled content, not to the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Dimensions.spaceL, vertical = Dimensions.spaceM)
    ) {
        // A null topBar draws nothing, but the spacer below still keeps the title at the same gap
        // from the top.
        topBar?.invoke()
        Spacer(modifier = Modifier.height(Dimensions.spaceXL))
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(modifier = Modifier.height(Dimensions.spaceS))
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(Dimensions.spaceXL))
        // Runs in the Column's scope, so the content can use weight or alignment modifiers.
        content()
    }
}
