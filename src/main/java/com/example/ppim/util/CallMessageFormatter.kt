/*
 * Turns a call record into display text chosen by end_reason and by whether the viewer placed the
 * call, plus a missed flag that only the callee's no-answer case sets.
 */
package com.example.ppim.util

import com.example.ppim.data.remote.dto.CallContent

/**
 * 通话消息文本渲染，用于带 CallContent 的消息。
 */
object CallMessageFormatter {

    data class Rendered(val text: String, val isMissed: Boolean)

    fun format(call: CallContent, senderId: Long, currentUserId: Long): Rendered =
        format(call, senderId == currentUserId)

    fun format(call: CallContent, isCaller: Boolean): Rendered {
        // call_type 0 为语音通话，其余为视频通话
        val kind = if (call.call_type == 0) "[语音通话]" else "[视频通话]"
        /**
         * A null end_reason maps to -1 and falls into else, which shows only the call kind.
         */
        return when (call.end_reason ?: -1) {
            // 已取消
            0 ->
                Rendered("$kind ${if (isCaller) "已取消" else "对方已取消"}", false)
            // 已拒绝
            1 ->
                Rendered("$kind ${if (isCaller) "对方已拒绝" else "已拒绝"}", false)
            // 已接通，显示通话时长
            4, 5,
            6 ->
                Rendered("$kind 通话时长 ${formatDuration(call.duration)}", false)
            // 无应答
            2 ->
                if (isCaller) Rendered("$kind 对方无应答", false)
                else Rendered("$kind 未接听", true)
            // 对方忙线
            3 ->
                Rendered("$kind 对方忙线中", false)
            else -> Rendered(kind, false)
        }
    }

    /**
     * Hours are shown only when nonzero, e.g. 3725 gives 1:02:05 and 125 gives 02:05.
     */
    private fun formatDuration(sec: Int): String {
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
        else String.format("%02d:%02d", m, s)
    }
}
