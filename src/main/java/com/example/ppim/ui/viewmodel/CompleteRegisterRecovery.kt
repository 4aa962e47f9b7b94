package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource

/**
 * Receiver-scoped helper for AuthViewModel.
 * Cancels server-side pending registration and returns terminal [Resource].
 */
internal class CompleteRegisterRecovery(
    private val model: AuthViewModel,
) {
    /**
     * Suspends until cancelRegister finishes; only the final Resource reaches the caller.
     */
    suspend fun run(captchaKey: String): Resource<Unit> =
        model.authRepository.cancelRegister(captchaKey).awaitTerminalResource()
}
