/*
 * Shows a list of media items full-screen in a dialog pager. Image pages show a zoomable image,
 * loaded from a cached local file or else a remote URL. Video pages download into the cache with
 * progress and then play through one ExoPlayer shared by every page. The player is created once
 * per viewer, paused when the page changes or the lifecycle pauses or stops, and released when the
 * viewer leaves composition. Video pages use isCurrentPage so that only the visible page
 * downloads, loads the player, listens for the first frame and mounts a PlayerView. Saving asks
 * for a permission, then copies the current item into the system gallery on the IO dispatcher and
 * shows a coloured result bubble for two seconds.
 */
package com.example.ppim.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.ImageUtils
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * 统一的图片/视频全屏查看器。
 *
 * - 多页水平分页：左右滑动切换前后图片/视频；
 * - 图片：使用 telephoto [ZoomableAsyncImage]，支持双指缩放/双击放大/拖拽平移；
 * - 视频：共享 ExoPlayer + PlayerView，显示封面占位直到首帧就绪；
 * - 顶部中间显示当前索引/页数；左上角关闭，右上角保存。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PPMediaPager(
        items: List<PPMediaItem>,
        initialPage: Int = 0,
        configManager: ConfigManager,
        onDismiss: () -> Unit
) {
    // 空列表直接回调关闭，保护下标越界。
    if (items.isEmpty()) {
        // Returning right after the callback means no pager, player or dialog is built for an
        // empty list. Without it, items.size - 1 below would be -1, and coerceIn(0, -1) throws
        // because the range is empty.
        onDismiss()
        return
    }

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val permissionRequester = rememberPermissionRequester()
    // The requested page is clamped into range, so with 3 items a request for 5 becomes 2 and -1
    // becomes 0. pageCount reads items.size through a lambda.
    val pagerState =
            rememberPagerState(
                    initialPage = initialPage.coerceIn(0, items.size - 1),
                    pageCount = { items.size }
            )

    // 共享的 Player 实例：随整个查看器生命周期创建/释放，
    // 避免每次 page 渲染都重新创建。
    val player =
            remember {
                // remember has no keys, so this one player stays the same across recompositions
                // for the whole viewer. Setting playWhenReady here means playback starts as soon
                // as MediaVideoPage calls prepare.
                ExoPlayer.Builder(context).build().apply {
                    playWhenReady = true
                    // 不循环
                    repeatMode = Player.REPEAT_MODE_OFF
                }
            }

    // Keyed on Unit, so release runs once, when PPMediaPager leaves composition. The player must
    // not be used after that.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // 生命周期感知：App 进入后台(ON_PAUSE / ON_STOP)时暂停播放，回到前台不自动恢复。
    DisposableEffect(lifecycleOwner, player) {
        // Keyed on both owner and player, so a changed owner gets a fresh observer and the old one
        // is removed in onDispose. This stops pause calls from reaching the player once the dialog
        // is gone.
        val observer =
                LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                        player.pause()
                    }
                }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // derivedStateOf reads pagerState.currentPage at read time. The save coroutine reads
    // currentItem.value when it starts, so it saves the page showing then, even though onSave is
    // remembered without pagerState as a key.
    val currentItem = remember { derivedStateOf { items[pagerState.currentPage] } }

    // 切换页时：暂停当前视频，避免离屏视频继续播放
    LaunchedEffect(pagerState.currentPage) { player.pause() }

    // Guards against overlapping saves: onSave ignores taps while this is true, and TopBar
    // disables and dims the save button.
    var isSaving by remember { mutableStateOf(false) }
    // 保存结果瞬时气泡：成功/失败都用一层 Material 3 surface 显示，
    // 成功绿/失败红的实体底色 + 白色图标/文字，区分清晰。
    var saveResultMessage by remember { mutableStateOf<String?>(null) }
    // Kept apart from the message so the save result alone picks the bubble colour while the text
    // stays a plain string.
    var saveResultSuccess by remember { mutableStateOf(true) }
    // Keyed on the message, so a new non-null text restarts the effect and gets a full 2000 ms.
    // Clearing it to null re-runs the effect, which then does nothing. If a second save ends with
    // the same text while the first is still shown, the key does not change, so the first timer
    // keeps running and clears it.
    LaunchedEffect(saveResultMessage) {
        if (saveResultMessage != null) {
            delay(2000)
            saveResultMessage = null
        }
    }

    // 全屏 Dialog：不使用平台默认宽度，内容延伸到系统栏区域。
    Dialog(
            onDismissRequest = onDismiss,
            properties =
                    DialogProperties(
                            dismissOnBackPress = true,
                            dismissOnClickOutside = false,
                            usePlatformDefaultWidth = false,
                            decorFitsSystemWindows = false
                    )
    ) {
        // background comes before systemBarsPadding, so the black fill covers the area behind the
        // system bars while the pager and top bar are inset from them. This matters because
        // decorFitsSystemWindows is false.
        Box(
                modifier = Modifier.fillMaxSize().background(Color.Black).systemBarsPadding(),
                contentAlignment = Alignment.TopStart
        ) {
            // 多页分页器：每个 page 决定显示图片还是视频
            HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    pageContent = { pageIndex ->
                        val pageItem = items[pageIndex]
                        when (pageItem.type) {
                            // Any type other than IMAGE is treated as a video, both here and when
                            // saving.
                            PPMediaType.IMAGE ->
                                    MediaImagePage(
                                            item = pageItem,
                                            configManager = configManager,
                                            onDismiss = onDismiss
                                    )
                            else ->
                                    MediaVideoPage(
                                            item = pageItem,
                                            configManager = configManager,
                                            isCurrentPage = pageIndex == pagerState.currentPage,
                                            player = player
                                    )
                        }
                    }
            )
            // 顶部条放在 Pager 之上，始终能收到点击。
            TopBar(
                    pageIndex = pagerState.currentPage,
                    pageCount = items.size,
                    isSaving = isSaving,
                    onClose = onDismiss,
                    onSave =
                            remember(permissionRequester, scope, context, configManager) {
                                {
                                    // The remember keys leave out isSaving, but the lambda reads
                                    // the delegated state every time it runs, so this check sees
                                    // the current value.
                                    if (!isSaving) {
                                        // The save runs only inside the callback given to request,
                                        // so isSaving changes only when the requester invokes that
                                        // callback.
                                        permissionRequester.request(
                                                PermissionScene.SAVE_TO_ALBUM
                                        ) {
                                            // Set before launching, so a second tap during the
                                            // suspended save is rejected by the check above.
                                            isSaving = true
                                            // The coroutine belongs to the composition's scope and
                                            // is cancelled if the viewer leaves composition. In
                                            // that case neither the result nor isSaving is written
                                            // back.
                                            scope.launch {
                                                // Read when the coroutine starts, not when the
                                                // lambda was created, so a swipe made before the
                                                // permission result is still respected.
                                                val item = currentItem.value
                                                val ok =
                                                        when (item.type) {
                                                            PPMediaType.IMAGE ->
                                                                    saveImageToGallery(
                                                                            context,
                                                                            item.storageKey,
                                                                            configManager
                                                                    )
                                                            else ->
                                                                    saveVideoToGallery(
                                                                            context,
                                                                            item.storageKey,
                                                                            configManager
                                                                    )
                                                        }
                                                // Both save functions turn thrown exceptions into
                                                // false, so the failure path also reaches this point
                                                // and the flag below is reset.
                                                saveResultSuccess = ok
                                                // The message is shown briefly and then cleared;
                                                // ok picks both its text and its colour.
                                                saveResultMessage =
                                                        if (ok) "已保存到系统相册" else "保存失败"
                                                // Cleared last, so the save button is enabled again
                                                // only after the result bubble is set.
                                                isSaving = false
                                            }
                                        }
                                    }
                                }
                            }
            )
            // 保存结果提示：成功/失败都走这一层。
            // - 成功是绿底 + 白色 check_circle；
            // - 失败是红底 + 白色 error_outline。
            saveResultMessage?.let { message ->
                ResultToast(
                        message = message,
                        success = saveResultSuccess,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 60.dp)
                )
            }
        }
    }
}

