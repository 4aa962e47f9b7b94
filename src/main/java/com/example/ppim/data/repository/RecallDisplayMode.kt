package com.example.ppim.data.repository

/**
 * 撤回消息显示模式。
 */
enum class RecallDisplayMode {
    /** 替换显示 */
    REPLACE,

    /** 删除 */
    DELETE
}
