package com.example.ppim.data.call

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 系统级来电展示的唯一 ring owner 声明。
 *
 * [IncomingCallNotification.show] 在发布来电通知后 [claim]；取消时按 callId [release]。
 * 只保存单一全局 owner，不做持久化。
 */
object SystemCallPresentation {

    /** 当前响铃的 callId，null = 无系统来电 ring owner。 */
    private val _ringOwnerCallId = MutableStateFlow<String?>(null)
    val ringOwnerCallId: StateFlow<String?> = _ringOwnerCallId.asStateFlow()

    /** 声明所有权（发布来电通知后调用）。 */
    fun claim(callId: String) {
        // The last claim wins, and a new call silently replaces the previous owner.
        _ringOwnerCallId.value = callId
    }

    /** 仅当 [callId] 与当前 owner 一致时释放。 */
    fun release(callId: String) {
        // This comparison stops a late release from an earlier call clearing a newer call's claim.
        if (_ringOwnerCallId.value == callId) {
            _ringOwnerCallId.value = null
        }
    }
}
