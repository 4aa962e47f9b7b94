/*
 * Gives a bound reference to the view model's challengeCountdownJob, which SendChallengeSmsResult
 * passes to startCountdown.
 */
package com.example.ppim.ui.viewmodel

fun challengeCountdownJobRef(viewModel: AuthViewModel) = viewModel::challengeCountdownJob
