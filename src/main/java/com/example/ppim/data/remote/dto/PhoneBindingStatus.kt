/*
 * Reports whether a phone is bound; country code and number default to null.
 */
package com.example.ppim.data.remote.dto

data class PhoneBindingStatus(
    val is_bound: Boolean,
    val country_code: String? = null,
    val phone: String? = null
)
