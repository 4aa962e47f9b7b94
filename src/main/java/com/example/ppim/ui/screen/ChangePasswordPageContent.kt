/*
 * Draws a form with three masked password fields (current, new and confirmation) whose text and
 * error messages live in MutableState objects owned by the caller, so the caller reads the typed
 * values and writes the errors after its own checks. Typing in a field replaces its value and
 * clears only that field's error, leaving the other two errors in place. While isChanging is true
 * every field is disabled, so none can be edited until the caller resets the flag.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction

import com.example.ppim.R
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.theme.Dimensions

// ========== 修改密码表单内容 ==========
@Composable
fun ChangePasswordPageContent(
    oldPassword: MutableState<String>,
    oldPasswordError: MutableState<String?>,
    isChanging: MutableState<Boolean>,
    newPassword: MutableState<String>,
    newPasswordError: MutableState<String?>,
    confirmPassword: MutableState<String>,
    confirmPasswordError: MutableState<String?>
) {
    // Fields stack from the top and align to the start edge, with one spaceM of padding around the
    // whole column.
    Column(
        modifier = Modifier.padding(Dimensions.spaceM),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 原密码
        PPTextField(
            value = oldPassword.value,
            onValueChange = { oldPassword.value = it; oldPasswordError.value = null },
            label = stringResource(R.string.current_password),
            placeholder = "请输入当前密码",
            isError = oldPasswordError.value != null,
            errorMessage = oldPasswordError.value,
            enabled = !isChanging.value,
            imeAction = ImeAction.Next,
            isPassword = true
        )
        // The same spaceM gap separates each pair of fields, matching the outer padding.
        Spacer(Modifier.height(Dimensions.spaceM))
        // 新密码
        PPTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it; newPasswordError.value = null },
            label = stringResource(R.string.new_password),
            placeholder = "请输入新密码（至少6位）",
            isError = newPasswordError.value != null,
            errorMessage = newPasswordError.value,
            isPassword = true,
            enabled = !isChanging.value,
            imeAction = ImeAction.Next
        )
        // Only the confirmation field uses ImeAction.Done; the two fields before it use Next, so
        // the keyboard action steps through the fields in order and finishes on the last one.
        Spacer(Modifier.height(Dimensions.spaceM))
        // 确认密码
        PPTextField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it; confirmPasswordError.value = null },
            label = stringResource(R.string.confirm_password),
            placeholder = "请再次输入新密码",
            isError = confirmPasswordError.value != null,
            errorMessage = confirmPasswordError.value,
            isPassword = true,
            enabled = !isChanging.value,
            imeAction = ImeAction.Done
        )
    }
}
