/*
 * Wraps the call precheck result as a single, non-null enabled flag.
 */
package com.example.ppim.data.remote.dto

data class CallPrecheckResponse(val enabled: Boolean)
