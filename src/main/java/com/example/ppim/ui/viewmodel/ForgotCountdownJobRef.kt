/*
 * Gives a bound reference to the view model's forgotCountdownJob, which
 * SendForgotPasswordSmsResult passes to startCountdown.
 */
package com.example.ppim.ui.viewmodel

fun forgotCountdownJobRef(viewModel: AuthViewModel) = viewModel::forgotCountdownJob
