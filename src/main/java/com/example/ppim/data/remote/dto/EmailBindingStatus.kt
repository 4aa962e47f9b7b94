/*
 * Email binding state, where email defaults to null when absent.
 */
package com.example.ppim.data.remote.dto

data class EmailBindingStatus(
    val is_bound: Boolean,
    val email: String? = null
)
