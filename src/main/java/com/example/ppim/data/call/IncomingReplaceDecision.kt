package com.example.ppim.data.call

/**
 * 来电替换决策的纯函数：只读输入，返回布尔。
 */
internal object IncomingReplaceDecision {

    /**
     * 当前 UI 态的概括，对应 [IncomingCallState] 的 4 个分支。
     */
    internal enum class CurrentKind { IDLE, RINGING, ACCEPTED, ENDED }

    /**
     * 返回新来电是否可替换当前状态。按优先级自上而下：
     *
     *  1. [isOlderInvite] → 拒绝
     *  2. 同一通话且有进行中的接听/拒绝 → 拒绝
     *  3. 同一通话且当前为 [CurrentKind.ACCEPTED] / [CurrentKind.ENDED] → 拒绝
     *  4. 没有当前 payload 或同一通话 → 接受
     *  5. 其他按 [currentKind] 决定：
     *   - [CurrentKind.IDLE]：接受
     *   - [CurrentKind.RINGING] | [CurrentKind.ENDED]：仅当 [strictlyNewerIncoming] 时接受
     *   - [CurrentKind.ACCEPTED]：拒绝
     */
    fun mayReplace(
        hasCurrentPayload: Boolean,
        sameCall: Boolean,
        currentKind: CurrentKind,
        actingInFlight: Boolean,
        isOlderInvite: Boolean,
        strictlyNewerIncoming: Boolean,
    ): Boolean {
        // This check comes first, so an older invite is refused even when the current state is
        // idle or the same call.
        if (isOlderInvite) return false
        if (sameCall && actingInFlight) return false
        if (sameCall && (currentKind == CurrentKind.ACCEPTED || currentKind == CurrentKind.ENDED)) return false
        // A same call reaching this line is idle or ringing, with nothing in flight.
        if (!hasCurrentPayload || sameCall) return true
        return when (currentKind) {
            CurrentKind.IDLE -> true
            // A different call never displaces an accepted one; a ringing or ended call yields
            // only to a strictly newer invite.
            CurrentKind.RINGING,
            CurrentKind.ENDED -> strictlyNewerIncoming
            CurrentKind.ACCEPTED -> false
        }
    }
}
