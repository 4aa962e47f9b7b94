package com.example.ppim.data.remote.dto

/** 通话预检请求 */
data class CallPrecheckRequest(val call_type: Int)