/** 顶部条：左上关闭，索引中间，右上保存。按钮带半透明圆形背景以保证可读。 */
@Composable
private fun androidx.compose.foundation.layout.BoxScope.TopBar(
        pageIndex: Int,
        pageCount: Int,
        isSaving: Boolean,
        onClose: () -> Unit,
        onSave: () -> Unit
) {
    // TopBar is an extension on BoxScope so it can use align on the dialog's Box. It is placed
    // after the pager in that Box, so it draws on top and receives touches first.
    Row(
            modifier =
                    Modifier.align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // 关闭按钮：显式圆形背景，整个 44dp 圆形都可点击
        androidx.compose.material3.IconButton(
                onClick = onClose,
                modifier =
                        Modifier.size(44.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(Color.Black.copy(alpha = 0.4f))
        ) {
            // The 22dp icon sits centred in the 44dp clipped circle, so the whole circle is the
            // touch target.
            androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
            )
        }
        // 中间区域：单页不显示"1/1"这类多余文本
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // 多页时显示索引/总数（1/3 这种），单页就不显示
            if (pageCount > 1) {
                // pageIndex is zero-based, so the second of three pages reads "2/3".
                Text(
                        text = "${pageIndex + 1}/$pageCount",
                        color = Color.White,
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                )
            }
        }
        // 保存按钮：显式圆形背景
        androidx.compose.material3.IconButton(
                onClick = onSave,
                enabled = !isSaving,
                modifier =
                        Modifier.size(44.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(Color.Black.copy(alpha = 0.4f))
        ) {
            // The tint drops to 40% alpha while saving, in step with enabled = !isSaving, so the
            // disabled state is visible.
            androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Outlined.SaveAlt,
                    contentDescription = "保存",
                    modifier = Modifier.size(22.dp),
                    tint = if (isSaving) Color.White.copy(alpha = 0.4f) else Color.White
            )
        }
    }
}

