package com.example.ppim.ui.viewmodel

/**
 * 一次尚未完成的点赞/取消点赞：generation 区分同一作品的先后请求，targetLiked 为本次要达到的状态，
 * wsConfirmed 表示实时事件已确认该状态（此后 HTTP 失败不再回滚）。
 */
internal data class PendingDynamicPostLikeMutation(
    val generation: Long,
    val targetLiked: Boolean,
    val wsConfirmed: Boolean = false
)
