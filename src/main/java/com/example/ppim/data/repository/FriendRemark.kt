/*
 * Trims leading and trailing whitespace from a remark; setFriendRemarkFlow sends the result as is
 * and stores an empty one as null.
 */
package com.example.ppim.data.repository

fun normalizeFriendRemark(remark: String): String = remark.trim()
