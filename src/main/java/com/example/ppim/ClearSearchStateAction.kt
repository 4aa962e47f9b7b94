package com.example.ppim

import com.example.ppim.domain.navigation.InConvSearchNavigationPayload

import kotlinx.coroutines.CoroutineScope

private class ClearSearchStateAction(
    private val resolution: NavigationPayloadResolution<InConvSearchNavigationPayload>,
    private val stateKey: String
) : suspend CoroutineScope.() -> Unit {
    /**
     * Only drops the stored payload; it shows nothing and never navigates.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        resolution.sourceEntry?.savedStateHandle?.remove<String>(stateKey)
    }
}
