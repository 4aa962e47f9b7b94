/*
 * Passes the request callback and camera flag straight to awaitCallPermission and returns its
 * result.
 */
package com.example.ppim

internal suspend fun awaitCallPermissionResult(
    requestCallPermissions: (Boolean, () -> Unit, () -> Unit) -> Unit,
    withCamera: Boolean
): Boolean = awaitCallPermission(requestCallPermissions, withCamera)
