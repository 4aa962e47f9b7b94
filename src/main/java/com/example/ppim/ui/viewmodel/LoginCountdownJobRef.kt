/*
 * Gives a bound reference to the view model's loginCountdownJob, which SendLoginSmsResult passes
 * to startCountdown.
 */
package com.example.ppim.ui.viewmodel

fun loginCountdownJobRef(viewModel: AuthViewModel) = viewModel::loginCountdownJob
