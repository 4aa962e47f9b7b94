/*
 * Three possible answers for a feed refresh: ignore it, start it, or defer it.
 */
package com.example.ppim.ui.viewmodel

internal enum class DynamicPostInteractionRefreshDecision {
    IGNORE,
    START,
    DEFER
}
