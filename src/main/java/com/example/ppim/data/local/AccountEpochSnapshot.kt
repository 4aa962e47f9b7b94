/*
 * Holds a user id together with a Long epoch as one immutable value.
 */
package com.example.ppim.data.local

data class AccountEpochSnapshot(val userId: Int, val epoch: Long)
