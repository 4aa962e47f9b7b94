/*
 * Releases the ExoPlayer when its Compose disposable effect is disposed, after which that player
 * instance cannot play again.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** ExoPlayer 释放 Disposable */
private class ExoPlayerReleaseDisposable(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