/** 保存结果瞬时气泡：成功绿底、失败红底，白色图标与文字。 */
@Composable
private fun ResultToast(message: String, success: Boolean, modifier: Modifier = Modifier) {
    // Both colours are fully opaque ARGB values, so the white text stays readable over any image
    // or video frame behind the bubble.
    androidx.compose.material3.Surface(
            modifier = modifier,
            shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
            // 状态信息气泡：成功/失败的实体底色
            color = if (success) Color(0xFF4CAF50) else Color(0xFFF44336)
    ) {
        Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // contentDescription is null because the Text next to the icon already carries the
            // message.
            androidx.compose.material3.Icon(
                    imageVector =
                            if (success) androidx.compose.material.icons.Icons.Outlined.CheckCircle
                            else androidx.compose.material.icons.Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
            )
            Text(
                    text = message,
                    color = Color.White,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
            )
        }
    }
}

/**
 * 图片页：支持双击放大 / 拖拽 / 捏合缩放。
 */
@Composable
internal fun MediaImagePage(item: PPMediaItem, configManager: ConfigManager, onDismiss: () -> Unit) {
    // imageState reports isPlaceholderDisplayed and isImageDisplayed, which decide the loading
    // indicator drawn below.
    val context = LocalContext.current
    val zoomableState = me.saket.telephoto.zoomable.rememberZoomableState()
    val imageState = me.saket.telephoto.zoomable.rememberZoomableImageState(zoomableState)
    // Keyed on storageKey, so a different item starts without the failed flag.
    val imageLoadFailed = remember(item.storageKey) { mutableStateOf(false) }

    // 优先使用缓存 file://，没有再回退到 HTTP
    val model =
            remember(item.storageKey) {
                FileCacheManager
                        .getFile(item.storageKey, FileCacheManager.Category.IMAGE)
                        ?.let { Uri.fromFile(it) }
                        ?: ImageUtils.buildFileUrl(configManager.fileDomain, item.storageKey)
            }

    // 后台异步落盘到缓存
    LaunchedEffect(item.storageKey) {
        // Downloads only when the cache has no copy and the URL is not null or blank. On a miss,
        // the image is displayed from the remote model while this download runs.
        if (!FileCacheManager.has(item.storageKey, FileCacheManager.Category.IMAGE)) {
            val url = ImageUtils.buildFileUrl(configManager.fileDomain, item.storageKey)
            if (!url.isNullOrBlank()) {
                FileCacheManager.downloadAndCache(
                        item.storageKey,
                        url,
                        FileCacheManager.Category.IMAGE
                )
            }
        }
    }

    // Rebuilt whenever the key or model changes, so each request carries a fresh listener that
    // writes into the current imageLoadFailed state.
    val request =
            remember(item.storageKey, model) {
                ImageRequest.Builder(context)
                        .data(model)
                        .crossfade(300)
                        .listener(
                                object : ImageRequest.Listener {
                                    override fun onError(
                                            request: ImageRequest,
                                            result: ErrorResult
                                    ) {
                                        // A failed load sets the flag, which swaps the normal
                                        // loading indicator for the indeterminate one.
                                        imageLoadFailed.value = true
                                    }
                                    override fun onSuccess(
                                            request: ImageRequest,
                                            result: SuccessResult
                                    ) {
                                        // A later success clears the flag, so the indicator
                                        // follows the most recent load result.
                                        imageLoadFailed.value = false
                                    }
                                }
                        )
                        .build()
            }

    // Content aligns to TopStart; each indicator below centres itself explicitly.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Receives the whole ImageRequest rather than the raw model, so the listener and the 300
        // ms crossfade apply.
        me.saket.telephoto.zoomable.coil.ZoomableAsyncImage(
                model = request,
                contentDescription = "图片预览",
                modifier = Modifier.fillMaxSize(),
                state = imageState,
                // 单击(单指轻触未发生拖动)触发 onDismiss 关闭查看器
                onClick = { onDismiss() }
        )
        // 失败兜底：不使用图标占位，统一保持 loading 动效。
        if (imageLoadFailed.value) {
            // A failure takes precedence over the placeholder check and keeps an indeterminate
            // spinner on screen.
            Box(modifier = Modifier.align(Alignment.Center)) {
                PPCircularProgress(progress = null, indeterminate = true)
            }
        } else if (imageState.isPlaceholderDisplayed || !imageState.isImageDisplayed) {
            // Otherwise a spinner shows while the placeholder is up or the image is not yet
            // displayed. Once the image appears, neither indicator is drawn.
            Box(modifier = Modifier.align(Alignment.Center)) {
                PPCircularProgress(progress = null)
            }
        }
    }
}

