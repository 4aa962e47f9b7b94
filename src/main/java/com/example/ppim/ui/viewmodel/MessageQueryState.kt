/*
 * Lifecycle states that MessageQueryObserver publishes for its message query.
 */
package com.example.ppim.ui.viewmodel

enum class MessageQueryState {
    LOADING,
    READY,
    RETRYING,
    FAILED
}
