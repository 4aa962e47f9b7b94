/*
 * Request body that identifies a single post by its id.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostIdRequest(
    val dynamic_post_id: String,
)
