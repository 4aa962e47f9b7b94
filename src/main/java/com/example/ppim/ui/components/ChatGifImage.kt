/*
 * Shows a chat GIF only while it is allowed to play: it resolves a local URI or a downloaded file,
 * then decodes it through one shared Coil loader with animated decoders and every request cache
 * disabled. The window bounds of the box, the focus, viewport and foreground flags combine into
 * `playing`. A LaunchedEffect keyed on `playing` and a retry counter fills `imageSource`, and
 * `request` is built from that source. A failure sets `failedToken` equal to `retryToken`, which
 * swaps the image for a clickable placeholder. Clicking the placeholder starts a fresh attempt.
 */
package com.example.ppim.ui.components

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.L
import com.example.ppim.util.chatGifKeyRef
import java.util.concurrent.CancellationException

/**
 * Chat GIF that only resolves its file and builds the GIF image request while playback
 * is eligible. After a failure it shows a placeholder that retries on click.
 */
@Composable
fun ChatGifImage(
    storageKey: String,
    source: String,
    isInViewport: Boolean,
    isWindowFocused: Boolean,
    appForeground: Boolean,
    bubbleWindowBounds: Rect?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null
) {
    val context = LocalContext.current
    // Window bounds of this box, written by onGloballyPositioned; they stay null until the first
    // layout, so the overlap is false before then.
    val composeBounds = remember(storageKey, source) { mutableStateOf<Rect?>(null) }
    // Overlap needs a non-empty own rect that intersects the bubble rect; when there are no bubble
    // bounds, the overlap is simply false.
    val viewportOverlap = if (bubbleWindowBounds != null) {
        val bounds = composeBounds.value
        bounds != null && bounds.width > 0f && bounds.height > 0f && bounds.overlaps(bubbleWindowBounds)
    } else {
        false
    }
    val playing = chatGifPlaybackEligible(isWindowFocused, isInViewport, viewportOverlap, !appForeground)

    val retryToken = remember(storageKey, source) { mutableIntStateOf(0) }
    val failedToken = remember(storageKey, source) {
        // A key already in the registry starts at 0, which equals the initial retryToken of 0, so
        // the effect skips loading and the placeholder shows at once. -1 never equals retryToken,
        // because retryToken starts at 0 and only grows.
        mutableIntStateOf(if (ChatGifFailureRegistry.contains(storageKey)) 0 else -1)
    }
    val imageSource = remember(storageKey, source) {
        mutableStateOf<Any?>(null)
    }
    val decoding = remember(storageKey, source) { mutableStateOf(false) }

    // Keying on `playing` cancels a running load when playback stops, and the source is then
    // cleared so the decoded GIF is dropped.
    LaunchedEffect(storageKey, source, playing, retryToken.intValue) {
        if (!playing) {
            imageSource.value = null
            decoding.value = false
            return@LaunchedEffect
        }
        // This attempt has already failed; only a manual retry, which bumps retryToken, loads
        // again.
        if (failedToken.intValue == retryToken.intValue) return@LaunchedEffect
        decoding.value = true
        // Clearing first keeps the old request from staying on screen while the spinner shows.
        imageSource.value = null
        try {
            val uri: Uri? = when {
                storageKey.isBlank() && source.isLocalImageSource() -> Uri.parse(source)
                storageKey.isNotBlank() && source.isNotBlank() -> {
                    FileCacheManager.downloadChatGifAndCache(storageKey, source)
                        ?.let { Uri.fromFile(it) }
                }
                else -> null
            }
            if (uri == null) {
                // Ties the failure to the current attempt number.
                failedToken.intValue = retryToken.intValue
                ChatGifFailureRegistry.markFailed(storageKey)
            } else {
                imageSource.value = uri
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; the finally block still resets
            // `decoding`.
            throw e
        } finally {
            decoding.value = false
        }
    }

    // Rebuilt when the source or the attempt changes. With every cache disabled, each attempt
    // reads the file again instead of reusing a cached bitmap.
    val request = remember(imageSource.value, retryToken.intValue) {
        imageSource.value?.let {
            ImageRequest.Builder(context)
                .data(it)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .networkCachePolicy(CachePolicy.DISABLED)
                .build()
        }
    }

    Box(
        modifier = modifier.onGloballyPositioned { coords ->
            composeBounds.value = coords.boundsInWindow()
        },
        contentAlignment = Alignment.Center
    ) {
        // The image shows only while no failure is recorded for the current attempt.
        if (playing && request != null && failedToken.intValue != retryToken.intValue) {
            val gifLoader = rememberChatGifImageLoader(context)
            // On error the handler records the failure for this attempt and clears the source,
            // which drops the request. It also marks the key in the registry and asks
            // FileCacheManager to invalidate the cached file.
            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                imageLoader = gifLoader,
                modifier = Modifier.fillMaxSize(),
                onSuccess = {
                    ChatGifFailureRegistry.clear(storageKey)
                    L.d("[MEDIA-GIF] render_success key_ref=${chatGifKeyRef(storageKey)}")
                },
                onError = { state ->
                    failedToken.intValue = retryToken.intValue
                    imageSource.value = null
                    ChatGifFailureRegistry.markFailed(storageKey)
                    FileCacheManager.markChatGifCacheInvalid(storageKey)
                    L.e(
                        "[MEDIA-GIF] decode_failed key_ref=${chatGifKeyRef(storageKey)} " +
                            "exception=${state.result.throwable.javaClass.name}"
                    )
                },
                contentScale = contentScale
            )
        }
        when {
            // The placeholder appears only while playing; when not playing, the plain surface
            // below is shown instead.
            playing && failedToken.intValue == retryToken.intValue -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable {
                            L.d("[MEDIA-GIF] manual_retry key_ref=${chatGifKeyRef(storageKey)}")
                            ChatGifFailureRegistry.clear(storageKey)
                            // Example: a failure at attempt 0 leaves failed=0, retry=0. A click
                            // sets failed=-1 and retry=1, and the changed retry key restarts the
                            // effect.
                            failedToken.intValue = -1
                            retryToken.intValue += 1
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Outlined.BrokenImage,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                        )
                        Text(
                            text = "重试",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // The decoded image is shown without a placeholder on top.
            playing && !decoding.value && request != null -> Unit
            else -> {
                // Covers not playing, a load in progress, and no request yet. The spinner shows
                // only while playing and decoding.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    if (playing && decoding.value) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    }
                }
            }
        }
    }
}

/**
 * Double-checked locking on the holder makes one loader shared by every GIF. API 28+ decodes with
 * ImageDecoderDecoder, older versions with GifDecoder.
 */
@Composable
private fun rememberChatGifImageLoader(context: Context): ImageLoader {
    val appContext = context.applicationContext
    return remember(appContext) {
        ChatGifImageLoaderHolder.imageLoader ?: synchronized(ChatGifImageLoaderHolder) {
            ChatGifImageLoaderHolder.imageLoader ?: ImageLoader.Builder(appContext)
                .components {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        add(ImageDecoderDecoder.Factory())
                    } else {
                        add(GifDecoder.Factory())
                    }
                }
                .build()
                .also { ChatGifImageLoaderHolder.imageLoader = it }
        }
    }
}

private fun String?.isLocalImageSource(): Boolean =
    this?.startsWith("content://") == true || this?.startsWith("file://") == true
