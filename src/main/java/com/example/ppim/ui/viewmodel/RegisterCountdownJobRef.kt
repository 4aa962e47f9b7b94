/*
 * Gives a bound reference to the view model's registerCountdownJob, which SendRegisterSmsResult
 * passes to startCountdown.
 */
package com.example.ppim.ui.viewmodel

fun registerCountdownJobRef(viewModel: AuthViewModel) = viewModel::registerCountdownJob
