/*
 * One timeline entry, keyed by seq, whose data is kept as an untyped Gson JsonObject.
 */
package com.example.ppim.data.remote.dto

import com.google.gson.JsonObject

data class TimelineItem(
    val seq: Long,
    val type: Int,
    val created_at: Long,
    val data: JsonObject
)
