/*
 * Runs the start action once, and only after consent is reported.
 */
package com.example.ppim.startup

class PostConsentStartupGate(
    private val hasConsent: () -> Boolean,
    private val start: () -> Unit
) {
    private var started = false

    @Synchronized
    fun startIfConsented(): Boolean {
        if (!hasConsent() || started) return false
        start()
        // This is set only after start() returns, so if start throws, a later call tries again.
        started = true
        return true
    }
}