/**
 * Video page: looks up the video in the cache or downloads it with progress, loads it into the
 * shared player when this page is current, and keeps a thumbnail plus an indicator on screen until
 * the player reports its first rendered frame.
 */
@Composable
internal fun MediaVideoPage(
        item: PPMediaItem,
        configManager: ConfigManager,
        isCurrentPage: Boolean,
        player: ExoPlayer
) {
    val context = LocalContext.current
    // Null when thumbnailKey is null or blank; used as the remote fallback for the thumbnail
    // placeholder.
    val thumbUrl =
            remember(item.thumbnailKey) {
                item.thumbnailKey
                        ?.takeIf { it.isNotBlank() }
                        ?.let { ImageUtils.buildFileUrl(configManager.fileDomain, it) }
            }
    // All four holders are keyed on storageKey and survive changes to isCurrentPage. A page swiped
    // away and back keeps its localUri and progress for that key.
    val localUri = remember(item.storageKey) { mutableStateOf<android.net.Uri?>(null) }
    val downloadProgress = remember(item.storageKey) { mutableFloatStateOf(0f) }
    val downloadFailed = remember(item.storageKey) { mutableStateOf(false) }
    val firstFrameRendered = remember(item.storageKey) { mutableStateOf(false) }

    // 仅当前页触发下载；缓存命中则直接使用本地文件。
    LaunchedEffect(isCurrentPage, item.storageKey) {
        // Leaving the page restarts this effect with false, which cancels the previous run and its
        // flow collection. Returning starts the lookup again.
        if (!isCurrentPage) return@LaunchedEffect
        // Reset first, so coming back to a page whose download failed tries again.
        downloadFailed.value = false
        // On a cache hit the network branch is skipped and the code jumps to the assignments at
        // the end.
        val cached =
                FileCacheManager.getFile(item.storageKey, FileCacheManager.Category.VIDEO)
                        ?: run {
                            val url =
                                    ImageUtils.buildFileUrl(
                                            configManager.fileDomain,
                                            item.storageKey
                                    )
                            // A missing URL is treated as a download failure straight away.
                            if (url.isNullOrBlank()) {
                                downloadFailed.value = true
                                return@LaunchedEffect
                            }
                            // collectLatest handles each DownloadState. Downloading moves the
                            // progress ring, Done stores the file Uri, which triggers the playback
                            // effect, and Failed shows the failure indicator.
                            FileCacheManager.downloadAndCacheFlow(
                                            item.storageKey,
                                            url,
                                            FileCacheManager.Category.VIDEO
                                    )
                                    .collectLatest { result ->
                                        when (result) {
                                            is FileCacheManager.DownloadState.Downloading ->
                                                    downloadProgress.floatValue = result.progress
                                            is FileCacheManager.DownloadState.Done -> {
                                                // Progress 1 switches the indicator from the
                                                // percentage ring to the plain spinner, which stays
                                                // until the first frame arrives.
                                                downloadProgress.floatValue = 1f
                                                localUri.value = Uri.fromFile(result.file)
                                            }
                                            is FileCacheManager.DownloadState.Failed ->
                                                    downloadFailed.value = true
                                        }
                                    }
                            // Skips the cache-hit assignments below, which apply only when getFile
                            // returned a file.
                            return@LaunchedEffect
                        }
        // Cache hit: the Uri is set straight away and progress jumps to 1, so no percentage ring
        // is shown.
        localUri.value = Uri.fromFile(cached)
        downloadProgress.floatValue = 1f
    }

    // 当缓存文件已就绪或切换到当前页时，把视频地址重写给共享 Player 并开始播放。
    val uri = localUri.value
    // Runs when the download finishes on the current page, and again each time this page becomes
    // current. It replaces whatever item the shared player held for another page.
    LaunchedEffect(uri, isCurrentPage) {
        if (uri != null && isCurrentPage) {
            // Reset before loading, because a first-frame event from a previous item or an earlier
            // visit must not hide this page's thumbnail.
            firstFrameRendered.value = false
            player.setMediaItem(MediaItem.fromUri(uri))
            // Seeking to 0 makes every visit to the page start from the beginning.
            player.seekTo(0)
            player.prepare()
            player.playWhenReady = true
        }
    }

    // 仅当前页监听首帧渲染，用于移除封面占位
    DisposableEffect(player, isCurrentPage) {
        // Off-screen pages register no listener, so only the current page's flag can be set by the
        // shared player's first-frame callback.
        if (!isCurrentPage) {
            return@DisposableEffect onDispose {}
        }
        // The listener changes only this page's firstFrameRendered, which removes the thumbnail
        // and the spinners.
        val playerListener =
                object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        firstFrameRendered.value = true
                    }
                }
        player.addListener(playerListener)
        // Removed when the page stops being current or the player changes, so old pages stop
        // receiving callbacks.
        onDispose { player.removeListener(playerListener) }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 封面占位：直到首帧真正渲染到 Surface 后才移除（避免初始黑屏）。
        if (!firstFrameRendered.value) {
            // The thumbnail is looked up in the VIDEO cache category by its own key, falling back
            // to thumbUrl. The empty loading and error slots draw nothing in their place.
            item.thumbnailKey?.takeIf { it.isNotBlank() }?.let { key ->
                CachedAsyncImage(
                        storageKey = key,
                        remoteUrl = thumbUrl,
                        category = FileCacheManager.Category.VIDEO,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        loading = {},
                        error = {}
                )
            }
        }

        // 视频 Player：仅当前页挂载 PlayerView，避免离屏复用同一 Surface。
        if (isCurrentPage && uri != null) {
            // Created only when this page is current and a Uri exists. It comes after the
            // thumbnail in the Box, so it draws over it.
            AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // Attaches the shared player to this view's surface; only one page's
                            // view exists at a time.
                            setPlayer(player)
                            useController = true
                            // The buffering spinner shows only while playback is requested.
                            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                            setBackgroundColor(android.graphics.Color.BLACK)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
            )
        }
        // 加载失败 / loading 状态
        if (downloadFailed.value) {
            // Order of checks: failure shows an indeterminate spinner; no frame yet with progress
            // below 1, such as 0.42, shows the percentage ring; no frame yet with progress at 1
            // shows a plain spinner; after the first frame none is shown.
            Box(modifier = Modifier.align(Alignment.Center)) {
                PPCircularProgress(progress = null, indeterminate = true)
            }
        } else if (!firstFrameRendered.value && downloadProgress.floatValue < 1f) {
            Box(modifier = Modifier.align(Alignment.Center)) {
                PPCircularProgress(
                        progress = downloadProgress.floatValue,
                        showPercentage = true
                )
            }
        } else if (!firstFrameRendered.value && downloadProgress.floatValue >= 1f) {
            Box(modifier = Modifier.align(Alignment.Center)) { PPCircularProgress(progress = null) }
        }
    }
}

