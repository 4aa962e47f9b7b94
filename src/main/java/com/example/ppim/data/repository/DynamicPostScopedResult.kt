/*
 * Pairs a Resource with the session epoch it was produced under.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.Resource

data class DynamicPostScopedResult<T>(
    val sessionEpoch: Long,
    val resource: Resource<T>
)
