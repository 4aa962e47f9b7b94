/*
 * Groups binding statuses: phone is required, and email and third_party default to null.
 */
package com.example.ppim.data.remote.dto

data class BindingsResponse(
    val phone: PhoneBindingStatus,
    val email: EmailBindingStatus? = null,
    val third_party: ThirdPartyBindingStatus? = null,
)
