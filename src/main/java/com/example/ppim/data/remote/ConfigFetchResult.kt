/*
 * Pairs a status code with a response body that may be null.
 */
package com.example.ppim.data.remote

data class ConfigFetchResult(
    val statusCode: Int,
    val body: String?
)
