package com.example.ppim

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.PublicApiService
import com.example.ppim.data.remote.RouteFailureInterceptor
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.data.remote.encryption.EncryptionInterceptor
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.encryption.SessionRetryInterceptor
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.di.NetworkModule
import com.example.ppim.push.JPushInitializer
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * The app's network stack, accounts and socket built by hand as NetworkModule wires them (session encryption
 * included), with the stored route pointed at [server]. [storage] keeps its accounts: by default the app's own, or
 * [otherDevice]'s, for a second user beside the app's.
 */
class StubServerApp(val context: Application, val server: StubServer, storage: Context = context) {
    val cipher = SessionCipher()
    val accounts: AccountManager
    val factory: DynamicRetrofitFactory
    val publicApi: PublicApiService
    val ws: WsManager
    val auth: AuthRepository

    init {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        pointBackendRouteAt(context, server.port)
        accounts = AccountManager(storage, cipher, NotificationHelper(context))
        lateinit var built: DynamicRetrofitFactory
        val logging = NetworkModule.provideLoggingInterceptor()
        val authHeaders = NetworkModule.provideAuthInterceptor(accounts, context)
        val retry = SessionRetryInterceptor(cipher, accounts, { built }, context)
        val encryption = EncryptionInterceptor(cipher)
        val routeFailure = RouteFailureInterceptor(RouteSwitchManager(context))
        built = NetworkModule.provideDynamicRetrofitFactory(
            NetworkModule.provideOkHttpClient(logging, authHeaders, retry, encryption, routeFailure),
            NetworkModule.provideWsTicketOkHttpClient(logging, authHeaders, retry, encryption, routeFailure),
        )
        factory = built
        publicApi = NetworkModule.providePublicApiService(
            NetworkModule.providePublicApiRetrofit(NetworkModule.provideRouteOkHttpClient(logging, authHeaders, retry, encryption, routeFailure))
        )
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        auth = AuthRepository(context, factory, accounts, ws)
    }

    /**
     * Signs up as a person does: an image captcha, the SMS code it unlocks (both read where the server's log
     * shows them), the details with that code, then completion, which logs the new account in.
     */
    fun register(username: String, nickname: String, password: String, phone: String): LoginResponse = runBlocking {
        val captcha = auth.getImageCaptcha().result()
        auth.sendSmsCaptcha(phone, captcha.captcha_key, server.captchaAnswer(captcha.captcha_key)!!, "register").result()
        val verified = auth.verifyRegister(username, nickname, password, phone, server.lastSmsCode(phone)!!).result()
        auth.completeRegister(verified.register_token!!).result()
    }

    /** The app's ChatRepository over [db], on this stack's accounts and socket, as the app wires it. */
    fun chatRepository(db: DatabaseProvider) = ChatRepository(
        factory, db, ws, accounts, auth, Gson(), NotificationHelper(context),
        AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
        ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
    )

    fun close() {
        ws.disconnect()
        ws.scope.cancel()
    }
}

/** The flow's last answer that is not Loading (collected to its end: the repositories' flows catch a cancelled emit). */
suspend fun <T> Flow<Resource<T>>.terminal(): Resource<T> = toList().last { it !is Resource.Loading }

/** The data of the flow's answer, which must be a success. */
suspend fun <T> Flow<Resource<T>>.result(): T {
    val answer = terminal()
    if (answer !is Resource.Success) throw AssertionError("expected success, got ${answer.message}")
    return answer.data!!
}

/** Storage of its own (preferences named apart) for the accounts of a second user's stack. */
fun otherDevice(context: Context, name: String): Context = object : ContextWrapper(context) {
    override fun getApplicationContext() = this
    override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name-$file", mode)
}
