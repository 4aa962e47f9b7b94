// Stand-in for the app's backend (see StubServer.kt): files. files/sts hands out an upload grant whose
// endpoint is this server, the OSS SDK's PUT (path style, /<bucket>/<key>) stores the bytes if the grant's
// token covers the key, files/commit registers them, and GET /files/<key> on the file domain serves them back
// (a thumbnail's query asks for the original). Also the anonymous client-log upload, kept in memory.
package com.example.ppim.stubserver

import java.security.MessageDigest
import java.time.Instant
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

private class StoredFile(val id: Int, val ownerId: Int, val storageKey: String) {
    var bytes: ByteArray? = null
    var mimeType = "application/octet-stream"
    var committed = false
    var width: Int? = null
    var height: Int? = null
}

private class Grant(val accessKeyId: String, val token: String, val expiresAt: Long, val keys: Set<String>)

private class ClientLog(val id: String, val meta: String, val size: Int, val receivedAt: Long)

internal class Files {
    private val files = HashMap<Int, StoredFile>()
    private val byKey = HashMap<String, StoredFile>()
    private val grants = HashMap<String, Grant>()
    private val clientLogs = LinkedHashMap<String, ClientLog>()
    private var nextFileId = 1

    /** The key of [ownerId]'s stored file [id], or null. */
    fun storageKey(id: Int, ownerId: Int): String? = files[id]?.takeIf { it.ownerId == ownerId }?.storageKey

    /** A committed file of [ownerId]: its key, MIME type and size (a group notice's attachments). */
    fun describe(id: Int, ownerId: Int): Triple<String, String, Int>? =
        files[id]?.takeIf { it.committed && it.ownerId == ownerId }?.let { Triple(it.storageKey, it.mimeType, it.bytes!!.size) }

    /** The storage key of [ownerId]'s committed file [fileId], or null. */
    fun committedKey(fileId: Int?, ownerId: Int): String? = files[fileId]?.takeIf { it.ownerId == ownerId && it.committed }?.storageKey

    fun register(routes: MutableMap<String, Route>) {
        routes.user("POST files/sts", ::sts)
        routes.user("POST files/commit", ::commit)
        // A logged-in user confirms the report uploaded under its client_log_id; it then belongs to the account.
        routes.user("POST client-log/confirm") { c ->
            val id = c.need("client_log_id")
            val log = clientLogs.values.firstOrNull { parseObject(it.meta)?.str("client_log_id") == id }
                ?: throw ApiError(100001, "日志不存在")
            log("client log ${log.id} confirmed by user ${c.me.id}")
            obj("id" to log.id)
        }
    }

    private fun sts(c: Call): Any {
        val items = c.body.getAsJsonArray("items")?.takeIf { it.size() in 1..MAX_ITEMS }
            ?: throw ApiError(100001, "上传文件数量需为1-$MAX_ITEMS")
        val prefix = c.need("prefix").filter { it.isLetterOrDigit() || it in "-_/" }.trim('/').ifEmpty { "files" }
        val granted = items.map { item ->
            val ext = item.asJsonObject.str("ext").orEmpty().lowercase().filter { it.isLetterOrDigit() }.take(10)
            val key = "$prefix/${c.me.id}/${randomHex(12)}" + (if (ext.isEmpty()) "" else ".$ext")
            StoredFile(nextFileId++, c.me.id, key).also { files[it.id] = it; byKey[key] = it }
        }
        val grant = Grant("STS." + randomHex(8), randomHex(32), System.currentTimeMillis() + GRANT_TTL_MS, granted.map { it.storageKey }.toSet())
        grants[grant.token] = grant
        return obj(
            "files" to granted.map { obj("file_id" to it.id, "storage_key" to it.storageKey) },
            "access_key_id" to grant.accessKeyId, "access_key_secret" to randomHex(16), "security_token" to grant.token,
            "expiration" to Instant.ofEpochMilli(grant.expiresAt).toString(), "region" to REGION, "bucket" to BUCKET,
            "endpoint" to c.origin,
        )
    }

