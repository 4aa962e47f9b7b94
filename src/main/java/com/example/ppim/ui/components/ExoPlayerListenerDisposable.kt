/*
 * Removes the first-frame listener from the ExoPlayer when its Compose disposable effect ends, so
 * the player stops updating that shared state.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** 移除 ExoPlayer 监听器的 Disposable */
private class ExoPlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: FirstFrameListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
