/*
 * Holds one profile API reply whose fields may each be null.
 */
package com.example.ppim.data.repository

data class ProfileApiResult<T>(
    val code: Int?,
    val reason: String?,
    val message: String?,
    val data: T?,
) {
    /**
     * A null code or missing data counts as failure, even with code zero.
     */
    val isSuccess: Boolean
        get() = code == 0 && data != null
}
