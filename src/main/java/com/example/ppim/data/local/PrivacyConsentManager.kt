/*
 * Stores one accepted flag in private SharedPreferences and mirrors it in a StateFlow, so
 * observers are told when consent is given. The flow reads storage once, at construction, and
 * nothing here ever sets it back to false. The companion reads the same file directly.
 */
package com.example.ppim.data.local

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether the user has accepted the privacy consent.
 */
@Singleton
class PrivacyConsentManager @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val _hasAccepted = MutableStateFlow(prefs.getBoolean(KEY_ACCEPTED, false))
    val hasAccepted: StateFlow<Boolean> = _hasAccepted.asStateFlow()

    fun isAccepted(): Boolean = _hasAccepted.value

    fun accept(): Boolean {
        if (_hasAccepted.value) return true
        // commit writes synchronously, and the flow changes only when the write succeeds, so a
        // failed write leaves both values false.
        return prefs.edit().putBoolean(KEY_ACCEPTED, true).commit().also { success ->
            if (success) _hasAccepted.value = true
        }
    }

    companion object {
        private const val PREFS_NAME = "ppim_privacy_consent"
        private const val KEY_ACCEPTED = "accepted"

        fun isAccepted(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ACCEPTED, false)
        }
    }
}
