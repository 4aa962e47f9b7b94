/*
 * Pure helpers for the registration view model. They validate and sanitize form input, route
 * server errors to a step, and decide when the primary button is enabled. After a failed
 * completion call, they decide whether to keep the form or cancel the registration token and
 * restart. The caller supplies the cancel request and the reset callback, so it owns both the
 * network call and the state change.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource
import com.example.ppim.util.firstInputLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.last

const val REGISTER_USERNAME_ERROR = "\u8d26\u53f7\u4ec5\u652f\u63016-32\u4f4d\u5b57\u6bcd\u548c\u6570\u5b57"
const val REGISTER_AUTH_CODE_ERROR = "\u8bf7\u8f93\u51654-8\u4f4d\u9a8c\u8bc1\u7801"
const val REGISTER_RECOVERY_ERROR = "\u7cfb\u7edf\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
private val COMPLETE_RESET_MESSAGES = setOf(
    "\u6ce8\u518c\u4f1a\u8bdd\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u6ce8\u518c"
)
/**
 * Both patterns go through matches, which requires the whole string to fit, so "abc12345!" fails
 * even though a substring would pass.
 */
private val REGISTER_USERNAME_PATTERN = Regex("[A-Za-z0-9]{6,32}")
private val REGISTER_AUTH_CODE_PATTERN = Regex("[A-Za-z0-9]{4,8}")

internal fun registrationUsernameError(username: String): String? {
    return if (REGISTER_USERNAME_PATTERN.matches(username)) null else REGISTER_USERNAME_ERROR
}

internal fun registrationAuthCodeError(authCode: String): String? {
    return if (REGISTER_AUTH_CODE_PATTERN.matches(authCode)) null else REGISTER_AUTH_CODE_ERROR
}

/**
 * Keeps only ASCII letters and digits from the first input line, then cuts to 8 characters. For
 * example, "ab-c 123456789" becomes "abc12345". The result can still be shorter than 4 and then
 * fail registrationAuthCodeError.
 */
internal fun sanitizeRegistrationAuthCode(input: String): String {
    return firstInputLine(input)
        .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
        .take(8)
}

// Falls back to mapping known server error codes onto form fields when no field is given.
internal fun registerVerificationErrorField(field: String?, code: Int?): String? = when {
    field != null -> field
    code == 200010 || code == 200015 -> "username"
    code == 200016 -> "nickname"
    code == 200017 -> "password"
    code == 200008 || code == 200018 -> "phone"
    code == 200014 -> "auth_code"
    else -> null
}

/**
 * Username, nickname and password errors go to BASIC. Everything else goes to VERIFICATION,
 * including unmapped codes where the field resolves to null.
 */
internal fun registerVerificationErrorTarget(
    field: String?,
    code: Int?
): RegisterVerificationErrorTarget = when (registerVerificationErrorField(field, code)) {
    "username", "nickname", "password" -> RegisterVerificationErrorTarget.BASIC
    else -> RegisterVerificationErrorTarget.VERIFICATION
}

internal fun isExpiredRegistrationSession(code: Int?): Boolean = code == 101003

// Skips loading emissions and returns the last terminal resource.
internal suspend fun <T> Flow<Resource<T>>.awaitTerminalResource(): Resource<T> {
    // last throws NoSuchElementException if the flow completes having emitted only Loading or
    // nothing at all.
    return filterNot { it is Resource.Loading }.last()
}

internal fun shouldRetryRegistrationComplete(state: RegisterUiState): Boolean = state.completionPending &&
    state.registerToken.isNotBlank()

/**
 * Any step other than 3 can submit whenever nothing is loading. Step 3 needs consent or prior
 * verification, or else a pending completion that still has a token to retry with.
 */
internal fun canSubmitRegistrationPrimaryAction(state: RegisterUiState): Boolean = !state.isLoading &&
    when {
        state.step != 3 -> true
        state.realNameConsentAccepted || state.realNameVerified -> true
        else -> shouldRetryRegistrationComplete(state)
    }

internal fun retainRegistrationAfterCompleteFailure(state: RegisterUiState, message: String): RegisterUiState {
    return state.copy(completionPending = true, isLoading = false, error = message)
}

/**
 * Code 100001 resets only when its message exactly matches an entry in the set, while the other
 * listed codes reset regardless of message.
 */
internal fun shouldResetRegistrationAfterCompleteFailure(code: Int?, message: String): Boolean {
    return code == 200002 || code == 200003 || code == 200004 ||
        (code == 100001 && message in COMPLETE_RESET_MESSAGES)
}

internal suspend fun recoverCompleteFailure(
    registerToken: String,
    code: Int?,
    message: String,
    cancel: suspend (String) -> Resource<Unit>,
    onReset: () -> Unit
): CompleteFailureRecovery {
    // Without a token there is nothing to cancel, so even a reset-worthy failure keeps the form
    // and shows the server message.
    if (!shouldResetRegistrationAfterCompleteFailure(code, message) || registerToken.isBlank()) {
        return CompleteFailureRecovery.RetainRegistration(message)
    }

    // onReset runs only after a successful cancel. A failed or still-loading result keeps the form
    // but replaces the server message with the generic recovery error.
    return when (cancel(registerToken)) {
        is Resource.Success -> {
            onReset()
            CompleteFailureRecovery.ResetToStart
        }
        is Resource.Error -> CompleteFailureRecovery.RetainRegistration(REGISTER_RECOVERY_ERROR)
        is Resource.Loading -> CompleteFailureRecovery.RetainRegistration(REGISTER_RECOVERY_ERROR)
    }
}
