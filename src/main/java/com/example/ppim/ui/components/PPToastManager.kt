/*
 * Publishes toast requests as PPToastData events on a shared flow for UI collectors to observe.
 * show builds the event, and the typed helpers only fix its PPToastType before delegating to show.
 */
package com.example.ppim.ui.components

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Toast 管理器
 *
 * 单例对象，提供 show 方法发射 Toast 事件到 SharedFlow。
 */
object PPToastManager {
    /**
     * With no replay and one extra buffer slot, tryEmit can queue one pending toast while
     * collectors are busy, and emissions made with no subscriber are not kept.
     */
    private val _toastFlow = MutableSharedFlow<PPToastData>(extraBufferCapacity = 1)
    val toastFlow: SharedFlow<PPToastData> = _toastFlow.asSharedFlow()

    /**
     * 显示 Toast
     * @param message 显示文字
     * @param type    样式类型
     * @param durationMillis 持续时间（毫秒）
     */
    fun show(message: String, type: PPToastType = PPToastType.Info, durationMillis: Long = 2500L) {
        // tryEmit never suspends, so it can be called from non-suspending code; if the buffer is
        // full, it returns false and this toast is dropped.
        _toastFlow.tryEmit(PPToastData(message, type, durationMillis))
    }

    /** 快捷方法：成功 */
    fun showSuccess(message: String, durationMillis: Long = 2500L) =
        show(message, PPToastType.Success, durationMillis)

    /** 快捷方法：错误 */
    fun showError(message: String, durationMillis: Long = 2500L) =
        show(message, PPToastType.Error, durationMillis)

    /** 快捷方法：警告 */
    fun showWarning(message: String, durationMillis: Long = 2500L) =
        show(message, PPToastType.Warning, durationMillis)

    /** 快捷方法：信息 */
    fun showInfo(message: String, durationMillis: Long = 2500L) =
        show(message, PPToastType.Info, durationMillis)
}
