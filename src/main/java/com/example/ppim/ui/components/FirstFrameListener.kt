/*
 * Player listener that sets a shared Compose flag to true once the player renders its first frame;
 * it never resets the flag.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** PlayerListener：监听首帧渲染状态 */
internal class FirstFrameListener(
    private val firstFrameRendered: MutableState<Boolean>
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        firstFrameRendered.value = true
    }
}
