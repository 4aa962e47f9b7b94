/*
 * Two composables that turn a storage key and an optional remote URL into a local file model
 * before handing it to Coil. Each one runs a LaunchedEffect keyed on the key and the URL. The
 * effect first looks in FileCacheManager using a variant derived from the URL, downloads and
 * caches the file on a miss, and then clears isChecking. The body shows loading, the image or
 * error, depending on isChecking and localModel. The first composable also logs cache and Coil
 * events for the IMAGE category, passing the key, variant and URL through the manager's log
 * helpers.
 */
package com.example.ppim.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent

/**
 * AsyncImage replacement that checks the local cache first.
 *
 * Resolves [storageKey] -> local file. If miss, downloads [remoteUrl] and caches it.
 * Shows [loading] content (default: spinner) while resolving.
 */
@Composable
fun CachedAsyncImage(
    storageKey: String?,
    remoteUrl: String?,
    category: com.example.ppim.util.FileCacheManager.Category,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null,
    loading: @Composable () -> Unit = {
        Box(modifier, contentAlignment = Alignment.Center) {
            // The default spinner reuses the caller's modifier, so it fills the space the image
            // will take.
            CircularProgressIndicator()
        }
    },
    error: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.BrokenImage, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
) {
    // Use object key, not URL/file path, for cache identity.
    var localModel by remember(storageKey) { mutableStateOf<Any?>(null) }
    // This starts true, so the first frame shows loading until the effect decides. It resets only
    // when storageKey changes. If only remoteUrl changes, the previous image stays visible while
    // the effect runs again.
    var isChecking by remember(storageKey) { mutableStateOf(true) }
    // Keyed on both inputs, so each key/URL pair logs a given Coil state once. A sequence such as
    // loading, success, loading still logs the second loading, because only the immediately
    // repeated state is skipped.
    var lastCoilState by remember(storageKey, remoteUrl) { mutableStateOf<String?>(null) }
    // The variant is recomputed only when remoteUrl changes. The same value goes to getFile and
    // downloadAndCache, so the lookup and the write use one cache entry.
    val cacheVariant = remember(remoteUrl) {
        com.example.ppim.util.FileCacheManager.variantOf(remoteUrl)
    }
    val isImageLog = category == com.example.ppim.util.FileCacheManager.Category.IMAGE
    val safeStorageKey = com.example.ppim.util.FileCacheManager.storageKeyForLog(storageKey)
    val safeVariant = com.example.ppim.util.FileCacheManager.variantForLog(cacheVariant)

    // Only logs for the IMAGE category. The error state goes to L.e and every other state goes to
    // L.d.
    fun logCoilStateOnce(state: String, details: String) {
        if (!isImageLog || lastCoilState == state) return
        lastCoilState = state
        val message = "[MEDIA-IMAGE] coil_$state storage_key=$safeStorageKey variant=$safeVariant $details"
        if (state == "error") {
            com.example.ppim.util.L.e(message)
        } else {
            com.example.ppim.util.L.d(message)
        }
    }

    LaunchedEffect(storageKey, remoteUrl) {
        if (storageKey.isNullOrBlank()) {
            if (!remoteUrl.isNullOrBlank() && (remoteUrl.startsWith("file://") || remoteUrl.startsWith("content://"))) {
                localModel = remoteUrl
            }
            isChecking = false
            return@LaunchedEffect
        }

        // 1. Check Cache
        val cached = com.example.ppim.util.FileCacheManager.getFile(
            storageKey,
            category,
            cacheVariant
        )
        // On a cache hit, the file Uri is used directly and the network is skipped.
        if (cached != null) {
            if (isImageLog) {
                com.example.ppim.util.L.d(
                    "[MEDIA-IMAGE] cache_lookup storage_key=$safeStorageKey variant=$safeVariant " +
                        "result=hit bytes=${cached.length()} url=${com.example.ppim.util.FileCacheManager.safeUrlForLog(remoteUrl)}"
                )
            }
            localModel = Uri.fromFile(cached)
            isChecking = false
            return@LaunchedEffect
        }

        // 2. Download & Cache
        if (isImageLog) {
            com.example.ppim.util.L.d(
                "[MEDIA-IMAGE] cache_lookup storage_key=$safeStorageKey variant=$safeVariant " +
                    "result=miss url=${com.example.ppim.util.FileCacheManager.safeUrlForLog(remoteUrl)}"
            )
        }
        // A cache miss with no URL leaves nothing to download, so the model stays as it was. With
        // fresh state that is null, and error() is shown.
        if (remoteUrl.isNullOrBlank()) {
            if (isImageLog) {
                com.example.ppim.util.L.e(
                    "[MEDIA-IMAGE] remote_url_missing storage_key=$safeStorageKey variant=$safeVariant"
                )
            }
            isChecking = false
            return@LaunchedEffect
        }
        val downloaded = com.example.ppim.util.FileCacheManager.downloadAndCache(
            storageKey,
            remoteUrl,
            category,
            cacheVariant
        )
        // A null download result leaves localModel null, which selects error() below.
        localModel = downloaded?.let { Uri.fromFile(it) }
        isChecking = false
    }

    // There are three render states. While checking, loading() is shown. With a resolved model,
    // Coil loads it. Otherwise error() is shown.
    if (isChecking) {
        loading()
    } else if (localModel != null) {
        // Coil only decodes the local Uri here. Its callbacks only log through logCoilStateOnce
        // and do not change the state of this composable.
        AsyncImage(
            model = localModel,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
            onLoading = {
                logCoilStateOnce("loading", "model=local_cache")
            },
            onSuccess = { state ->
                val drawable = state.result.drawable
                logCoilStateOnce(
                    "success",
                    "source=${state.result.dataSource} " +
                        "width=${drawable.intrinsicWidth} height=${drawable.intrinsicHeight}"
                )
            },
            onError = { state ->
                val throwable = state.result.throwable
                logCoilStateOnce(
                    "error",
                    "exception=${throwable::class.java.name} " +
                        "cause=${throwable.cause?.javaClass?.name ?: "<none>"}"
                )
            }
        )
    } else {
        error()
    }
}

