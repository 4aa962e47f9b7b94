/*
 * Holds a log upload reply: an id and an optional duplicate flag.
 */
package com.example.ppim.data.remote

data class ClientLogUploadResponse(
    val id: String,
    val duplicate: Boolean? = false
)