// =========== 保存到相册/视频 ===========

/** 把图片写入系统相册 Pictures/PPIM，失败返回 false。 */
internal suspend fun saveImageToGallery(
        context: Context,
        storageKey: String,
        configManager: ConfigManager
): Boolean =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Uses the cached file, or downloads it when missing. A null URL or a null download
            // result returns false without throwing.
            try {
                val file =
                        FileCacheManager.getFile(storageKey, FileCacheManager.Category.IMAGE)
                                ?: run {
                                    val url =
                                            ImageUtils.buildFileUrl(
                                                    configManager.fileDomain,
                                                    storageKey
                                            )
                                                    ?: return@withContext false
                                    FileCacheManager.downloadAndCache(
                                            storageKey,
                                            url,
                                            FileCacheManager.Category.IMAGE
                                    )
                                            ?: return@withContext false
                                }
                // Decodes the whole file into a Bitmap and re-encodes it as JPEG at quality 95, so
                // the gallery copy is a JPEG whatever the source format. A file that cannot be
                // decoded returns false.
                val drawable =
                        BitmapDrawable.createFromPath(file.absolutePath) as? BitmapDrawable
                                ?: return@withContext false
                val bitmap = drawable.bitmap ?: return@withContext false
                // The name comes from the current time in milliseconds, so two saves in the same
                // millisecond get the same name.
                val filename = "PPIM_${System.currentTimeMillis()}.jpg"
                // On Android Q and later the image goes through MediaStore under the relative path
                // Pictures/PPIM. Earlier versions write the file directly into the public Pictures
                // directory.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    val cv =
                            ContentValues().apply {
                                put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                put(
                                        MediaStore.Images.Media.RELATIVE_PATH,
                                        Environment.DIRECTORY_PICTURES + "/PPIM"
                                )
                            }
                    val uri =
                            context.contentResolver.insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    cv
                            )
                                    ?: return@withContext false
                    // The stream opened on the new MediaStore entry receives the compressed bitmap
                    // directly.
                    context.contentResolver.openOutputStream(uri)?.use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
                    }
                            ?: return@withContext false
                } else {
                    val dir =
                            android.os.Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES
                            )
                    val ppDir = java.io.File(dir, "PPIM")
                    // Creates the PPIM subfolder on the first save.
                    if (!ppDir.exists()) ppDir.mkdirs()
                    val target = java.io.File(ppDir, filename)
                    FileOutputStream(target).use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
                    }
                    // Older versions insert no MediaStore row here, so the scan is what makes the
                    // new file appear in gallery apps.
                    android.media.MediaScannerConnection.scanFile(
                            context,
                            arrayOf(target.absolutePath),
                            arrayOf("image/jpeg"),
                            null
                    )
                }
                true
            } catch (e: Exception) {
                // Any exception becomes false, which the UI shows as the red failure bubble.
                false
            }
        }

