package com.example.ppim.data.call

/** 本地估算的振铃截止到期后，依据权威结果做出的处置。 */
enum class RingDeadlineAuthorityDisposition {
    /** 服务端已接通：恢复已接通状态。 */
    RESTORE_CONNECTED,

    /** 仍在振铃：继续等待。 */
    CONTINUE_RINGING,

    /** 已结束：本地结束通话。 */
    END_LOCAL,
}
