package com.example.ppim.util.crash

/** 崩溃类型 */
enum class CrashType {

    /** 未捕获的全局异常（fatal） */
    UNCAUGHT_EXCEPTION,

    /** 被捕获但不影响主流程的异常（non-fatal） */
    NON_FATAL,
}
