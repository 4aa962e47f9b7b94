/*
 * Shows the selected report reason in a read-only outlined field that anchors an exposed dropdown
 * listing all reasons. The caller owns the selected id and the open flag. The menu items write to
 * both, and this field reads them back, so a choice made in the menu appears here on the next
 * recomposition. While loading, the field is disabled.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.Pair

/** 举报原因下拉框内部内容 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PPReportDialogReasonMenu(
    reasons: List<Pair<Int, String>>,
    isLoading: Boolean,
    selectedReason: MutableIntState,
    reasonExpanded: MutableState<Boolean>
) {
    // If no pair has the selected id, the field falls back to "其他". That happens, for example,
    // with id 7 against ids 1 to 3, or with an empty list. When ids repeat, the first matching
    // pair's text is shown.
    val selectedDesc = reasons.find { it.first == selectedReason.intValue }?.second ?: "其他"
    val isSelectorEnabled = !isLoading
    val menuAnchorModifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
    // The field is read-only, so any edit is discarded by a lambda that is remembered once.
    val onValueChangeNoop = remember { { _: String -> } }

    OutlinedTextField(
        value = selectedDesc,
        onValueChange = onValueChangeNoop,
        modifier = menuAnchorModifier,
        readOnly = true,
        label = { ReasonLabel() },
        trailingIcon = { ReasonTrailingIcon(reasonExpanded = reasonExpanded) },
        enabled = isSelectorEnabled
    )
    // Tapping outside the menu only closes it and leaves the selection unchanged.
    val dismissRequest = remember { { reasonExpanded.value = false } }
    ExposedDropdownMenu(
        expanded = reasonExpanded.value,
        onDismissRequest = dismissRequest
    ) {
        ReasonDropdownItems(reasons, selectedReason, reasonExpanded)
    }
}
