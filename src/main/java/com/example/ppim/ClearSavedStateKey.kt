/*
 * Removes one String key from the saved state of the resolution's source entry, and does nothing
 * when there is no source entry.
 */
package com.example.ppim

import com.example.ppim.domain.navigation.ChatNavigationPayload

internal fun clearSavedStateKey(
    resolution: NavigationPayloadResolution<ChatNavigationPayload?>,
    stateKey: String
) {
    resolution.sourceEntry?.savedStateHandle?.remove<String>(stateKey)
}
