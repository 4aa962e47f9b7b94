/*
 * Builds the app's three OkHttpClients from the same singleton interceptor instances through
 * clientBuilder, so any state those interceptors keep is shared by all three clients. The main and
 * ws_ticket clients are handed to DynamicRetrofitFactory. The route client puts
 * BackendRouteInterceptor in front and backs the one unqualified Retrofit, and through it
 * PublicApiService. Apart from the interceptors, the ws_ticket client differs from the main one
 * only by its call timeout.
 */
package com.example.ppim.di

import android.content.Context
import com.example.ppim.BuildConfig
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.AuthInterceptor
import com.example.ppim.data.remote.BackendRouteInterceptor
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.PublicApiService
import com.example.ppim.data.remote.RouteFailureInterceptor
import com.example.ppim.data.remote.encryption.EncryptionInterceptor
import com.example.ppim.data.remote.encryption.SessionRetryInterceptor
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * HTTP 栈：三个 OkHttpClient 共用同一组拦截器实例。
 *
 * 拦截顺序（外 → 内）：线路失败计数 → 认证头 → 会话重试/惰性握手 → 会话加密 → 日志。
 * 线路失败计数在认证之外，[com.example.ppim.data.remote.StaleAuthSessionException] 由它原样抛出、不计数；
 * 加密在重试之内，重试时按新会话重新加密。
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /** ws-ticket 请求的整体超时：拿不到票据时尽快失败，交给 WS 重连。 */
    private const val WS_TICKET_CALL_TIMEOUT_SECONDS = 10L

    /** 公开接口的 Retrofit 基址占位：host/端口由 [BackendRouteInterceptor] 改写为当前线路。 */
    private const val PUBLIC_API_PLACEHOLDER_BASE_URL = "http://backend.invalid/"

    /**
     * Uses default Gson settings. The public Retrofit below makes its converter with
     * GsonConverterFactory.create(), so it does not use this instance.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * clientBuilder adds this interceptor last, which makes it the innermost one. In debug builds
     * it therefore logs the request line as it leaves, after the route, auth and encryption
     * interceptors have run.
     */
    @Provides
    @Singleton
    fun provideLoggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply {
            // 只记请求行与响应行，不记头部（Authorization）与正文
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }

    /**
     * The application Context is injected, so this singleton keeps no reference to an activity.
     */
    @Provides
    @Singleton
    fun provideAuthInterceptor(
        accountManager: AccountManager,
        @ApplicationContext context: Context
    ): AuthInterceptor = AuthInterceptor(accountManager, context)

    @Provides
    @Singleton
    fun provideDynamicRetrofitFactory(
        okHttpClient: OkHttpClient,
        @Named("ws_ticket") wsTicketOkHttpClient: OkHttpClient
    ): DynamicRetrofitFactory = DynamicRetrofitFactory(okHttpClient, wsTicketOkHttpClient)

    /** 业务 REST（ApiService / SessionApi），基址由 [DynamicRetrofitFactory] 按当前线路给出。 */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        loggingInterceptor: HttpLoggingInterceptor,
        authInterceptor: AuthInterceptor,
        sessionRetryInterceptor: SessionRetryInterceptor,
        encryptionInterceptor: EncryptionInterceptor,
        routeFailureInterceptor: RouteFailureInterceptor
    ): OkHttpClient = clientBuilder(
        loggingInterceptor, authInterceptor, sessionRetryInterceptor, encryptionInterceptor, routeFailureInterceptor
    ).build()

    /** WS 连接前取票据（auth/ws-ticket）专用：独立的调度器与连接池，不排在业务请求之后。 */
    @Provides
    @Singleton
    @Named("ws_ticket")
    fun provideWsTicketOkHttpClient(
        loggingInterceptor: HttpLoggingInterceptor,
        authInterceptor: AuthInterceptor,
        sessionRetryInterceptor: SessionRetryInterceptor,
        encryptionInterceptor: EncryptionInterceptor,
        routeFailureInterceptor: RouteFailureInterceptor
    ): OkHttpClient = clientBuilder(
        loggingInterceptor, authInterceptor, sessionRetryInterceptor, encryptionInterceptor, routeFailureInterceptor
    ).callTimeout(WS_TICKET_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()

    /** 公开接口（PublicApiService）：请求先经 [BackendRouteInterceptor] 指向当前线路。 */
    @Provides
    @Singleton
    @Named("route")
    fun provideRouteOkHttpClient(
        loggingInterceptor: HttpLoggingInterceptor,
        authInterceptor: AuthInterceptor,
        sessionRetryInterceptor: SessionRetryInterceptor,
        encryptionInterceptor: EncryptionInterceptor,
        routeFailureInterceptor: RouteFailureInterceptor
    ): OkHttpClient {
        // This is added before clientBuilder appends the shared list, so BackendRouteInterceptor
        // is outermost. A request for backend.invalid gets its host and port set to the current
        // route before route failure counting, auth or encryption see it.
        val builder = OkHttpClient.Builder().addInterceptor(BackendRouteInterceptor())
        return clientBuilder(
            loggingInterceptor, authInterceptor, sessionRetryInterceptor, encryptionInterceptor, routeFailureInterceptor,
            builder
        ).build()
    }

    /**
     * The reserved .invalid host means a request that the route interceptor did not rewrite cannot
     * resolve to a real server.
     */
    @Provides
    @Singleton
    fun providePublicApiRetrofit(@Named("route") routeOkHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(PUBLIC_API_PLACEHOLDER_BASE_URL)
            .client(routeOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun providePublicApiService(retrofit: Retrofit): PublicApiService =
        retrofit.create(PublicApiService::class.java)

    /**
     * Each addInterceptor call nests inside the previous one, so reordering changes what each
     * interceptor sees. For example, logging moved to the front would record requests before
     * encryption and auth.
     */
    private fun clientBuilder(
        loggingInterceptor: HttpLoggingInterceptor,
        authInterceptor: AuthInterceptor,
        sessionRetryInterceptor: SessionRetryInterceptor,
        encryptionInterceptor: EncryptionInterceptor,
        routeFailureInterceptor: RouteFailureInterceptor,
        builder: OkHttpClient.Builder = OkHttpClient.Builder()
    ): OkHttpClient.Builder = builder
        .addInterceptor(routeFailureInterceptor)
        .addInterceptor(authInterceptor)
        .addInterceptor(sessionRetryInterceptor)
        .addInterceptor(encryptionInterceptor)
        .addInterceptor(loggingInterceptor)
}
