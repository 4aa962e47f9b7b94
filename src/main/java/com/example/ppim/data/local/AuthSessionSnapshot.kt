/*
 * Holds a user id, token and epoch, and keeps the token out of its string form.
 */
package com.example.ppim.data.local

data class AuthSessionSnapshot(val userId: Int, val token: String, val epoch: Long) {
    override fun toString(): String = "AuthSessionSnapshot(userId=$userId, token=<redacted>, epoch=$epoch)"
}
