package com.example.ppim.data.repository

/**
 * False for a null actual value, a non-positive expected id or a blank expected token.
 */
fun isBugReportOwnerUnchanged(
    expectedUserId: Int,
    expectedToken: String,
    actualUserId: Int?,
    actualToken: String?
): Boolean =
    expectedUserId > 0 &&
        expectedToken.isNotBlank() &&
        actualUserId == expectedUserId &&
        actualToken == expectedToken
