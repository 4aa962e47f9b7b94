/*
 * When invoked, puts the preset comment report target into shared mutable state, replacing any
 * target already held there.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import com.example.ppim.ui.components.ReportTarget

private class ReportComment(
    private val commentReportTarget: ReportTarget,
    private val reportTarget: MutableState<ReportTarget?>,
) : () -> Unit {
    override fun invoke() {
        reportTarget.value = commentReportTarget
    }
}
