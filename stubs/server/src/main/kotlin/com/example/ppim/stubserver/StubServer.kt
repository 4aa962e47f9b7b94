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

class StubServer {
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

    /** The last code "sent by SMS" to [phone], as the log shows it. */
    fun lastSmsCode(phone: String): String? = synchronized(lock) { accounts.sms.last(phone) }

    /** The answer of the image captcha [key], as the log shows it; null once it was used or expired. */
    fun captchaAnswer(key: String): String? = synchronized(lock) { accounts.captchas.answer(key) }

    /** The answer of the image captcha handed out last (the one a screen shows), as the log shows it. */
    fun lastCaptchaAnswer(): String? = synchronized(lock) { accounts.captchas.lastKey?.let(accounts.captchas::answer) }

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
            "min_build" to MIN_BUILD, "latest_build" to LATEST_BUILD,
            "min" to LATEST_VERSION, "latest" to LATEST_VERSION, "url" to null,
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
            envelope(0, "ok", json(route.handler(call))).also { log("${request.method} $relative: ok") }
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

    private companion object {
        /** The app's own build (BuildConfig.VERSION_CODE): no upgrade prompt. */
        const val LATEST_BUILD = 10013L
        const val MIN_BUILD = 10000L
        const val LATEST_VERSION = "1.0.0"
        /** Appended to file URLs for thumbnails; this server answers them with the original. */
        const val THUMB_STYLE = "thumb=300"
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
    val me: User get() = user ?: throw ApiError(101002, "请先登录")
    val deviceId: String get() = request.getHeader("X-Device-Id")?.takeIf { it.isNotBlank() } ?: "unknown"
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

/** Starts the server on the port given as the first argument (or a free one), prints it, and runs until killed. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toInt() ?: 0)
    println("stub server port ${server.port}: api http://127.0.0.1:${server.port}, ws ws://127.0.0.1:${server.port}")
    CountDownLatch(1).await()
}
