/*
 * Logs timed phases of tagged WebSocket requests. As an OkHttp interceptor, it records the HTTP
 * start and then either the response or the IOException. callback() records events reported by the
 * caller. Requests without an Attempt tag are ignored. Each line carries the attempt identity, the
 * time elapsed since the Attempt was built and the connection pool counts; headers and failures
 * are reduced to redacted summaries.
 */
package com.example.ppim.data.remote.ws

import java.io.IOException
import java.net.ProtocolException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Captures OkHttp's actual WebSocket HTTP exchange phases without recording
 * credentials.
 */
class WsHandshakeDiagnostics(
    private val pool: ConnectionPool,
    private val log: (String) -> Unit
) : Interceptor {
    /**
     * Attached as a request tag; startedNanos is fixed when the Attempt is constructed, so every
     * elapsed time is measured from that point.
     */
    class Attempt(
        val id: Long,
        val owner: Int,
        val epoch: Long,
        val generation: Long
    ) {
        /**
         * Volatile so that a later callback on another thread sees that open has already happened.
         */
        @Volatile var opened = false
        val startedNanos = System.nanoTime()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        record(
            request, "http_start",
            "host=${request.url.host} port=${request.url.port} tls=${request.url.isHttps}"
        )
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            record(request, "http_failure", e.summary())
            // Rethrown after logging, so the call fails exactly as it would without the
            // interceptor.
            throw e
        }
        record(request, "http_response", response.summary())
        return response
    }

    fun callback(
        request: Request,
        event: String,
        applied: Boolean,
        failure: Throwable? = null,
        response: Response? = null
    ) {
        val attempt = request.tag(Attempt::class.java) ?: return
        // Once an open event is seen, later callback lines for the same Attempt report
        // opened=true.
        if (event == "open") attempt.opened = true
        record(
            request, "callback_$event",
            "applied=$applied opened=${attempt.opened} ${failure?.summary().orEmpty()} ${response?.summary() ?: "http=none"}"
        )
    }

    private fun record(request: Request, phase: String, detail: String) {
        val attempt = request.tag(Attempt::class.java) ?: return
        val elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - attempt.startedNanos)
        log(
            "WS-DIAG attempt=${attempt.id} owner=${attempt.owner}/${attempt.epoch} " +
                "generation=${attempt.generation} phase=$phase epoch_ms=${System.currentTimeMillis()} " +
                "elapsed_ms=$elapsed pool_total=${pool.connectionCount()} pool_idle=${pool.idleConnectionCount()} $detail"
        )
    }

    private fun Response.summary(): String {
        val important = listOf(
            "Date", "Server", "Via", "CF-Ray", "X-Request-ID", "X-Amz-Cf-Id",
            "Content-Type", "Content-Length", "Transfer-Encoding", "Connection", "Upgrade"
        ).mapNotNull { name -> header(name)?.let { "$name=${it.safeHeader()}" } }
            .joinToString(";")
        return "http=$code protocol=$protocol tls=${handshake?.tlsVersion?.javaName ?: "none"} " +
            "sent_ms=$sentRequestAtMillis received_ms=$receivedResponseAtMillis headers=[$important]"
    }

    private fun String.safeHeader(): String {
        // A value containing query or userinfo characters or credential-like words is dropped
        // entirely rather than truncated.
        if (contains("?") || contains("@") || Regex("(?i)token|ticket|session[_-]?(id|key)|authorization|cookie").containsMatchIn(this)) {
            return "[redacted]"
        }
        // Otherwise at most 160 characters are kept, and any character outside printable ASCII
        // becomes an underscore.
        return take(160).map { if (it.code in 0x20..0x7E) it else '_' }.joinToString("")
    }

    private fun Throwable.summary(): String {
        // Inspects this throwable and at most two of its causes.
        val chain = generateSequence(this) { it.cause }.take(3).toList()
        val protocol = chain.filterIsInstance<ProtocolException>()
            .firstOrNull { it.message?.startsWith("Unexpected status line:") == true }
        val status = protocol?.message?.substringAfter("Unexpected status line:")?.trim()
        // Only the exact status text unauthorized gets its own label: "Unexpected status line:
        // unauthorized" yields unexpected_status_line_unauthorized.
        val distinguished = when {
            status == null -> "other"
            status == "unauthorized" -> "unexpected_status_line_unauthorized"
            else -> "unexpected_status_line_other"
        }
        // Frames come from the deepest inspected cause, up to six of them.
        val frames = chain.last().stackTrace.take(6).joinToString(",") { "${it.className}.${it.methodName}:${it.lineNumber}" }
        val classes = chain.joinToString(">") { it.javaClass.simpleName }
        return "failure=$distinguished causes=$classes frames=[$frames]"
    }
}
