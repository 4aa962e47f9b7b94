/*
 * Decides whether a registration error is shown on the basic-details step or the verification
 * step.
 */
package com.example.ppim.ui.viewmodel

enum class RegisterVerificationErrorTarget {
    BASIC,
    VERIFICATION
}