/** 把视频写入系统相册 Movies/PPIM，失败返回 false。 */
internal suspend fun saveVideoToGallery(
        context: Context,
        storageKey: String,
        configManager: ConfigManager
): Boolean =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // Same cache-or-download lookup as the image path, but in the VIDEO category.
                val file =
                        FileCacheManager.getFile(storageKey, FileCacheManager.Category.VIDEO)
                                ?: run {
                                    val url =
                                            ImageUtils.buildFileUrl(
                                                    configManager.fileDomain,
                                                    storageKey
                                            )
                                                    ?: return@withContext false
                                    FileCacheManager.downloadAndCache(
                                            storageKey,
                                            url,
                                            FileCacheManager.Category.VIDEO
                                    )
                                            ?: return@withContext false
                                }
                // The extension is always .mp4 and the MIME type video/mp4; the bytes are copied
                // unchanged, with no re-encoding.
                val filename = "PPIM_${System.currentTimeMillis()}.mp4"
                // Q and later write under Movies/PPIM through MediaStore; older versions copy into
                // the public Movies directory.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    val cv =
                            ContentValues().apply {
                                put(MediaStore.Video.Media.DISPLAY_NAME, filename)
                                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                                put(
                                        MediaStore.Video.Media.RELATIVE_PATH,
                                        Environment.DIRECTORY_MOVIES + "/PPIM"
                                )
                            }
                    val uri =
                            context.contentResolver.insert(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    cv
                            )
                                    ?: return@withContext false
                    try {
                        // Streams the cached file's bytes into the MediaStore entry.
                        context.contentResolver.openOutputStream(uri)?.use { out ->
                            java.io.FileInputStream(file).use { input -> input.copyTo(out) }
                        }
                                ?: return@withContext false
                    } catch (e: Exception) {
                        // A failed copy deletes the half-written entry so no broken video stays in
                        // the gallery. Rethrowing sends control to the outer catch, which returns
                        // false.
                        context.contentResolver.delete(uri, null, null)
                        throw e
                    }
                } else {
                    val dir =
                            android.os.Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES
                            )
                    val ppDir = java.io.File(dir, "PPIM")
                    if (!ppDir.exists()) ppDir.mkdirs()
                    // overwrite = true replaces an existing file with the same name instead of
                    // throwing.
                    file.copyTo(java.io.File(ppDir, filename), overwrite = true)
                    // Builds the same target path again so the media scanner indexes the copied
                    // video.
                    android.media.MediaScannerConnection.scanFile(
                            context,
                            arrayOf(java.io.File(ppDir, filename).absolutePath),
                            arrayOf("video/mp4"),
                            null
                    )
                }
                true
            } catch (e: Exception) {
                false
            }
        }
