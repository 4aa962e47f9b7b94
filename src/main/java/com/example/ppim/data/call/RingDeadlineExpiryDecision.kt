/*
 * Combines whether the call is still ringing with no action in progress and the result of fetching
 * the authoritative call state into a single outcome. The ringing check comes first, so an
 * accepted, ended or acting call is skipped whatever the fetch returned.
 */
package com.example.ppim.data.call

/**
 * 振铃本地截止到期后的决策纯函数。
 *
 * 契约：
 *  - 不再处于无动作的振铃态 → [Outcome.SKIP]
 *  - [Fetch.SUCCESS] → [Outcome.APPLY_AUTHORITY]；[Fetch.ERROR_TERMINAL] → [Outcome.FINISH_TERMINAL]；
 *    [Fetch.ERROR_TRANSIENT] → [Outcome.LOCAL_TIMEOUT_INVITE_VERSION]
 */
object RingDeadlineExpiryDecision {

    enum class Outcome {
        /** 本地已不在振铃态或动作进行中：跳过本次处理。*/
        SKIP,

        /** 应用权威结果。*/
        APPLY_AUTHORITY,

        /** 权威结果为终局：结束通话。*/
        FINISH_TERMINAL,

        /** 按本地邀请版本处理超时。*/
        LOCAL_TIMEOUT_INVITE_VERSION,
    }

    enum class Fetch {
        /** 拉取成功。*/
        SUCCESS,

        /** 终局性错误。*/
        ERROR_TERMINAL,

        /** 暂时性错误。*/
        ERROR_TRANSIENT,
    }

    /**
     * @param stillRingingWithoutActing 仍在振铃且既无接听中亦无拒绝中时才继续判定。
     */
    fun decide(stillRingingWithoutActing: Boolean, fetch: Fetch): Outcome {
        if (!stillRingingWithoutActing) return Outcome.SKIP
        // The when covers every Fetch constant, so adding a new constant fails to compile until it
        // is mapped here.
        return when (fetch) {
            Fetch.SUCCESS -> Outcome.APPLY_AUTHORITY
            Fetch.ERROR_TERMINAL -> Outcome.FINISH_TERMINAL
            Fetch.ERROR_TRANSIENT -> Outcome.LOCAL_TIMEOUT_INVITE_VERSION
        }
    }
}
