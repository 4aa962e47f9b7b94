/*
 * Builds Retrofit service proxies and caches them by base URL in three concurrent maps: ApiService
 * on the default client, ApiService on the "ws_ticket" client, and SessionApi on the default
 * client. Every lookup normalizes the URL first, so variants with and without a trailing slash
 * share one entry. The resolve methods read BackendRouteHolder.apiBaseUrl on each call.
 */
package com.example.ppim.data.remote

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Singleton
class DynamicRetrofitFactory @Inject constructor(
    private val okHttpClient: OkHttpClient,
    @Named("ws_ticket")
    private val wsTicketOkHttpClient: OkHttpClient
) {
    private val apiServiceCache = ConcurrentHashMap<String, ApiService>()
    /**
     * Uses the same keys as apiServiceCache, so one URL can hold an entry in each map, each bound
     * to a different client.
     */
    private val wsTicketApiServiceCache = ConcurrentHashMap<String, ApiService>()

    fun getApiService(baseUrl: String): ApiService {
        val normalizedUrl = normalizeUrl(baseUrl)
        return apiServiceCache.getOrPut(normalizedUrl) {
            createRetrofit(normalizedUrl, okHttpClient).create(ApiService::class.java)
        }
    }

    fun getWsTicketApiService(baseUrl: String): ApiService {
        val normalizedUrl = normalizeUrl(baseUrl)
        return wsTicketApiServiceCache.getOrPut(normalizedUrl) {
            createRetrofit(normalizedUrl, wsTicketOkHttpClient).create(ApiService::class.java)
        }
    }

    private fun createRetrofit(baseUrl: String, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun normalizeUrl(url: String): String {
        if (url.isBlank()) {
            throw IllegalArgumentException("Backend route is not ready")
        }
        return if (url.endsWith("/")) url else "$url/"
    }

    fun clearCache() {
        apiServiceCache.clear()
        wsTicketApiServiceCache.clear()
    }

    /**
     * Drops the URL from both ApiService maps so the next lookup builds a fresh proxy. The
     * SessionApi map is left untouched.
     */
    fun removeFromCache(baseUrl: String) {
        val normalizedUrl = normalizeUrl(baseUrl)
        apiServiceCache.remove(normalizedUrl)
        wsTicketApiServiceCache.remove(normalizedUrl)
    }

    /**
     * Counts only the two ApiService maps.
     */
    val cacheSize: Int
        get() = apiServiceCache.size + wsTicketApiServiceCache.size

    /**
     * Because the route is read on each call, a changed apiBaseUrl selects or creates a different
     * cache entry.
     */
    fun resolveApiService(): ApiService {
        return getApiService(BackendRouteHolder.apiBaseUrl)
    }

    /**
     * Keyed by normalized URL like the other maps, with proxies built on the default client.
     */
    private val sessionApiCache = ConcurrentHashMap<String, SessionApi>()

    fun getSessionApi(baseUrl: String): SessionApi {
        val normalizedUrl = normalizeUrl(baseUrl)
        return sessionApiCache.getOrPut(normalizedUrl) {
            createRetrofit(normalizedUrl, okHttpClient).create(SessionApi::class.java)
        }
    }

    fun resolveSessionApi(): SessionApi {
        return getSessionApi(BackendRouteHolder.apiBaseUrl)
    }
}
