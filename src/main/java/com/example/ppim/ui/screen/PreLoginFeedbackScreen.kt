/*
 * Shows a pre-login feedback form with a description field, an opt-in checkbox for sending local
 * logs and a submit button, all drawn from PreLoginFeedbackViewModel's uiState. Edits go straight
 * to the view model, and the screen redraws from the description, allowLocalLogs, isSubmitting,
 * error and submitted values it reads back. Two effects handle one-shot results: an error is shown
 * as a toast and then consumed, and a success shows a toast, is consumed and then leaves the
 * screen through onBack. While isSubmitting is true, every input is disabled and both back paths
 * are blocked.
 */
package com.example.ppim.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.PreLoginFeedbackViewModel

/** 登录前反馈页面。 */
@Composable
fun PreLoginFeedbackScreen(
    onBack: () -> Unit,
    model: PreLoginFeedbackViewModel = hiltViewModel()
) {
    val uiState by model.uiState.collectAsState()
    val focusManager = LocalFocusManager.current

    // The empty handler swallows system back presses only while submitting; when it is disabled,
    // normal back handling applies.
    BackHandler(enabled = uiState.isSubmitting) { }

    // Keyed on the error value, so this runs whenever it changes; a null error does nothing, so
    // only a non-null message is toasted before consumeError is called.
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            PPToastManager.showError(it)
            model.consumeError()
        }
    }

    // The flag is consumed before onBack so the success toast and the navigation happen once for
    // one submission.
    LaunchedEffect(uiState.submitted) {
        if (uiState.submitted) {
            PPToastManager.showSuccess("问题反馈已提交，感谢您的反馈")
            model.consumeSubmitted()
            onBack()
        }
    }

    Scaffold(
        topBar = {
            PPTopBar(
                title = "问题反馈",
                showBack = true,
                onBack = {
                    if (!uiState.isSubmitting) {
                        // The top bar's back button checks isSubmitting itself, because
                        // BackHandler covers only the system back gesture.
                        onBack()
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(Dimensions.pagePaddingHorizontal)
        ) {
            Text(
                text = "问题描述",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(Dimensions.spaceS))

            // The field is locked during submission; it shows 6 to 12 lines, with at least 160dp
            // of height.
            OutlinedTextField(
                value = uiState.description,
                onValueChange = model::updateDescription,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp),
                placeholder = { Text("请详细描述您遇到的问题") },
                enabled = !uiState.isSubmitting,
                maxLines = 12,
                minLines = 6,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Toggling calls setAllowLocalLogs, and the box is locked during submission like
                // the text field.
                Checkbox(
                    checked = uiState.allowLocalLogs,
                    onCheckedChange = model::setAllowLocalLogs,
                    enabled = !uiState.isSubmitting
                )
                Text(
                    text = "允许发送本地日志（可选）",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // Enabled only when the description has a non-whitespace character and nothing is in
            // flight; e.g. "   " keeps it disabled. Focus is cleared before submit so the text
            // field stops editing.
            PPButton(
                text = "提交",
                onClick = {
                    focusManager.clearFocus()
                    model.submit()
                },
                type = PPButtonType.Primary,
                enabled = uiState.description.isNotBlank() && !uiState.isSubmitting,
                isLoading = uiState.isSubmitting,
                fullWidth = true
            )
        }
    }
}
