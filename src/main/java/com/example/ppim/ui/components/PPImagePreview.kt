/*
 * Shows a full-screen, zoomable image preview over a black background, with a row of action
 * buttons along the bottom, and saves the image to the device's picture gallery. The preview picks
 * its image source from imageUrl and storageKey, then hands a Coil request to ZoomableAsyncImage.
 * That request's listener flips isLoading, which shows or hides the spinner. The reply and forward
 * buttons call onAction, and the select button passes imageUrl to onSelect. The save button goes
 * through the permission requester, then runs saveImageToGallery in a coroutine, and a false
 * result becomes an error toast.
 */
package com.example.ppim.ui.components

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.example.ppim.ui.theme.Arctic
import com.example.ppim.util.FileCacheManager
import compose.icons.FeatherIcons
import compose.icons.feathericons.CheckCircle
import compose.icons.feathericons.CornerUpLeft
import compose.icons.feathericons.Download
import compose.icons.feathericons.Share
import compose.icons.feathericons.Type
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.saket.telephoto.zoomable.coil.ZoomableAsyncImage
import me.saket.telephoto.zoomable.rememberZoomableImageState
import me.saket.telephoto.zoomable.rememberZoomableState

/**
 * 全屏图片预览/查看器 — 无顶栏
 * - 底部：回应 / 转发 / 保存到设备 / 翻译 / 选择
 */
@Composable
fun PPImagePreview(
    imageUrl: String,
    storageKey: String? = null,
    visible: Boolean,
    onDismiss: () -> Unit,
    onAction: () -> Unit = {},
    onSelect: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The save button calls request on this with PermissionScene.SAVE_TO_ALBUM, and the actual
    // save runs inside the callback it is given.
    val permissionRequester = rememberPermissionRequester()

    // Starts true so the spinner appears before Coil's onStart has fired; it goes back to false on
    // either success or error, so a failed load leaves a black screen with no spinner.
    var isLoading by remember { mutableStateOf(true) }
    var zoomed by remember { mutableStateOf(false) }
    var actionLabel by remember { mutableStateOf<String?>(null) }
    var showActionButton by remember { mutableStateOf(true) }

    // Created outside AnimatedVisibility, so the zoom state lives as long as PPImagePreview stays
    // in composition, not only while visible is true.
    val imageState = rememberZoomableImageState(rememberZoomableState())

    // 进入/退出动画
    val enterTransition = fadeIn(animationSpec = tween(200))
    // Both fades last 200 ms, so opening and closing take the same time.
    val exitTransition = fadeOut(animationSpec = tween(200))

    // The content is composed only while visible is true or the exit fade is still running.
    AnimatedVisibility(
        visible = visible,
        enter = enterTransition,
        exit = exitTransition,
    ) {
        // Because this sits inside AnimatedVisibility, the back press is intercepted only while
        // the preview content is composed, including during the exit fade.
        BackHandler(onBack = onDismiss)

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // 图片内容区 — 沉浸式全屏
            Box(modifier = Modifier.fillMaxSize()) {
                val previewModel: Any = if (imageUrl.startsWith("file:///") || storageKey != null) {
                    // 优先从本地文件加载（file:/// URL 或 storageKey）
                    val file = if (storageKey != null) {
                        // A non-null storageKey takes priority over imageUrl. If this returns
                        // null, imageUrl is loaded instead.
                        FileCacheManager.getFile(storageKey, FileCacheManager.Category.IMAGE)
                    } else {
                        File(imageUrl.removePrefix("file://"))
                    }

                    // 本地文件不存在，尝试从网络加载
                    file ?: imageUrl
                } else {
                    // 远程 URL — Coil 自动缓存
                    imageUrl
                }
                // Keyed on previewModel, so the request and its listener are rebuilt only when the
                // chosen source changes. File equality compares paths, so the same local path
                // keeps the existing request.
                val previewRequest = remember(previewModel) {
                    ImageRequest.Builder(context)
                        .data(previewModel)
                        .listener(
                            onStart = { isLoading = true },
                            onError = { _, _ -> isLoading = false },
                            onSuccess = { _, _ -> isLoading = false },
                        )
                        .build()
                }

                // 缩放手势
                ZoomableAsyncImage(
                    state = imageState,
                    model = previewRequest,
                    contentDescription = "Preview",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                    onClick = {
                        zoomed = !zoomed
                    },
                )

                // 加载指示器
                if (isLoading) {
                    // Centered over the image and drawn after it, so it stays on top until the
                    // listener clears isLoading.
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                    )
                }
            }

            // 底部按钮组
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // 回应 (Feather: CornerUpLeft)
                GlassButton(
                    onClick = { onAction() },
                    label = "回應",
                    size = GlassButtonSize.Medium,
                    modifier = Modifier.weight(1f),
                    icon = {
                        Icon(FeatherIcons.CornerUpLeft, null, tint = Arctic, modifier = Modifier.size(GlassButtonIconSize))
                    },
                )
                // 转发 (Feather: Share)
                GlassButton(
                    onClick = { onAction() },
                    label = "轉發",
                    size = GlassButtonSize.Medium,
                    modifier = Modifier.weight(1f),
                    icon = {
                        Icon(FeatherIcons.Share, null, tint = Arctic, modifier = Modifier.size(GlassButtonIconSize))
                    },
                )
                // 保存 (Feather: Download)
                GlassButton(
                    onClick = {
                        permissionRequester.request(PermissionScene.SAVE_TO_ALBUM) {
                            // rememberCoroutineScope is cancelled when PPImagePreview leaves
                            // composition, and that cancels any save still in progress.
                            coroutineScope.launch {
                                // Only failure is reported to the user; a successful save shows no
                                // message.
                                if (!saveImageToGallery(context, imageUrl, storageKey)) {
                                    PPToastManager.showError("保存失败")
                                }
                            }
                        }
                    },
                    label = "保存",
                    size = GlassButtonSize.Medium,
                    modifier = Modifier.weight(1f),
                    icon = {
                        Icon(FeatherIcons.Download, null, tint = Arctic, modifier = Modifier.size(GlassButtonIconSize))
                    },
                )
                // 翻譯 (Feather: Type)
                GlassButton(
                    onClick = { },
                    label = "翻譯",
                    size = GlassButtonSize.Medium,
                    modifier = Modifier.weight(1f),
                    icon = {
                        Icon(FeatherIcons.Type, null, tint = Arctic, modifier = Modifier.size(GlassButtonIconSize))
                    },
                )
                // 選擇 (Feather: CheckCircle)
                if (showActionButton) {
                    GlassButton(
                        onClick = { actionLabel = "select"; onSelect(imageUrl) },
                        label = "選擇",
                        size = GlassButtonSize.Medium,
                        modifier = Modifier.weight(1f),
                        icon = {
                            Icon(FeatherIcons.CheckCircle, null, tint = Arctic, modifier = Modifier.size(GlassButtonIconSize))
                        },
                    )
                }
            }
        }
    }
}