/**
 * Cached variant built on SubcomposeAsyncImage. Same caching contract as [CachedAsyncImage].
 */
@Composable
fun CachedSubcomposeAsyncImage(
    storageKey: String?,
    remoteUrl: String?,
    category: com.example.ppim.util.FileCacheManager.Category,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null,
    loading: @Composable () -> Unit = { CircularProgressIndicator() },
    error: @Composable () -> Unit = {}
) {
    // Use object key, not URL/file path, for cache identity.
    var localModel by remember(storageKey) { mutableStateOf<Any?>(null) }
    var isChecking by remember(storageKey) { mutableStateOf(true) }

    // Same lookup order as CachedAsyncImage, but without logging. The variant is computed on every
    // run of the effect instead of being remembered.
    LaunchedEffect(storageKey, remoteUrl) {
        if (storageKey.isNullOrBlank()) {
            if (!remoteUrl.isNullOrBlank() && (remoteUrl.startsWith("file://") || remoteUrl.startsWith("content://"))) {
                localModel = remoteUrl
            }
            isChecking = false; return@LaunchedEffect
        }
        val remoteVariant = com.example.ppim.util.FileCacheManager.variantOf(remoteUrl)
        val cached = com.example.ppim.util.FileCacheManager.getFile(
            storageKey, category, remoteVariant,
        )
        if (cached != null) {
            localModel = Uri.fromFile(cached)
            isChecking = false; return@LaunchedEffect
        }
        // A blank URL skips the download and leaves localModel unchanged. From fresh state that is
        // null, so error() is rendered.
        if (!remoteUrl.isNullOrBlank()) {
            val downloaded = com.example.ppim.util.FileCacheManager.downloadAndCache(
                storageKey, remoteUrl, category, remoteVariant,
            )
            localModel = downloaded?.let { Uri.fromFile(it) }
        }
        isChecking = false
    }

    if (isChecking) {
        loading()
    } else if (localModel != null) {
        // The caller's loading and error slots also cover Coil's decode of the local file, not
        // just the cache lookup before it.
        SubcomposeAsyncImage(
            model = localModel,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
            loading = { loading() },
            success = { SubcomposeAsyncImageContent() },
            error = { error() },
        )
    } else {
        // Reached when the key path, the cache lookup and the download together produced no model.
        error()
    }
}
