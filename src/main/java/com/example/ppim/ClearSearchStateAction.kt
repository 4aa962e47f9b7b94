/*
 * Removes the string stored under stateKey from the saved state of the payload's source entry, and
 * does nothing when that entry is absent.
 */
package com.example.ppim

import com.example.ppim.domain.navigation.InConvSearchNavigationPayload

import kotlinx.coroutines.CoroutineScope

internal class ClearSearchStateAction(
    private val resolution: NavigationPayloadResolution<InConvSearchNavigationPayload?>,
    private val stateKey: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        resolution.sourceEntry?.savedStateHandle?.remove<String>(stateKey)
    }
}
