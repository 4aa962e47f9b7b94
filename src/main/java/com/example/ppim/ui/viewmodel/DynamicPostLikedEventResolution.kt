/*
 * Pairs whether a liked event should apply with the pending like mutation, if any.
 */
package com.example.ppim.ui.viewmodel

internal data class DynamicPostLikedEventResolution(
    val shouldApply: Boolean,
    val pending: PendingDynamicPostLikeMutation?
)
