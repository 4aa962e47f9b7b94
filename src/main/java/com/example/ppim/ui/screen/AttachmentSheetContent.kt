package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * The tab index lives in a caller-owned `MutableIntState`, so a selection made here is seen by the
 * caller.
 */
private class AttachmentSheetContent(
    private val selectedTab: MutableIntState,
    private val hasMedia: Boolean,
    private val hasFiles: Boolean,
    private val allowImages: Boolean,
    private val allowFiles: Boolean,
    private val remainingSlots: Int,
    private val draggableState: AnchoredDraggableState<SheetAnchor>,
    private val friendViewModel: FriendViewModel,
    private val onSendCard: (friendId: Int) -> Unit,
    private val launchMediaPicker: () -> Unit,
    private val onFilePickerRequested: () -> Unit,
    private val closeSheet: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize()) {
            // 拖拽手柄
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(22.dp)
                    .anchoredDraggable(draggableState, Orientation.Vertical),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(36.dp)
                        .height(4.dp)
                        .background(
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                            shape = RoundedCornerShape(2.dp),
                        ),
                )
            }
            // 顶部栏：返回按钮 + 标题
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                IconButton(
                    onClick = closeSheet,
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "关闭")
                }
                // Only tabs 0 and 2 have titles. Any other value leaves just the back button.
                when (selectedTab.intValue) {
                    0 -> Text("选择照片或视频", modifier = Modifier.align(Alignment.Center),
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    2 -> Text("选择联系人", modifier = Modifier.align(Alignment.Center),
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                }
            }
            // Tab 内容区（拖拽区与切换栏之间）
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when (selectedTab.intValue) {
                    0 -> when {
                        // The files-already-chosen check comes before the group rule, so the user
                        // sees that message even in groups that also block images. Media and files
                        // are never offered together.
                        hasFiles -> DisabledTabView("已选择文件，无法同时发送图片或视频")
                        !allowImages -> DisabledTabView("当前群组不允许发送图片和视频")
                        else -> SystemMediaPickerView(remainingSlots, launchMediaPicker)
                    }
                    // The card is sent before the sheet closes, so a picked contact always
                    // dismisses the sheet.
                    2 -> CardPickerTab(friendViewModel) { friend: FriendEntity ->
                        onSendCard(friend.id)
                        closeSheet()
                    }
                }
            }
            // 底部 tab 切换栏
            AttachmentTabBar(
                selectedTab = selectedTab.intValue,
                hasMedia = hasMedia,
                hasFiles = hasFiles,
                allowImages = allowImages,
                allowFiles = allowFiles,
                onTabChange = { tab ->
                    when (tab) {
                        0 -> {
                            selectedTab.intValue = 0
                            // Tapping tab 0 opens the system picker every time, even when tab 0 is
                            // already selected.
                            launchMediaPicker()
                        }
                        // Tab 1 never becomes the selected tab. The sheet closes first and the
                        // file picker opens outside it, which is why neither `when` on
                        // `selectedTab` has a branch for 1.
                        1 -> { closeSheet(); onFilePickerRequested() }
                        2 -> selectedTab.intValue = 2
                    }
                },
            )
        }
    }
}
