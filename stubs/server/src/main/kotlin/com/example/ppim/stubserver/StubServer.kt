// Stand-in for the app's backend, which can't be had here: one small in-memory server that speaks what the app
// sends and reads (the REST calls under /ppim/ with the session encryption, ppim/config, the WebSocket at
// /ppim/ws, the file uploads), built on OkHttp's MockWebServer. Nothing is canned: every answer comes from the
// state that earlier requests built. The codes a real backend sends by SMS, and each captcha's answer, are
// printed to this server's log (standard output), which stands for the SMS gateway. The README ("Stub server")
// tells how to start it alone.
package com.example.ppim.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * [latestBuild] and [minBuild] are the Android builds `config` publishes: an app below the latest is offered the
 * upgrade, one below the minimum must upgrade.
 */
class StubServer(private var latestBuild: Long = APP_BUILD, private var minBuild: Long = MIN_BUILD) {
    /** Guards all state: every request and socket callback runs under it. */
    internal val lock = Any()
    private val mock = MockWebServer()
    private val routes = HashMap<String, Route>()
    internal val sessions = Sessions()
    internal val accounts = Accounts(this)
    internal val files = Files()
    internal val chat = Chat(this)
    internal val groups = Groups(this)
    internal val posts = Posts(this)
    internal val security = Security(this)
    internal val messaging = Messaging(this)
    internal val sockets = Sockets(this)
    internal val friendships = Friendships(this)
    internal val calls = Calls(this)

    val port: Int get() = mock.port

