/*
 * Drives a forgot-password flow in which the user proves identity with security questions. All
 * input, loading and error data sit in one immutable state object, and each method replaces it
 * with a modified copy. The flow runs in two phases, each guarded by its own image captcha: first
 * it fetches the user's questions using the username and the first captcha, then it submits the
 * chosen question, answer and new password using a second captcha shown in a dialog. Network calls
 * run in viewModelScope and report back through onError and onSuccess callbacks. A separate set of
 * countdown job slots is cancelled when the view model is cleared.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.PPIMApplication
import com.example.ppim.data.remote.dto.ForgotPasswordByQuestionRequest
import com.example.ppim.data.remote.dto.ForgotPasswordQuestionsRequest
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.util.collectResource
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    private val authRepository = AuthRepository.getInstance(PPIMApplication.appContext)
    private val securityRepository = SecurityRepository.getInstance(PPIMApplication.appContext)
    /**
     * Single source of truth for the question flow; every writer reads the current value and
     * stores a copy, so fields it does not name keep their values.
     */
    private val _forgotByQuestionState = MutableStateFlow(ForgotByQuestionUiState())
    /**
     * Holds the in-flight captcha load for the question phase so a new load can cancel the old
     * one; resetByQuestionCaptchaJob does the same for the dialog captcha.
     */
    private var forgotByQuestionCaptchaJob: Job? = null
    private var resetByQuestionCaptchaJob: Job? = null
    /**
     * Slots for countdown coroutines started through startCountdown; each holds at most one
     * running countdown, and onCleared cancels all of these slots.
     */
    private var loginCountdownJob: Job? = null
    private var registerCountdownJob: Job? = null
    private var registerSmsJob: Job? = null
    private var forgotCountdownJob: Job? = null
    private var challengeCountdownJob: Job? = null
    fun refreshForgotByQuestionCaptchaImage() {
        // Cancelling the previous load keeps a slower earlier response from overwriting the key
        // and image of a newer one, so the key sent later matches the picture shown.
        forgotByQuestionCaptchaJob?.cancel()
        forgotByQuestionCaptchaJob = viewModelScope.launch {
            // On success the typed code is blanked because it was read from the previous image; on
            // failure only the error is set and the old key stays.
            authRepository.getImageCaptcha().collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        errorMessage = msg
                    )
                },
                onSuccess = { captcha ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            captchaKey = captcha.captchaKey,
                            captchaImage = captcha.image,
                            captchaCode = "",
                            errorMessage = null
                        )
                }
            )
        }
    }

    /**
     * 获取密保问题
     */
    fun fetchForgotPasswordQuestions() {
        // This snapshot, not the live state, supplies the request fields, so edits made while the
        // call runs are not sent.
        val currentState = _forgotByQuestionState.value
        // All three fields must be non-blank; whitespace-only input such as " " counts as blank
        // and stops here without a network call.
        if (currentState.username.isBlank() || currentState.captchaKey.isBlank() || currentState.captchaCode.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(errorMessage = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _forgotByQuestionState.value =
                _forgotByQuestionState.value.copy(
                    isLoading = true
                )
            // On failure this stores the message, ends loading and loads a new first-phase
            // captcha, which blanks captchaCode once it arrives. On success it replaces the
            // question list and clears selectedQuestionIndex, so an index into the old list cannot
            // pick a question from the new one.
            securityRepository.forgotPasswordGetQuestions(
                ForgotPasswordQuestionsRequest(
                    username = currentState.username,
                    captcha_key = currentState.captchaKey,
                    captcha_code = currentState.captchaCode
                )
            ).collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            errorMessage = msg,
                            isLoading = false
                        )
                    // 获取失败，刷新图片验证码
                    refreshForgotByQuestionCaptchaImage()
                },
                onSuccess = { response ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            questions = response.security_questions,
                            selectedQuestionIndex = null,
                            isLoading = false
                        )
                }
            )
        }
    }

    /**
     * 显示重置密码时的图片验证码弹窗
     */
    fun showResetByQuestionCaptchaDialog() {
        // Key, code and image are blanked before loading, so the dialog never shows the previous
        // image and resetPasswordByQuestion rejects submission until the new captcha has arrived.
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(
                showResetCaptchaDialog = true,
                resetCaptchaKey = "",
                resetCaptchaCode = "",
                resetCaptchaImage = ""
            )
        // 加载重置密码验证码
        loadResetByQuestionCaptcha()
    }

    /**
     * 隐藏重置密码验证码弹窗
     */
    fun hideResetByQuestionCaptchaDialog() {
        // Cancelling the pending load stops a late response from filling the reset fields after
        // the dialog has closed; the fields themselves are left as they are and are blanked on the
        // next show.
        resetByQuestionCaptchaJob?.cancel()
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(
                showResetCaptchaDialog = false
            )
    }

    /**
     * 更新重置密码验证码输入
     */
    fun updateResetByQuestionCaptchaCode(code: String) {
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(resetCaptchaCode = code)
    }

    /**
     * 加载重置密码的图片验证码
     */
    private fun loadResetByQuestionCaptcha() {
        // Called by the dialog opener, the manual refresh and the reset failure path; each call
        // cancels the previous load first.
        resetByQuestionCaptchaJob?.cancel()
        resetByQuestionCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        errorMessage = msg
                    )
                },
                onSuccess = { captcha ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            resetCaptchaKey = captcha.captchaKey,
                            resetCaptchaImage = captcha.image,
                            resetCaptchaCode = "",
                            errorMessage = null
                        )
                }
            )
        }
    }

    fun refreshResetByQuestionCaptchaImage() {
        loadResetByQuestionCaptcha()
    }

    /**
     * 通过密保重置密码
     */
    fun resetPasswordByQuestion(onSuccess: () -> Unit) {
        // Checks run in a fixed order, and the first failure sets its message and returns; for
        // example, a blank answer is reported before a short password.
        val currentState = _forgotByQuestionState.value
        if (currentState.selectedQuestionIndex == null || currentState.answer.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(errorMessage = "请选择问题并输入答案")
            return
        }
        if (currentState.newPassword.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(errorMessage = "请输入新密码")
            return
        }
        // Length counts characters: "abc12" has 5 and is rejected, while "abc123" has 6 and moves
        // on to the confirm check.
        if (currentState.newPassword.length < 6) {
            _forgotByQuestionState.value = currentState.copy(errorMessage = "密码至少6位")
            return
        }
        if (currentState.newPassword != currentState.confirmPassword) {
            _forgotByQuestionState.value = currentState.copy(errorMessage = "两次密码不一致")
            return
        }
        // Uses the dialog's captcha pair, not the pair used to fetch the questions.
        if (currentState.resetCaptchaKey.isBlank() || currentState.resetCaptchaCode.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(errorMessage = "请填写验证码")
            return
        }
        // Resolved before launching, from the same snapshot whose index was checked for null
        // above; the request sends this question's sort_order as question_id.
        val selectedQuestion = currentState.questions[currentState.selectedQuestionIndex]
        viewModelScope.launch {
            _forgotByQuestionState.value =
                _forgotByQuestionState.value.copy(
                    isLoading = true
                )
            // On failure the message is stored, loading ends and a fresh dialog captcha is loaded,
            // clearing the typed code; on success only the caller's onSuccess runs and the state
            // is left unchanged.
            securityRepository.forgotPasswordByQuestion(
                ForgotPasswordByQuestionRequest(
                    username = currentState.username,
                    question_id = selectedQuestion.sort_order,
                    answer = currentState.answer,
                    new_password = currentState.newPassword,
                    captcha_key = currentState.resetCaptchaKey,
                    captcha_code = currentState.resetCaptchaCode
                )
            ).collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            errorMessage = msg,
                            isLoading = false
                        )
                    // 重置失败，刷新重置密码的图片验证码
                    loadResetByQuestionCaptcha()
                },
                onSuccess = {
                    onSuccess()
                }
            )
        }
    }

    /**
     * 清除错误信息
     */
    fun clearForgotByQuestionError() {
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(errorMessage = null)
    }

    /**
     * 重置忘记密码状态
     */
    fun resetForgotByQuestionState() {
        // Replaces the state with defaults, dropping input, questions, both captchas and any error
        // in one step.
        _forgotByQuestionState.value = ForgotByQuestionUiState()
    }

    /**
     * Takes a reference to one of the job slots, so a single helper can cancel and replace
     * whichever countdown it is given.
     */
    private fun startCountdown(jobRef: KMutableProperty0<Job?>, onTick: (Int) -> Unit) {
        jobRef.get()?.cancel()
        jobRef.set(viewModelScope.launch {
            // Ticks 61 times, from 60 down to 0, with one second between ticks, so the 0 tick
            // arrives about 60 seconds after the first; the break at 0 skips a trailing delay.
            for (i in 60 downTo 0) {
                onTick(i)
                if (i > 0) delay(1000L) else break
            }
        })
    }

    /**
     * Cancels the countdown slots explicitly; viewModelScope itself is also cancelled when the
     * view model is cleared, which stops the captcha and request coroutines.
     */
    override fun onCleared() {
        super.onCleared()
        loginCountdownJob?.cancel()
        registerCountdownJob?.cancel()
        registerSmsJob?.cancel()
        forgotCountdownJob?.cancel()
        challengeCountdownJob?.cancel()
    }
}
