/*
 * Raised when a stored pending confirmation cannot be parsed or fails validation.
 */
package com.example.ppim.data.repository

class PendingBugReportStoreException(cause: Throwable? = null) :
    IllegalStateException("故障报告本地待确认状态已损坏，未执行覆盖或清理", cause)