    /** The OSS SDK's PutObject: the grant's token must be current and cover the key. */
    fun ossPut(request: RecordedRequest, url: HttpUrl): MockResponse {
        val key = url.pathSegments.drop(1).joinToString("/")
        val grant = request.getHeader("x-oss-security-token")?.let(grants::get)
        if (grant == null || grant.expiresAt < System.currentTimeMillis() ||
            request.getHeader("Authorization")?.startsWith("OSS ${grant.accessKeyId}:") != true || key !in grant.keys
        ) {
            return ossError(403, "AccessDenied", "The grant does not cover $key")
        }
        val file = byKey.getValue(key)
        if (file.bytes != null) return ossError(409, "FileAlreadyExists", "The object exists")
        val bytes = request.body.readByteArray()
        if (bytes.size > MAX_UPLOAD_SIZE) return ossError(400, "EntityTooLarge", "Too large")
        file.bytes = bytes
        request.getHeader("Content-Type")?.let { file.mimeType = it }
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
        return MockResponse().setHeader("ETag", "\"$md5\"").setHeader("x-oss-request-id", randomHex(12))
    }

    private fun ossError(status: Int, code: String, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/xml")
        .setHeader("x-oss-request-id", randomHex(12))
        .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>$code</Code><Message>$message</Message></Error>")

    private fun commit(c: Call): Any {
        val items = c.body.getAsJsonArray("items")?.takeIf { it.size() > 0 } ?: throw ApiError(100001, "缺少参数 items")
        val committed = items.map { element ->
            val item = element.asJsonObject
            val file = item.get("file_id")?.takeUnless { it.isJsonNull }?.asInt?.let(files::get)
                ?.takeIf { it.ownerId == c.me.id } ?: throw ApiError(100001, "文件不存在")
            if (file.bytes == null) throw ApiError(100001, "文件未上传")
            file.committed = true
            file.width = item.get("image_width")?.takeUnless { it.isJsonNull }?.asInt
            file.height = item.get("image_height")?.takeUnless { it.isJsonNull }?.asInt
            obj(
                "file_id" to file.id, "storage_key" to file.storageKey, "mime_type" to file.mimeType,
                "size_bytes" to file.bytes!!.size, "image_width" to file.width, "image_height" to file.height,
            )
        }
        c.msg = "上传成功"
        return committed
    }

    /** GET on the file domain: a committed file's bytes; the query (thumbnail style) is ignored. */
    fun serve(url: HttpUrl): MockResponse {
        val file = byKey[url.pathSegments.drop(1).joinToString("/")]?.takeIf { it.committed }
            ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", file.mimeType).setBody(Buffer().write(file.bytes!!))
    }

    /** POST ppim/client-log/upload (multipart: the zipped logs as "file", JSON as "meta"); one entry per client_log_id. */
    fun uploadClientLog(request: RecordedRequest): String {
        val parts = multipart(request) ?: return gson.toJson(obj("code" to 100001, "msg" to "请求格式错误"))
        val meta = parts["meta"]?.let { String(it, Charsets.UTF_8) }
        val file = parts["file"]
        if (meta == null || file == null) return gson.toJson(obj("code" to 100001, "msg" to "缺少 file 或 meta"))
        val clientLogId = parseObject(meta)?.str("client_log_id")
        clientLogs.values.firstOrNull { clientLogId != null && parseObject(it.meta)?.str("client_log_id") == clientLogId }?.let {
            return gson.toJson(obj("code" to 0, "msg" to "ok", "data" to obj("id" to it.id, "duplicate" to true)))
        }
        val log = ClientLog("log" + randomHex(8), meta, file.size, System.currentTimeMillis())
        clientLogs[log.id] = log
        log("client log ${log.id}: ${file.size} bytes, meta $meta")
        return gson.toJson(obj("code" to 0, "msg" to "ok", "data" to obj("id" to log.id, "duplicate" to false)))
    }

    /** The parts of a multipart/form-data body by name. */
    private fun multipart(request: RecordedRequest): Map<String, ByteArray>? {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: return null
        // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
        val body = String(request.body.readByteArray(), Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    companion object {
        const val BUCKET = "ppim-files"
        const val REGION = "local"
        const val MAX_UPLOAD_SIZE = 100L * 1024 * 1024
        private const val MAX_ITEMS = 20
        private const val GRANT_TTL_MS = 60 * 60_000L
    }
}
