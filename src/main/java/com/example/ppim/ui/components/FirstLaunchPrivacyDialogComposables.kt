/*
 * Stores four composable Text labels with a RowScope receiver as top-level values, plus four
 * functions that each return one stored value unchanged. The first shows the refusal text; the
 * other three show identical agree-and-continue text.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val privacyDialogLambda1: @Composable RowScope.() -> Unit = { Text("不同意") }

internal val privacyDialogLambda2: @Composable RowScope.() -> Unit = { Text("同意并继续") }

internal val privacyDialogLambda3: @Composable RowScope.() -> Unit = { Text("同意并继续") }

internal val privacyDialogLambda4: @Composable RowScope.() -> Unit = { Text("同意并继续") }

@Suppress("FunctionName")
internal fun firstLaunchPrivacyDialogLambda1(): @Composable RowScope.() -> Unit = privacyDialogLambda1

@Suppress("FunctionName")
internal fun firstLaunchPrivacyDialogLambda2(): @Composable RowScope.() -> Unit = privacyDialogLambda2

@Suppress("FunctionName")
internal fun firstLaunchPrivacyDialogLambda3(): @Composable RowScope.() -> Unit = privacyDialogLambda3

@Suppress("FunctionName")
internal fun firstLaunchPrivacyDialogLambda4(): @Composable RowScope.() -> Unit = privacyDialogLambda4
