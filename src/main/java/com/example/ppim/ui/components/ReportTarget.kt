/*
 * Validates report parameters: the private constructor means instances come only from
 * createOrNull.
 */
package com.example.ppim.ui.components

class ReportTarget private constructor(
    val reportType: Int,
    val targetId: String
) {
    companion object {
        const val MESSAGE = 1
        const val USER = 2
        const val GROUP = 3
        const val DYNAMIC_POST = 4
        const val DYNAMIC_COMMENT = 5

        fun createOrNull(reportType: Int, targetId: String): ReportTarget? {
            // Type 2 with "42" passes; "0", "-3", "abc" or type 6 give null.
            return if (reportType in MESSAGE..DYNAMIC_COMMENT && targetId.toLongOrNull()?.let { it > 0L } == true) {
                ReportTarget(reportType, targetId)
            } else {
                null
            }
        }
    }
}
