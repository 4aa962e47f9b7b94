/*
 * Holds two required flags, captcha and real_name, with no default values.
 */
package com.example.ppim.data.remote.dto

data class RegisterVerifyRequirements(
    val captcha: Boolean,
    val real_name: Boolean
)
