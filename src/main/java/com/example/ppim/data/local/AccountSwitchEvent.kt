/*
 * Pairs a user id with a Boolean isAccountSwitch flag as one immutable value.
 */
package com.example.ppim.data.local

data class AccountSwitchEvent(val userId: Int, val isAccountSwitch: Boolean)
