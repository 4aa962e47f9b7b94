/*
 * Detaches a lifecycle event observer from its owner's lifecycle when the Compose disposable
 * effect ends, so the observer receives no events after the composable leaves composition.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 移除 Lifecycle 观察者的 Disposable */
private class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
