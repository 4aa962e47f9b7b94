/*
 * Removes a lifecycle observer from its owner when the Compose effect ends, so the observer stops
 * receiving events.
 */
package com.example.ppim.ui.screen

private class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
