/*
 * Builds the attachment sheet of a chat screen: the system photo picker, a three-tab bar and
 * simple placeholder panels. AttachmentSheet creates two picker launchers, one for a single item
 * and one for several. It joins them into one openSystemMediaPicker lambda that picks a launcher
 * from the number of remaining media slots. It then passes that lambda, the shared selectedTab
 * state and the caller's callbacks to AttachmentSheetContent. AttachmentTabBar disables tabs from
 * the hasMedia and hasFiles flags, so media and files are never mixed, and contact cards are
 * blocked while either is pending.
 */
package com.example.ppim.ui.screen

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ContactPage
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * Tint for the selected tab's icon and label in AttachmentTabBar; disabled and unselected tabs use
 * theme colours instead.
 */
private val PrimaryBlue = Color(0xFF0066FF)

/**
 * Confirmed picks reach onMediaConfirmed before onDismiss closes the sheet. remainingMediaSlots
 * decides which picker opens and how many results are kept.
 */
@Composable
fun AttachmentSheet(
    onDismiss: () -> Unit,
    onMediaConfirmed: (List<Uri>) -> Unit,
    onFilePickerRequested: () -> Unit,
    onSendCard: (Int) -> Unit,
    hasMedia: Boolean,
    hasFiles: Boolean = false,
    remainingMediaSlots: Int,
    friendViewModel: FriendViewModel,
    allowImages: Boolean = true,
    allowFiles: Boolean = true
) {
    // Starts at 0, the album tab's index in AttachmentTabBar. The state object itself is passed
    // down, so the content can both read and change the tab.
    val selectedTab = remember { mutableIntStateOf(0) }
    // One remembered request, images and videos alike, reused by both launchers.
    val singleMediaRequest = remember {
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
    }

    // A null uri means the user backed out of the picker, so nothing is confirmed and the sheet
    // stays open.
    val singleMediaLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = remember(onMediaConfirmed, onDismiss) {
            { uri: Uri? ->
                if (uri != null) {
                    // The picked uri is handed over before onDismiss runs.
                    onMediaConfirmed(listOf(uri))
                    onDismiss()
                }
            }
        }
    )

    // The multiple picker requires a limit of at least 2; extra picks are trimmed below.
    val multipleMediaLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(
            maxItems = remainingMediaSlots.coerceAtLeast(2)
        ),
        onResult = remember(remainingMediaSlots, onMediaConfirmed, onDismiss) {
            { uris: List<Uri> ->
                val allowedUris = uris.take(remainingMediaSlots)
                // With remainingMediaSlots = 3 and five uris returned, take keeps the first three
                // and the warning reports 3.
                if (uris.size > allowedUris.size) {
                    PPToastManager.showWarning("已达发送上限，仅添加了 ${allowedUris.size} 个媒体文件")
                }

                // An empty list, for example after a cancel, leaves the sheet open without
                // confirming anything.
                if (allowedUris.isNotEmpty()) {
                    onMediaConfirmed(allowedUris)
                    onDismiss()
                }
            }
        }
    )

    // Keyed on the slot count and the launchers, so the lambda never acts on a stale count.
    val openSystemMediaPicker = remember(
        remainingMediaSlots,
        singleMediaLauncher,
        singleMediaRequest,
        multipleMediaLauncher
    ) {
        {
            // With zero or negative slots no picker opens and only a warning appears. With exactly
            // one slot the single picker is used, because the multiple picker's limit cannot go
            // below 2.
            if (remainingMediaSlots <= 0) {
                PPToastManager.showWarning("单次最多发送 10 个媒体文件")
            } else if (remainingMediaSlots == 1) {
                singleMediaLauncher.launch(singleMediaRequest)
            } else {
                // Reaches here only with two or more slots, so the launcher's maxItems equals the
                // real remaining count.
                multipleMediaLauncher.launch(singleMediaRequest)
            }
        }
    }

    // Density and coroutine scope are read here and passed straight on to AttachmentSheetContent.
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()

    // Fills the screen inside the system bar and keyboard insets.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
    ) {
        // The content gets the picker lambda rather than the launchers, so the slot checks above
        // run on every launch.
        AttachmentSheetContent(
            density = density,
            onDismiss = onDismiss,
            scope = coroutineScope,
            hasMedia = hasMedia,
            hasFiles = hasFiles,
            allowImages = allowImages,
            allowFiles = allowFiles,
            launchMediaPicker = openSystemMediaPicker,
            onFilePickerRequested = onFilePickerRequested,
            selectedTab = selectedTab,
            remainingSlots = remainingMediaSlots,
            friendViewModel = friendViewModel,
            onSendCard = onSendCard
        )
    }
}


/**
 * Tab indices 0, 1 and 2 are fixed and must match the selectedTab values used elsewhere.
 */
@Composable
fun AttachmentTabBar(
    selectedTab: Int,
    hasMedia: Boolean,
    hasFiles: Boolean,
    allowImages: Boolean,
    allowFiles: Boolean,
    onTabSelected: (Int) -> Unit
) {
    // Rebuilt on each recomposition. TabItem is a data class, so the remember key below still
    // compares equal across rebuilds.
    val tabs = listOf(
        TabItem(0, Icons.Default.Photo, "相册"),
        TabItem(1, Icons.AutoMirrored.Filled.InsertDriveFile, "文件"),
        TabItem(2, Icons.Default.ContactPage, "名片")
    )

    Surface(tonalElevation = 2.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // If hasMedia is true, the file tab (1) and the card tab (2) are disabled. The album
            // tab (0) stays usable while allowImages is true, so more media can be added.
            tabs.forEach { tab ->
                val isDisabled = when (tab.index) {
                    0 -> !allowImages || hasFiles
                    1 -> !allowFiles || hasMedia
                    2 -> hasMedia || hasFiles
                    else -> false
                }

                // Disabled is checked first, so a selected tab that becomes disabled is drawn
                // faded, not blue.
                val iconColor = when {
                    isDisabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
                    selectedTab == tab.index -> PrimaryBlue
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }

                Column(
                    modifier = Modifier
                        .clickable(
                            enabled = !isDisabled,
                            onClick = remember(onTabSelected, tab) {
                                {
                                    onTabSelected(tab.index)
                                }
                            }
                        )
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.label,
                        modifier = Modifier.size(22.dp),
                        tint = iconColor
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = tab.label,
                        color = iconColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * Shows the remaining slot count clamped at 0 so a negative value is never displayed. The button
 * is disabled at zero or fewer slots, so it cannot trigger the warning branch of
 * openSystemMediaPicker.
 */
@Composable
fun SystemMediaPickerView(
    remainingMediaSlots: Int,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Default.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text("从系统相册选择照片或视频", style = MaterialTheme.typography.bodyLarge)
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "本次还可选择 ${remainingMediaSlots.coerceAtLeast(0)} 个",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = onClick, enabled = remainingMediaSlots > 0) {
                Text("打开系统相册")
            }
        }
    }
}

/**
 * Centres a single message in the available space, shown in the theme's muted onSurfaceVariant
 * text colour.
 */
@Composable
fun DisabledTabView(message: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** One tab of the attachment sheet's bottom bar: its index in selectedTab, icon and label. */
private data class TabItem(val index: Int, val icon: androidx.compose.ui.graphics.vector.ImageVector, val label: String)
