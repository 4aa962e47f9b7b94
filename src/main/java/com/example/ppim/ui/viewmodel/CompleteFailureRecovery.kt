package com.example.ppim.ui.viewmodel

/**
 * What recoverCompleteFailure decided after a failed completion: start registration over, or keep
 * it with a message to show.
 */
internal sealed class CompleteFailureRecovery {
    object ResetToStart : CompleteFailureRecovery()

    data class RetainRegistration(val message: String) : CompleteFailureRecovery()
}
