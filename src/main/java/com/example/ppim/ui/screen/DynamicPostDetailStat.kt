/*
 * Holds a stat kind together with its integer count.
 */
package com.example.ppim.ui.screen

data class DynamicPostDetailStat(
    val kind: DynamicPostDetailStatKind,
    val count: Int,
)
