/*
 * Removes the string stored under stateKey from the source entry's saved state; nothing happens
 * when the entry or its handle is null.
 */
package com.example.ppim

import com.example.ppim.domain.navigation.ChallengeNavigationPayload

internal suspend fun clearSourceStateKey(
    resolution: NavigationPayloadResolution<ChallengeNavigationPayload?>,
    stateKey: String
) {
    resolution.sourceEntry?.savedStateHandle?.remove<String>(stateKey)
}
