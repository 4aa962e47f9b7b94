/*
 * Gives a composable a stable requester that runs a permission scene through an explanation
 * dialog, the system multi-permission prompt and the caller's callbacks. Remembered state carries
 * the pending scene and callbacks between those steps, and launchingScene tells the result handler
 * which scene it is answering. When a permission is refused with no rationale available, a second
 * dialog offers to open this app's system details page.
 */
package com.example.ppim.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Follows baseContext through the ContextWrapper chain until an Activity appears; returns null
 * when the chain ends first, so callers must handle no Activity.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun rememberPermissionRequester(): PermissionRequester {
    val context = LocalContext.current
    // A non-null requestScene shows the explanation dialog and a non-null settingsScene shows the
    // settings dialog.
    var requestScene by remember { mutableStateOf<PermissionScene?>(null) }
    var settingsScene by remember { mutableStateOf<PermissionScene?>(null) }
    // Callbacks live here from the requester call until a dismiss or permission result, then are
    // cleared so they cannot fire for a later request.
    var grantedCallback by remember { mutableStateOf<(() -> Unit)?>(null) }
    var deniedCallback by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result map is ignored; success is re-checked through isSatisfied on this scene.
    var launchingScene by remember { mutableStateOf<PermissionScene?>(null) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        val scene = launchingScene
        launchingScene = null
        // With no launchingScene recorded, neither branch runs and only the callbacks are cleared.
        when {
            scene?.isSatisfied(context) == true -> grantedCallback?.invoke()
            scene != null -> {
                val activity = context.findActivity()
                // Denied without rationale means the system will no longer show the prompt
                val permanentlyDenied = activity != null && scene.permissions().any { permission ->
                    ContextCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                }
                // Permanent denial opens the settings dialog, otherwise a warning toast appears;
                // onDenied runs in both cases.
                if (permanentlyDenied) {
                    settingsScene = scene
                } else {
                    PPToastManager.showWarning("${scene.title}未授予，${scene.impact}")
                }
                deniedCallback?.invoke()
            }
        }
        grantedCallback = null
        deniedCallback = null
    }

    val requester = remember {
        PermissionRequester { scene, onGranted, onDenied ->
            if (scene.isSatisfied(context)) {
                onGranted()
            } else {
                grantedCallback = onGranted
                deniedCallback = onDenied
                requestScene = scene
            }
        }
    }

    requestScene?.let { scene ->
        PPConfirmDialog(
            title = scene.title,
            message = "${scene.purpose}。\n\n若不授权，${scene.impact}。",
            confirmText = "继续",
            cancelText = "暂不",
            onConfirm = remember(scene, launcher) {
                {
                    // launchingScene must be set before launch so the result handler can read it.
                    requestScene = null
                    launchingScene = scene
                    launcher.launch(scene.permissions())
                }
            },
            onDismiss = remember {
                {
                    // Cancelling counts as denial without showing the system prompt.
                    requestScene = null
                    deniedCallback?.invoke()
                    grantedCallback = null
                    deniedCallback = null
                }
            }
        )
    }

    settingsScene?.let { scene ->
        PPConfirmDialog(
            title = "${scene.title}已关闭",
            message = "${scene.purpose}。请在系统设置中开启该权限，否则${scene.impact}。",
            confirmText = "去设置",
            cancelText = "取消",
            onConfirm = remember(context) {
                {
                    settingsScene = null
                    // Without an Activity nothing opens, but the dialog still closes.
                    context.findActivity()?.let { activity ->
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.packageName, null)
                            )
                        )
                    }
                }
            },
            onDismiss = remember { { settingsScene = null } }
        )
    }

    // remember keeps one requester across recompositions; its lambda writes the state delegates
    // above.
    return requester
}
