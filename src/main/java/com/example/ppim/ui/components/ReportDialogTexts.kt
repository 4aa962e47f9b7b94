/*
 * Small composables that supply the fixed labels, placeholder, button text and dropdown arrow for
 * the report dialog's form.
 */
package com.example.ppim.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 举报对话框里的文字与图标

/** 描述输入框标签 */
@Composable
internal fun reportDialogLabel() {
    Text("补充说明（选填）")
}

/** 描述输入框占位文字 */
@Composable
internal fun reportDialogPlaceholder() {
    Text("请描述具体情况，最多 500 字")
}

/** 取消按钮文字 */
@Composable
internal fun reportDialogDismissText() {
    Text("取消")
}

/** 原因下拉框标签 */
@Composable
internal fun ReasonLabel() {
    Text("举报原因")
}

/** 原因下拉框右侧展开箭头 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReasonTrailingIcon(reasonExpanded: MutableState<Boolean>) {
    // Reads the state's value, so the arrow recomposes and changes whenever the reason menu opens
    // or closes.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = reasonExpanded.value)
}

/** 原因菜单项文字 */
@Composable
internal fun ReasonItemText(desc: String) {
    Text(desc)
}
