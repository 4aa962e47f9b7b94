/*
 * Drives a two-step password recovery by security question, with every field read from the single
 * state flow exposed by AuthViewModel and every edit sent back to it. Step 1 takes a username, and
 * its button only opens a captcha dialog; confirming that dialog calls
 * fetchForgotPasswordQuestions. Step 2 lists the returned questions as radio rows and collects an
 * answer and a new password twice, and its button opens a second captcha dialog whose confirm
 * calls resetPasswordByQuestion. Completion is never handled inside a callback; an effect watching
 * isCompleted shows a toast, resets the state and then navigates. Errors go either to a toast or
 * to whichever captcha dialog is open, never to both.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.ppim.R
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPCaptchaDialog
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PrimaryLight
import com.example.ppim.ui.viewmodel.AuthViewModel

/**
 * Opting in is required because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordByQuestionScreen(
    viewModel: AuthViewModel,
    onResetSuccess: () -> Unit,
    onBack: () -> Unit
) {
    // The screen keeps no local state, so each keystroke, selection and dialog flag round-trips
    // through the view model and comes back through this collected value, which triggers
    // recomposition.
    val uiState by viewModel.forgotByQuestionState.collectAsState()

    // Errors are shown inside the captcha dialogs while one of them is open
    LaunchedEffect(uiState.error, uiState.showCaptchaDialog, uiState.showResetCaptchaDialog) {
        // Copying to a local val allows the smart cast to non-null, since uiState is a delegated
        // property and its fields cannot be smart cast directly.
        val error = uiState.error
        if (error != null && !uiState.showCaptchaDialog && !uiState.showResetCaptchaDialog) {
            PPToastManager.showError(error)
            // Clearing the error stops this effect from toasting the same message again, and the
            // null it sets re-runs the effect harmlessly. For example, if an error arrives while
            // the reset dialog is open, the dialog shows it; when the dialog is dismissed, the
            // error has already been cleared, so no toast follows.
            viewModel.clearForgotByQuestionError()
        }
    }

    // Keyed only on isCompleted, so the body runs when that flag changes and acts only on the true
    // case.
    LaunchedEffect(uiState.isCompleted) {
        if (uiState.isCompleted) {
            PPToastManager.showSuccess("密码重置成功，请重新登录")
            // Resetting before navigating ensures that re-entering this screen with the same view
            // model does not find isCompleted still true and fire the success path a second time.
            viewModel.resetForgotByQuestionState()
            onResetSuccess()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            PrimaryLight.copy(alpha = 0.3f),
                            Color.White
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // innerPadding is applied before verticalScroll so scrolled content starts below the
            // top bar, while the later horizontal padding applies inside the scrolling area.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimensions.pagePaddingHorizontal),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(20.dp))

                // The launcher foreground drawable serves as the page logo, clipped to rounded
                // corners.
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp))
                )

                Spacer(modifier = Modifier.height(Dimensions.spaceM))

                Text(
                    text = "通过密保问题找回",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(32.dp))

                // step is compared as a plain number, so any value other than 1 or 2 renders
                // nothing between the headline and the bottom spacer.
                when (uiState.step) {
                    1 -> {
                        Text(
                            text = "请输入您的用户名，我们将为您查询密保问题",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.height(Dimensions.spaceM))
                        PPTextField(
                            value = uiState.username,
                            onValueChange = { viewModel.updateForgotByQuestionField(username = it) },
                            label = "用户名",
                            placeholder = "请输入您的用户名",
                            enabled = !uiState.isLoading,
                            imeAction = ImeAction.Done
                        )
                        Spacer(modifier = Modifier.height(32.dp))
                        // The lookup is not started directly: the click opens the first captcha
                        // dialog, and the request is made only when that dialog is confirmed.
                        PPButton(
                            text = "获取密保问题",
                            onClick = { viewModel.showForgotByQuestionCaptchaDialog() },
                            type = PPButtonType.Primary,
                            enabled = uiState.username.isNotBlank() && !uiState.isLoading,
                            isLoading = uiState.isLoading,
                            fullWidth = true
                        )
                    }

                    2 -> {
                        Text(
                            text = "请选择一个密保问题并回答",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.height(Dimensions.spaceM))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(Dimensions.cornerM),
                            color = MaterialTheme.colorScheme.surface,
                            tonalElevation = 1.dp
                        ) {
                            Column(modifier = Modifier.padding(Dimensions.spaceM)) {
                                // Selection is stored as a position in questions rather than as
                                // the question itself, so it stays meaningful only while the list
                                // keeps the same order.
                                uiState.questions.forEachIndexed { index, question ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(enabled = !uiState.isLoading) {
                                                viewModel.updateForgotByQuestionField(selectedQuestionIndex = index)
                                            },
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        RadioButton(
                                            selected = uiState.selectedQuestionIndex == index,
                                            onClick = {
                                                viewModel.updateForgotByQuestionField(selectedQuestionIndex = index)
                                            },
                                            enabled = !uiState.isLoading
                                        )
                                        Text(
                                            text = question.question,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }
                        }

                        // The answer field appears only after a question has been chosen, because
                        // selectedQuestionIndex stays null until then.
                        if (uiState.selectedQuestionIndex != null) {
                            Spacer(modifier = Modifier.height(Dimensions.spaceM))
                            PPTextField(
                                value = uiState.answer,
                                onValueChange = { viewModel.updateForgotByQuestionField(answer = it) },
                                label = "答案",
                                placeholder = "请输入密保答案",
                                enabled = !uiState.isLoading,
                                imeAction = ImeAction.Next
                            )
                        }

                        Spacer(modifier = Modifier.height(Dimensions.spaceM))
                        // Apart from the placeholder hint about length, nothing on this screen
                        // checks the password length or compares it with the confirmation; the
                        // button below only requires non-blank values.
                        PPTextField(
                            value = uiState.newPassword,
                            onValueChange = { viewModel.updateForgotByQuestionField(newPassword = it) },
                            label = "新密码",
                            placeholder = "请输入新密码（至少6位）",
                            isPassword = true,
                            enabled = !uiState.isLoading,
                            imeAction = ImeAction.Next
                        )
                        Spacer(modifier = Modifier.height(Dimensions.spaceM))
                        PPTextField(
                            value = uiState.confirmPassword,
                            onValueChange = { viewModel.updateForgotByQuestionField(confirmPassword = it) },
                            label = "确认密码",
                            placeholder = "请再次输入新密码",
                            isPassword = true,
                            enabled = !uiState.isLoading,
                            imeAction = ImeAction.Done
                        )
                        Spacer(modifier = Modifier.height(32.dp))
                        // All four inputs must be non-blank and a question must be selected; for
                        // example, typing an answer and then clearing it back to spaces disables
                        // the button again.
                        PPButton(
                            text = "重置密码",
                            onClick = { viewModel.showResetByQuestionCaptchaDialog() },
                            type = PPButtonType.Primary,
                            enabled = uiState.selectedQuestionIndex != null &&
                                uiState.answer.isNotBlank() &&
                                uiState.newPassword.isNotBlank() &&
                                uiState.confirmPassword.isNotBlank() &&
                                !uiState.isLoading,
                            isLoading = uiState.isLoading,
                            fullWidth = true
                        )
                    }
                }

                // The trailing space keeps the last button clear of the bottom edge when the
                // column is scrolled to its end.
                Spacer(modifier = Modifier.height(32.dp))
            }

            // This dialog serves the question lookup, and Refresh reuses the same call that opened
            // the dialog.
            PPCaptchaDialog(
                visible = uiState.showCaptchaDialog,
                captchaImage = uiState.captchaImage,
                captchaCode = uiState.captchaCode,
                onCaptchaCodeChange = { viewModel.updateForgotByQuestionCaptchaCode(it) },
                isLoading = uiState.isLoading,
                onRefresh = { viewModel.showForgotByQuestionCaptchaDialog() },
                onConfirm = { viewModel.fetchForgotPasswordQuestions() },
                onDismiss = {
                    viewModel.clearForgotByQuestionError()
                    viewModel.hideForgotByQuestionCaptchaDialog()
                },
                error = if (uiState.showCaptchaDialog) uiState.error else null
            )

            // The reset step has its own captcha image and code fields, so the code typed during
            // the lookup step does not carry over to this dialog.
            PPCaptchaDialog(
                visible = uiState.showResetCaptchaDialog,
                captchaImage = uiState.resetCaptchaImage,
                captchaCode = uiState.resetCaptchaCode,
                onCaptchaCodeChange = { viewModel.updateResetByQuestionCaptchaCode(it) },
                isLoading = uiState.isLoading,
                onRefresh = { viewModel.showResetByQuestionCaptchaDialog() },
                // onResetSuccess runs once, from the isCompleted effect above.
                onConfirm = { viewModel.resetPasswordByQuestion {} },
                onDismiss = {
                    viewModel.clearForgotByQuestionError()
                    viewModel.hideResetByQuestionCaptchaDialog()
                },
                error = if (uiState.showResetCaptchaDialog) uiState.error else null
            )
        }
    }
}
