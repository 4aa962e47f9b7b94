/*
 * Process-wide relay for in-app banners: show pushes banner data to bannerFlow collectors, and
 * emitClick pushes clicks to clickFlow collectors.
 */
package com.example.ppim.ui.components

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object InAppBannerManager {

    private val _bannerFlow = MutableSharedFlow<InAppBannerData>(
        replay = 0,
        extraBufferCapacity = 4
    )
    val bannerFlow: SharedFlow<InAppBannerData> = _bannerFlow.asSharedFlow()

    private val _clickFlow = MutableSharedFlow<InAppBannerClick>(
        replay = 0,
        extraBufferCapacity = 4
    )
    val clickFlow: SharedFlow<InAppBannerClick> = _clickFlow.asSharedFlow()

    fun show(data: InAppBannerData) {
        // Non-suspending, with no replay, so a banner sent while nobody collects is lost, and
        // tryEmit drops it once four slots are full.
        _bannerFlow.tryEmit(data)
    }

    internal fun emitClick(click: InAppBannerClick) {
        _clickFlow.tryEmit(click)
    }
}
