package com.example.ppim.ui.components

private val PHONE_NUMBER_PATTERN = Regex("1\\d{10}")

/**
 * A mainland mobile number: 11 digits starting with 1, nothing around it.
 */
fun isValidPhoneNumber(phone: String): Boolean = PHONE_NUMBER_PATTERN.matches(phone)
