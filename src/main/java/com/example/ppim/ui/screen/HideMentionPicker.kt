/*
 * Closes the mention picker by setting its shared visibility flag to false.
 */
package com.example.ppim.ui.screen

private fun hideMentionPicker(showMentionPickerState: androidx.compose.runtime.MutableState<Boolean>) {
    showMentionPickerState.value = false
}
