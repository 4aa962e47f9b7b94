/*
 * Emits one menu item per reason pair, in list order. Clicking an item stores its id in the shared
 * selection and closes the menu. Each click lambda is remembered per id.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.Pair

/** 举报原因下拉菜单项 */
@Composable
internal fun ColumnScope.ReasonDropdownItems(
    reasons: List<Pair<Int, String>>,
    selectedReason: MutableIntState,
    reasonExpanded: MutableState<Boolean>
) {
    reasons.forEach { (id, desc) ->
        val onClick = remember(id) { { selectedReason.intValue = id; reasonExpanded.value = false } }
        DropdownMenuItem(text = { ReasonItemText(desc) }, onClick = onClick)
    }
}
