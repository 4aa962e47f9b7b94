/*
 * Fetches the public config from the remote API, caches it in a StateFlow and copies its file
 * domain, APK domain, thumbnail settings and upload limit into ConfigManager. ensureLoaded is the
 * one load path: it runs under a mutex, returns the cached value unless forceRefresh is set, and
 * publishes progress through loadState. fetchPublicConfig wraps ensureLoaded as a Flow that emits
 * Loading, then Success or an error resource. clearPublicConfig resets both flows, so the next
 * ensureLoaded call goes to the network again.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.PublicApiService
import com.example.ppim.data.remote.dto.PublicConfigResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 公共配置仓库 —— 拉取公共配置，并将关键信息写入 ConfigManager
 *
 * 线程安全：{@link ensureLoaded} 使用互斥加载，并发调用会排队执行
 */
@Singleton
class PublicConfigRepository @Inject constructor(
    private val publicApiService: PublicApiService,
    private val configManager: ConfigManager
) {

    private val _publicConfig = MutableStateFlow<PublicConfigResponse?>(null)
    val publicConfig: StateFlow<PublicConfigResponse?> = _publicConfig.asStateFlow()

    private val _loadState = MutableStateFlow<PublicConfigLoadState>(PublicConfigLoadState.Idle)
    val loadState: StateFlow<PublicConfigLoadState> = _loadState.asStateFlow()

    /** 同一时刻仅允许一条加载流水线 */
    private val fetchMutex = Mutex()

    /**
     * 拉取公共配置（互斥：多协程并发时排队，非强制刷新时复用已缓存结果）
     */
    fun fetchPublicConfig(forceRefresh: Boolean = false): Flow<Resource<PublicConfigResponse>> = flow {
        // Loading is emitted before the mutex is taken, so a collector sees it even while it waits
        // for another load to finish.
        emit(Resource.Loading())
        ensureLoaded(forceRefresh).fold(
            onSuccess = { emit(Resource.Success(it)) },
            onFailure = { emit(it.toResourceError()) }
        )
    }

    /**
     * 成功返回最新或已缓存的公共配置
     */
    suspend fun ensureLoaded(forceRefresh: Boolean = false): Result<PublicConfigResponse> {
        fetchMutex.withLock {
            if (!forceRefresh) {
                // The cache check sits inside the lock, so a caller queued behind a successful
                // load returns that result instead of fetching again.
                _publicConfig.value?.let { return Result.success(it) }
            }
            _loadState.value = PublicConfigLoadState.Loading
            return try {
                val response = publicApiService.getPublicConfig()

                // Any nonzero code is a failure, and so is a zero code that comes with null data.
                if (response.code == 0 && response.data != null) {
                    val data = response.data
                    _publicConfig.value = data

                    persistPublicConfig(data)

                    _loadState.value = PublicConfigLoadState.Ready(data)

                    L.d(
                        "PUBLIC_CFG: Public config fetched, " +
                                "version_android_latest=${data.version?.android?.latest}, " +
                                "thumb_enabled=${!data.oss?.thumb_style.isNullOrBlank()}, " +
                                "max_upload_size=${data.max_upload_size ?: 0}"
                    )

                    Result.success(data)
                } else {
                    val msg = response.msg ?: "公共配置加载失败"
                    // The previous config, if there is one, stays attached to the error state and
                    // stays in publicConfig.
                    _loadState.value = PublicConfigLoadState.Error(
                        message = msg,
                        cached = _publicConfig.value
                    )
                    Result.failure(IllegalStateException(msg))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than recorded as a load error; withLock still
                // releases the mutex.
                throw e
            } catch (e: Exception) {
                L.e("PUBLIC_CFG: fetchPublicConfig error", e)
                val be = e.toResourceError<PublicConfigResponse>()
                _loadState.value = PublicConfigLoadState.Error(
                    message = be.message ?: "公共配置加载失败",
                    cached = _publicConfig.value
                )
                Result.failure(e)
            }
        }
    }

    private fun persistPublicConfig(config: PublicConfigResponse) {
        // file_base is saved only when it is non-blank, so an empty value keeps the stored domain.
        // The fields below are always overwritten, with an empty string, an empty list or 0 when
        // they are absent.
        config.file_base?.takeIf { it.isNotBlank() }?.let { configManager.saveFileDomain(it) }
        val apkBase = config.oss?.apk_base_url?.trim().orEmpty()
        configManager.saveApkFileDomain(apkBase)
        configManager.saveThumbStyle(config.oss?.thumb_style.orEmpty())
        configManager.saveThumbFormats(config.oss?.thumb_formats ?: emptyList())
        configManager.saveMaxUploadSize(config.max_upload_size ?: 0L)
    }

    /**
     * 获取当前可用公共配置
     */
    fun getCachedPublicConfig(): PublicConfigResponse? {
        return _publicConfig.value
    }

    /**
     * This does not take fetchMutex, and it leaves the values already written to ConfigManager in
     * place.
     */
    fun clearPublicConfig() {
        _publicConfig.value = null
        _loadState.value = PublicConfigLoadState.Idle
    }
}
