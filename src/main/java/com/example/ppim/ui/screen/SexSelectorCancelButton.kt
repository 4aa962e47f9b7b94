/*
 * Shows a secondary-style button labelled with the localized cancel string; tapping it writes
 * false into the caller-owned showSexSelector state, and the caller reads that flag to hide the
 * selector.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.example.ppim.R
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType

@Composable
internal fun SexSelectorCancelButton(showSexSelector: MutableState<Boolean>) {
    val cancel = stringResource(id = R.string.cancel)
    PPButton(
        text = cancel,
        onClick = { showSexSelector.value = false },
        type = PPButtonType.Secondary,
    )
}