    /** Serves on 127.0.0.1:[port] (0: a free port). */
    fun start(port: Int = 0): StubServer {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        accounts.register(routes)
        files.register(routes)
        chat.register(routes)
        MessageSearch(this).register(routes)
        messaging.register(routes)
        friendships.register(routes)
        groups.register(routes)
        posts.register(routes)
        security.register(routes)
        SecurityEndpoints(this).register(routes)
        calls.register(routes)
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { handle(request) }
        }
        mock.start(InetAddress.getByName("127.0.0.1"), port)
        log("listening on http://127.0.0.1:${mock.port}")
        return this
    }

    /** The users that have a push registration id stored (devices/token), as a push service would see them. */
    fun pushRecipients(): Set<Int> = synchronized(lock) { accounts.pushRecipients() }

    /** Hands each push (a registration id and the message's extras, as Calls.kt sends them) to [listener] too. */
    fun onPush(listener: (registrationId: String, extras: String) -> Unit) = synchronized(lock) { calls.onPush(listener) }

    fun shutdown() {
        synchronized(lock) { sockets.closeAll() }
        mock.shutdown()
    }

    /** Publishes new builds; connected clients below them hear it on their sockets (301), as they read it. */
    fun publishBuilds(latest: Long, min: Long) = synchronized(lock) {
        latestBuild = latest
        minBuild = min
        sockets.announceUpgrade()
    }

    /** The upgrade a client of [build] is offered: "force" below the minimum, "recommend" below the latest, else null. */
    internal fun upgradeFor(build: Long): JsonObject? {
        val type = if (build < minBuild) "force" else if (build < latestBuild) "recommend" else return null
        return obj("updateType" to type, "latestVersion" to versionName(latestBuild), "latestBuild" to latestBuild)
    }

    /** Blanks [userId]'s phone, as for an account made without one. */
    fun dropPhone(userId: Int) = synchronized(lock) { accounts.find(userId)!!.phone = "" }

    /** The last code "sent by SMS" to [phone], as the log shows it. */
    fun lastSmsCode(phone: String): String? = synchronized(lock) { accounts.sms.last(phone) }

    /** The answer of the image captcha [key], as the log shows it; null once it was used or expired. */
    fun captchaAnswer(key: String): String? = synchronized(lock) { accounts.captchas.answer(key) }

    /** The answer of the image captcha handed out last (the one a screen shows), as the log shows it. */
    fun lastCaptchaAnswer(): String? = synchronized(lock) { accounts.captchas.lastKey?.let(accounts.captchas::answer) }

    /** Whether [userId] has a socket open. */
    fun isOnline(userId: Int): Boolean = synchronized(lock) { sockets.online(userId) }

    /** Whether [userId] has a socket open with the app in the foreground (112). */
    fun inForeground(userId: Int): Boolean = synchronized(lock) { sockets.foreground(userId) }

    private fun handle(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl ?: throw ApiError(100001, "bad request")
        val path = url.encodedPath
        when {
            path == "/ppim/ws" -> sockets.upgrade(url.queryParameter("ticket"))
            path == "/ppim/config" -> plain(envelope(0, "ok", config(request))).also { log("GET config") }
            path == "/ppim/session-init" -> plain(sessionInit(request))
            path == "/ppim/client-log/upload" && request.method == "POST" -> plain(files.uploadClientLog(request))
            path.startsWith("/ppim/") -> api(request, url)
            request.method == "PUT" && path.startsWith("/${Files.BUCKET}/") -> files.ossPut(request, url)
            request.method == "GET" && path.startsWith("/files/") -> files.serve(url)
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        log("error on ${request.method} ${request.path}: $e")
        MockResponse().setResponseCode(500)
    }

    /** Public config (plain): the file domain is this server, as the client reached it. */
    private fun config(request: RecordedRequest): JsonObject {
        val origin = origin(request)
        val android = obj(
            "min_build" to minBuild, "latest_build" to latestBuild,
            "min" to versionName(minBuild), "latest" to versionName(latestBuild), "url" to null,
        )
        return obj(
            "file_base" to "$origin/files",
            "version" to obj("enabled" to true, "android" to android),
            "oss" to obj(
                "provider" to "oss", "region" to Files.REGION, "bucket" to Files.BUCKET, "endpoint" to origin,
                "base_url" to "$origin/files", "apk_base_url" to "", "thumb_style" to THUMB_STYLE,
                "thumb_formats" to listOf("jpg", "jpeg", "png", "webp"),
            ),
            "max_upload_size" to Files.MAX_UPLOAD_SIZE,
        )
    }

    private fun sessionInit(request: RecordedRequest): String {
        if (request.method != "POST") throw ApiError(100001, "method")
        val body = parseObject(request.body.readUtf8())
        val deviceId = body?.str("device_id")?.takeIf { it.isNotBlank() }
            ?: return envelope(100001, "缺少 device_id", null)
        val session = sessions.create(deviceId)
        log("session ${session.id} for device $deviceId")
        return envelope(0, "ok", obj("session_id" to session.id, "session_key" to session.keyBase64, "ttl" to Sessions.TTL_SECONDS))
    }

    /**
     * A business call: needs a known session (else 101001, which the app answers with a new session-init and
     * one retry), its body sealed with that session's key, and for most paths a logged-in token. The answer
     * goes back sealed with the same key.
     */
    private fun api(request: RecordedRequest, url: HttpUrl): MockResponse {
        val relative = url.encodedPath.removePrefix("/ppim/")
        // A path that ends in an id ({key}) is routed as ".../*".
        val route = (routes["${request.method} $relative"] ?: routes["${request.method} ${relative.substringBeforeLast('/')}/*"])
            ?: run {
                log("${request.method} $relative: 404, not served yet")
                return MockResponse().setResponseCode(404).setBody(envelope(404, "no such endpoint", null))
            }
        val session = request.getHeader("X-Session-Id")?.let(sessions::find)
        if (session == null || request.getHeader("X-Encrypted") != "1") {
            log("${request.method} $relative: 101001 (no known session)")
            return plain(envelope(101001, "会话已失效", null))
        }
        val sealed = request.body.readUtf8()
        val body = if (sealed.isBlank()) JsonObject() else {
            val plainText = try {
                String(session.decrypt(sealed), Charsets.UTF_8)
            } catch (e: Exception) {
                return plain(envelope(101001, "会话已失效", null))
            }
            if (plainText.isBlank()) JsonObject() else parseObject(plainText)
                ?: return sealedResponse(session, envelope(100001, "请求格式错误", null))
        }
        val call = Call(request, url, body, session, origin(request))
        val reply = try {
            if (route.auth) call.user = accounts.authenticate(call)
            json(route.handler(call)).let { envelope(0, call.msg, it) }.also { log("${request.method} $relative: ok") }
        } catch (e: ApiError) {
            log("${request.method} $relative: ${e.code} ${e.message}")
            envelope(e.code, e.message, e.field?.let { obj("field" to it) })
        }
        return sealedResponse(session, reply)
    }

    private fun sealedResponse(session: Session, reply: String) = MockResponse()
        .setHeader("X-Encrypted", "1")
        .setHeader("Content-Type", "text/plain; charset=utf-8")
        .setBody(session.encrypt(reply.toByteArray(Charsets.UTF_8)))

    private fun plain(body: String) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun envelope(code: Int, msg: String, data: JsonElement?): String =
        gson.toJson(obj("code" to code, "msg" to msg, "data" to data))

    private fun origin(request: RecordedRequest) = "http://" + (request.getHeader("Host") ?: "127.0.0.1:$port")

    companion object {
        /** The app's own build (BuildConfig.VERSION_CODE, version 1.0.13): by default no upgrade prompt. */
        const val APP_BUILD = 10013L
        const val MIN_BUILD = 10000L

        /** A build's version name, as the app numbers them (1.0.13 is 10013). */
        internal fun versionName(build: Long) = "${build / 10000}.${build / 100 % 100}.${build % 100}"

        /** The reverse, for the version a client sends (X-App-Version); null when it isn't one. */
        internal fun buildOf(versionName: String?): Long? =
            versionName?.split('.')?.map { it.toLongOrNull() ?: return null }?.takeIf { it.size == 3 }?.let { (a, b, c) -> a * 10000 + b * 100 + c }

        /** Appended to file URLs for thumbnails; this server answers them with the original. */
        internal const val THUMB_STYLE = "thumb=300"
    }
}

