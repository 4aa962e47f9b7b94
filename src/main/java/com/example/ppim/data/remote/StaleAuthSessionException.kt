/*
 * An IOException whose message carries the stale user id and epoch.
 */
package com.example.ppim.data.remote

import java.io.IOException

class StaleAuthSessionException(
    userId: Int,
    epoch: Long
) : IOException("Authenticated request owner is no longer active: $userId/$epoch")
