/*
 * A disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** 清理空操作的 Disposable */
private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
