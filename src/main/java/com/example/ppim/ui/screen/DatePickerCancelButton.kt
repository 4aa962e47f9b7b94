/*
 * Shows a secondary-style button labelled with the localized cancel string; tapping it writes
 * false into the caller-owned showDatePicker state, so the caller must read that flag to hide the
 * picker.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.example.ppim.R
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType

@Composable
private fun DatePickerCancelButton(showDatePicker: MutableState<Boolean>) {
    val cancel = stringResource(id = R.string.cancel)
    PPButton(
        text = cancel,
        onClick = { showDatePicker.value = false },
        type = PPButtonType.Secondary,
    )
}
