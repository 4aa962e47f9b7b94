/*
 * Renders a bottom attachment sheet over a scrim inside a BoxWithConstraints. The public
 * composable turns the container height into three drag anchors, tracks the sheet's offset, and
 * gives a bottom-aligned Surface the height left above that offset. Inside the Surface, the
 * private class lays out a drag handle, a header, the tab body and the tab bar from the values it
 * captures. The sheet rises to the half anchor on entry. Back, scrim taps, the close button, a
 * picked contact and the file tab each animate it to Hidden, and onDismiss runs only after it has
 * fully left the screen.
 */
package com.example.ppim.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.ui.viewmodel.FriendViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the sheet body needs. selectedTab is state owned by the caller; the header and
 * body read it, and the tab bar below writes it.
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
    /**
     * Stacks, top to bottom: the drag strip, the header, the tab body with weight 1f, and the tab
     * bar. The Surface's height follows the visible sheet height, so only the weighted body
     * shrinks as the sheet is dragged down.
     */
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
                // Only the full-width 22dp strip around this pill carries anchoredDraggable, so
                // drags that start in the body or tab bar do not move the sheet.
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
                    // Both this button and a picked contact use closeSheet, so they close the same
                    // way as back and scrim taps.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "关闭")
                }
                // Tab 1 has no title or body branch, because selecting it in the tab bar closes
                // the sheet instead of changing selectedTab.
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
                    // hasFiles is checked before allowImages, so when both apply, the
                    // already-selected-files message is the one shown.
                    0 -> when {
                        hasFiles -> DisabledTabView("已选择文件，无法同时发送图片或视频")
                        !allowImages -> DisabledTabView("当前群组不允许发送图片和视频")
                        else -> SystemMediaPickerView(remainingSlots, launchMediaPicker)
                    }
                    // The card is sent with the friend's id before the sheet starts animating
                    // closed.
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
                onTabSelected = { tab ->
                    when (tab) {
                        0 -> {
                            // The tab is set and the picker is launched on every tap, even when
                            // tab 0 is already selected.
                            selectedTab.intValue = 0
                            launchMediaPicker()
                        }
                        // closeSheet only launches the hide animation, so the file picker is
                        // requested while the sheet is still sliding out.
                        1 -> { closeSheet(); onFilePickerRequested() }
                        2 -> selectedTab.intValue = 2
                    }
                },
            )
        }
    }
}

