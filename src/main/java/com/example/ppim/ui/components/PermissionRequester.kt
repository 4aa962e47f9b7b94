/*
 * Forwards permission requests to an injected handler, passing onGranted before onDenied to it.
 */
package com.example.ppim.ui.components

class PermissionRequester(
    private val onRequest: (PermissionScene, () -> Unit, () -> Unit) -> Unit
) {
    fun request(scene: PermissionScene, onDenied: () -> Unit = {}, onGranted: () -> Unit) {
        onRequest(scene, onGranted, onDenied)
    }
}
