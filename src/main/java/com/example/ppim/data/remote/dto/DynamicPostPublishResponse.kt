/*
 * Wraps the post detail returned after publishing.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostPublishResponse(
    val dynamic_post: DynamicPostDetailItem
)
