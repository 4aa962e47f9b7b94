/*
 * Groups FileCommitItem entries into a single request object.
 */
package com.example.ppim.data.remote.dto

data class FileCommitRequest(
    val items: List<FileCommitItem>
)
