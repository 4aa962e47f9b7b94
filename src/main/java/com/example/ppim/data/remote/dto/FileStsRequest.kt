/*
 * Groups FileStsItem extensions under one shared prefix string in a single request.
 */
package com.example.ppim.data.remote.dto

data class FileStsRequest(
    val prefix: String,
    val items: List<FileStsItem>
)
