/*
 * Marks registration finished once real-name verification returns, setting realNameVerified and
 * isCompleted and ending loading in one state update.
 */
package com.example.ppim.ui.viewmodel

internal class RealNameRegistered(private val model: AuthViewModel) {

    suspend operator fun invoke(result: Unit) {
        model._registerUiState.value = model._registerUiState.value.copy(
            realNameVerified = true,
            isCompleted = true,
            isLoading = false
        )
    }
}