/** One routed call: the path under /ppim/, whether it needs a logged-in token, and what it does. */
internal class Route(val auth: Boolean, val handler: (Call) -> Any?)

internal fun MutableMap<String, Route>.public(key: String, handler: (Call) -> Any?) = put(key, Route(false, handler))

internal fun MutableMap<String, Route>.user(key: String, handler: (Call) -> Any?) = put(key, Route(true, handler))

/** A business request, decrypted. */
internal class Call(
    private val request: RecordedRequest,
    private val url: HttpUrl,
    val body: JsonObject,
    val session: Session,
    /** http://host:port as the client reached this server. */
    val origin: String,
) {
    var user: User? = null
    /** The answer's msg, which the app shows on success. */
    var msg = "ok"
    val me: User get() = user ?: throw ApiError(101002, "请先登录")
    val deviceId: String get() = request.getHeader("X-Device-Id")?.takeIf { it.isNotBlank() } ?: "unknown"
    val appVersion: String? get() = request.getHeader("X-App-Version")
    val token: String? get() = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()

    fun query(name: String): String? = url.queryParameter(name)
    val lastSegment: String get() = url.pathSegments.last()
    fun queryInt(name: String): Int? = query(name)?.toIntOrNull()
    fun str(name: String): String? = body.str(name)
    fun need(name: String): String = str(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(100001, "缺少参数 $name")
    fun int(name: String): Int? = body.get(name)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
    fun bool(name: String): Boolean? = body.get(name)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asBoolean }.getOrNull() }
}

/** A refused call: answered as {code, msg} with the HTTP status 200, as the app reads it; [field] names the bad input. */
internal class ApiError(val code: Int, override val message: String) : Exception(message) {
    var field: String? = null
}

internal fun parseObject(text: String): JsonObject? =
    runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * Starts the server on the port given as the first argument (or a free one), prints it, and runs until killed.
 * The second and third arguments, if given, are the latest and minimum Android builds it publishes.
 */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(1)?.toLong() ?: StubServer.APP_BUILD, args.getOrNull(2)?.toLong() ?: StubServer.MIN_BUILD)
        .start(args.firstOrNull()?.toInt() ?: 0)
    println("stub server port ${server.port}: api http://127.0.0.1:${server.port}, ws ws://127.0.0.1:${server.port}")
    CountDownLatch(1).await()
}