/**
 * 保存图片到相册
 * 优先从 FileCacheManager 缓存加载（文件），fallback 网络下载。
 * 同时将下载的图片缓存到 FileCacheManager 以便后续使用。
 */
private suspend fun saveImageToGallery(
    context: android.content.Context,
    imageUrl: String,
    storageKey: String? = null,
): Boolean {
    // All decoding, network work and file writes run on the IO dispatcher. Any exception thrown
    // inside the try turns into a false result rather than propagating to the button handler.
    return withContext(Dispatchers.IO) {
        try {
            // The block yields a Bitmap or null: first from the cached file for storageKey, and
            // otherwise from a fresh Coil load of imageUrl.
            val bitmap = run {
                // 1. 优先从 FileCacheManager 加载
                val cachedFile = if (!storageKey.isNullOrBlank()) {
                    // A blank or null storageKey skips the cache entirely. If getFile returns
                    // null, or the file does not decode as a BitmapDrawable, the network path is
                    // used.
                    val file = FileCacheManager.getFile(storageKey, FileCacheManager.Category.IMAGE)
                    if (file != null) {
                        (BitmapDrawable.createFromPath(file.absolutePath) as? BitmapDrawable)?.bitmap
                    } else null
                } else null
                // Leaves only the run block, not withContext, so a cache hit goes straight on to
                // writing the gallery file.
                if (cachedFile != null) return@run cachedFile

                // 2. Fallback: Coil 网络下载
                val imageLoader = ImageLoader(context)
                // A new ImageLoader is built for every save call, separate from whatever loader
                // displays the preview.
                val request = ImageRequest.Builder(context)
                    .data(imageUrl)
                    .build()
                // Suspends until the load finishes. Any non-SuccessResult, or a drawable that is
                // not a BitmapDrawable, ends with bmp being null and the function returning false.
                val result = imageLoader.execute(request)
                val bmp = (result as? SuccessResult)?.drawable?.let {
                    (it as? BitmapDrawable)?.bitmap
                }
                // 如果有 storageKey，同时缓存到 FileCacheManager
                if (bmp != null && !storageKey.isNullOrBlank()) {
                    // Called only after a bitmap was obtained and the key is non-blank; its result
                    // is ignored. If it throws, the catch below makes the whole save return false
                    // even though a bitmap was loaded.
                    FileCacheManager.downloadAndCache(
                        storageKey, imageUrl, FileCacheManager.Category.IMAGE
                    )
                }
                bmp
            }
            // Returning here means no MediaStore row or file is created when no bitmap could be
            // obtained.
            if (bitmap == null) return@withContext false

            // Produces a name like PPIM_<epoch millis>.jpg, so two saves in the same millisecond
            // get the same display name.
            val fileName = "PPIM_${System.currentTimeMillis()}.jpg"

            // API 29+ 使用 MediaStore（无需存储权限）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and above, the row describes a JPEG in Pictures/PPIM, and MediaStore
                // resolves the on-disk location.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PPIM")
                }
                // A null URI from insert means the row was not created, and the save reports
                // failure.
                val uri = context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                ) ?: return@withContext false

                // Writes the bitmap at JPEG quality 95. Only a null output stream yields false
                // here; the Boolean returned by compress is not checked.
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                } ?: return@withContext false
            } else {
                // API 28 及以下: 传统文件 IO + MediaScannerConnection
                val picturesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                )
                // Pre-Q devices write straight into the public Pictures/PPIM directory, creating
                // it if needed.
                val ppimDir = java.io.File(picturesDir, "PPIM")
                if (!ppimDir.exists()) ppimDir.mkdirs()
                val file = java.io.File(ppimDir, fileName)
                // If the directory could not be created, this throws and the catch returns false.
                java.io.FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
                // 通知媒体库扫描
                android.media.MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.absolutePath),
                    arrayOf("image/jpeg"),
                    null
                )
            }

            // Reached only after one of the two write paths completed without an exception.
            true
        } catch (e: Exception) {
            // Covers decoding, network, MediaStore and file I/O errors alike; the exception is
            // dropped without logging.
            false
        }
    }
}