/**
 * Anchor values are top offsets in pixels, so the visible sheet height is the container height
 * minus the current offset.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BoxWithConstraintsScope.AttachmentSheetContent(
    density: Density,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    hasMedia: Boolean,
    hasFiles: Boolean,
    allowImages: Boolean,
    allowFiles: Boolean,
    launchMediaPicker: () -> Unit,
    onFilePickerRequested: () -> Unit,
    selectedTab: MutableIntState,
    remainingSlots: Int,
    friendViewModel: FriendViewModel,
    onSendCard: (Int) -> Unit
) {
    // Calculate container height
    val containerHeightPx = with(density) { maxHeight.toPx() }
    
    // Partial anchor: the sheet covers the lower half of the container
    val halfExpandedHeight = containerHeightPx * 0.5f
    
    // Expanded anchor: the sheet leaves 8% of the container visible above it
    val expandedHeight = containerHeightPx * 0.08f
    
    // Created once with the first measured height; later height changes reach it only through the
    // LaunchedEffect below.
    val anchoredDraggableState = remember {
        AnchoredDraggableState(
            initialValue = SheetAnchor.Hidden,
            anchors = DraggableAnchors {
                // For a 2000px container: Hidden sits at 2000 (0 visible), Partial at 1000 (1000
                // visible) and Expanded at 160 (1840 visible). A drag settles on the next anchor
                // once it passes half the distance to it, or when the fling is faster than 125dp
                // per second.
                SheetAnchor.Hidden at containerHeightPx
                SheetAnchor.Partial at halfExpandedHeight
                SheetAnchor.Expanded at expandedHeight
            },
            positionalThreshold = { distance: Float -> distance * 0.5f },
            velocityThreshold = { with(density) { 125.dp.toPx() } },
            snapAnimationSpec = tween<Float>(300),
            decayAnimationSpec = exponentialDecay()
        )
    }
    
    // Re-places the three anchors whenever the container height changes, so the positions always
    // follow the current maxHeight.
    LaunchedEffect(containerHeightPx, halfExpandedHeight, expandedHeight) {
        anchoredDraggableState.updateAnchors(
            DraggableAnchors {
                SheetAnchor.Hidden at containerHeightPx
                SheetAnchor.Partial at halfExpandedHeight
                SheetAnchor.Expanded at expandedHeight
            }
        )
    }
    
    // Gates the dismissal effect below so it only starts watching after the sheet has reached
    // Hidden once.
    var isAnimatingOut by remember { mutableStateOf(false) }
    // The sheet first rises to the half-expanded anchor (a close tapped meanwhile interrupts the rise);
    // then this latches true the first time the state is Hidden (the sheet closing) and is never reset.
    LaunchedEffect(Unit) {
        // animateTo throws when another animation, such as closeSheet, interrupts it; runCatching
        // keeps that from ending this effect, so collection still begins.
        runCatching { anchoredDraggableState.animateTo(SheetAnchor.Partial) }
        snapshotFlow { SheetAnchors.isHidden(anchoredDraggableState.currentValue) }
            .collect { hidden ->
                if (hidden) {
                    isAnimatingOut = true
                }
            }
    }
    // Reaching the Hidden value is not enough on its own. onDismiss waits until the offset is at
    // or past the full container height, so the caller removes the sheet only once it is
    // completely off screen.
    LaunchedEffect(isAnimatingOut) {
        if (isAnimatingOut) {
            snapshotFlow {
                anchoredDraggableState.currentValue == SheetAnchor.Hidden &&
                    anchoredDraggableState.offset >= containerHeightPx
            }
                .collect { offScreen ->
                    if (offScreen) {
                        onDismiss()
                    }
                }
        }
    }
    
    // Runs on the caller's scope rather than an effect scope, so it can be started from click and
    // back callbacks.
    val closeSheet: () -> Unit = {
        scope.launch {
            anchoredDraggableState.animateTo(SheetAnchor.Hidden)
        }
    }
    
    // Always enabled while the sheet is composed, so back animates it away instead of leaving the
    // screen directly.
    BackHandler(enabled = true) { closeSheet() }
    
    // Reading the offset during composition makes the sheet height and scrim recompose on every
    // drag or animation frame.
    val currentOffset = anchoredDraggableState.requireOffset()
    // With a 2000px container and an offset of 1500, 500px is visible; the floor keeps an offset
    // past the container height from giving a negative height.
    val sheetVisibleHeight = (containerHeightPx - currentOffset).coerceAtLeast(0f)
    val sheetHeightDp = with(density) { sheetVisibleHeight.toDp() }

    // Scrim darkens as the sheet rises toward the half-expanded anchor
    val sheetRange = (containerHeightPx - halfExpandedHeight)
    // sheetRange is half the container height; when the container is not taller than zero, the
    // fraction is fixed at 1 instead of dividing by zero.
    val rawSheetFraction = if (sheetRange <= 0f) 1f else {
        (sheetVisibleHeight / sheetRange).coerceIn(0f, 1f)
    }
    // Alpha rises from 0 to 0.5 as the sheet rises to Partial, then holds. With a 1000px range and
    // 500px visible, the fraction is 0.5 and the alpha is 0.25.
    val scrimAlpha = rawSheetFraction * 0.5f

    // Scrim (tap outside to close)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimAlpha))
            .pointerInput(Unit) { detectTapGestures(onTap = { closeSheet() }) }
    )

    // Only the top corners are rounded, since the bottom edge stays against the container's
    // bottom.
    val sheetShape = RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp)
    
    // Aligned to the bottom and sized to the visible height, so the sheet grows upward as the
    // offset shrinks.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.BottomCenter)
            .height(sheetHeightDp)
            .pointerInput(Unit) {
                // Prevent taps from falling through to the scrim
                detectTapGestures(onTap = { })
            },
        shape = sheetShape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp
    ) {
        // The named arguments match the private class's constructor rather than this function, and
        // the trailing () calls its invoke to emit the content.
        AttachmentSheetContent(
            draggableState = anchoredDraggableState,
            hasMedia = hasMedia,
            hasFiles = hasFiles,
            allowImages = allowImages,
            allowFiles = allowFiles,
            launchMediaPicker = launchMediaPicker,
            closeSheet = closeSheet,
            onFilePickerRequested = onFilePickerRequested,
            selectedTab = selectedTab,
            remainingSlots = remainingSlots,
            friendViewModel = friendViewModel,
            onSendCard = onSendCard
        )()
    }
}
