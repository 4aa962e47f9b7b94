/*
 * Measures the phases of one network call (DNS, TCP connect, TLS, request send, wait for first
 * byte) and writes one summary log line. Each start callback stores a nanoTime stamp and the
 * matching end callback adds the elapsed milliseconds to an accumulator and clears the stamp, so a
 * phase is open only while its stamp is non-null. Callbacks and finish share state under the
 * object lock; finish closes any phase still open at one instant and logs once, guarded by an
 * AtomicBoolean. Only the label, a target from safeNetworkTarget, durations, exception class
 * names, stage and result are logged.
 */
package com.example.ppim.data.remote

import com.example.ppim.util.L
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** 内部探针：只记录安全目标和耗时，绝不记录 token/body/响应内容。 */
internal class ProbeNetworkTiming(
    private val label: String,
    rawUrl: String,
) {
    /**
     * Computed once from rawUrl; the raw URL itself is not kept.
     */
    private val target = safeNetworkTarget(rawUrl)
    /**
     * Start of the whole call, used for the total duration in finish.
     */
    private val startedNs = System.nanoTime()
    private val finished = AtomicBoolean(false)

    /**
     * Open-phase stamps: non-null only between a phase's start and end callbacks.
     */
    private var dnsStartedNs: Long? = null
    private var connectStartedNs: Long? = null
    private var tlsStartedNs: Long? = null
    private var requestStartedNs: Long? = null
    private var requestFinishedNs: Long? = null

    /**
     * Accumulated with +=, so repeated phases such as several connect attempts add up.
     */
    private var dnsMs = 0L
    private var tcpMs = 0L
    private var tlsMs = 0L
    private var requestMs = 0L
    private var firstByteMs: Long? = null
    /**
     * Separate from the durations so a phase that never ran prints "-" while one that ran prints
     * at least 1 ms.
     */
    private var dnsObserved = false
    private var tcpObserved = false
    private var tlsObserved = false
    private var requestObserved = false
    private var connectionReused = false
    private var connectionAttempted = false
    private var networkFailure: String? = null
    private var stage = ""

    fun logStart() {
        L.d("[BackendRoute][$label$target")
    }

    @Synchronized
    fun onDnsStart() {
        dnsObserved = true
        dnsStartedNs = System.nanoTime()
        stage = "DNS"
    }

    @Synchronized
    fun onDnsEnd() {
        // An end without a matching start adds nothing.
        dnsStartedNs?.let { dnsMs += elapsedMs(it) }
        dnsStartedNs = null
        stage = ""
    }

    @Synchronized
    fun onConnectStart() {
        tcpObserved = true
        connectionAttempted = true
        connectStartedNs = System.nanoTime()
        stage = "TCP"
    }

    @Synchronized
    fun onConnectionAcquired() {
        // 若之前没有 TCP 连接尝试，说明本次请求复用了既有连接。
        if (!connectionAttempted) {
            connectionReused = true
        }
        stage = if (connectionReused) "" else ""
    }

    @Synchronized
    fun onSecureConnectStart() {
        // TLS start closes the TCP timer, so TCP time stops at the handshake start and the later
        // onConnectEnd finds no open stamp.
        connectStartedNs?.let { tcpMs += elapsedMs(it) }
        connectStartedNs = null
        tlsObserved = true
        tlsStartedNs = System.nanoTime()
        stage = "TLS"
    }

    @Synchronized
    fun onSecureConnectEnd() {
        tlsStartedNs?.let { tlsMs += elapsedMs(it) }
        tlsStartedNs = null
        stage = ""
    }

    @Synchronized
    fun onConnectEnd() {
        connectStartedNs?.let { tcpMs += elapsedMs(it) }
        connectStartedNs = null
        stage = ""
    }

    @Synchronized
    fun onConnectFailed(error: IOException) {
        // connectFailed 可能来自 TCP 或 TLS，累计各自已运行的耗时。
        stage = when {
            tlsStartedNs != null -> ""
            connectStartedNs != null -> ""
            else -> ""
        }
        tlsStartedNs?.let { tlsMs += elapsedMs(it) }
        tlsStartedNs = null
        connectStartedNs?.let { tcpMs += elapsedMs(it) }
        connectStartedNs = null
        // Only the exception class name is kept, not its message.
        networkFailure = error.javaClass.simpleName
    }

    @Synchronized
    fun onRequestStart() {
        requestObserved = true
        requestStartedNs = System.nanoTime()
        stage = ""
    }

    @Synchronized
    fun onRequestEnd() {
        val finishedAt = System.nanoTime()
        // The same timestamp ends the request phase and marks requestFinishedNs, so first-byte
        // time is measured from exactly that point.
        requestStartedNs?.let { requestMs += elapsedMs(it, finishedAt) }
        requestStartedNs = null
        requestFinishedNs = finishedAt
        stage = ""
    }

    @Synchronized
    fun onResponseHeadersStart() {
        // Time from the end of sending the request to the start of response headers; null, printed
        // "-", if onRequestEnd never ran.
        firstByteMs = requestFinishedNs?.let { elapsedMs(it) }
        stage = "收到服务器首字节"
    }

    @Synchronized
    fun onCallFailed(error: IOException) {
        if (!stage.endsWith("")) {
            stage += ""
        }
        networkFailure = error.javaClass.simpleName
    }

    @Synchronized
    fun markHttpResponseReachable() {
        stage = "收到服务器响应"
        // 收到 HTTP 响应说明网络路径已打通，清除之前记录的连接层异常。
        networkFailure = null
    }

    fun finish(result: String) {
        // Only the first finish call logs; later calls return at once.
        if (!finished.compareAndSet(false, true)) {
            return
        }
        val message = synchronized(this) {
            // One timestamp closes every open phase, e.g. DNS opened at 5 ms with finish at 12 ms
            // adds 7 ms to dnsMs.
            val finishedAt = System.nanoTime()
            dnsStartedNs?.let { dnsMs += elapsedMs(it, finishedAt) }
            dnsStartedNs = null
            connectStartedNs?.let { tcpMs += elapsedMs(it, finishedAt) }
            connectStartedNs = null
            tlsStartedNs?.let { tlsMs += elapsedMs(it, finishedAt) }
            tlsStartedNs = null
            requestStartedNs?.let { requestMs += elapsedMs(it, finishedAt) }
            requestStartedNs = null
            val connection = when {
                connectionReused -> ""
                connectionAttempted -> ""
                else -> "-"
            }
            val errorSuffix = networkFailure?.let { ",networkError=$it" } ?: ""
            "[BackendRoute][$label$target " +
                "DNS=${formatPhase(dnsObserved, dnsMs)} " +
                "TCP=${formatPhase(tcpObserved, tcpMs)} " +
                "TLS=${formatPhase(tlsObserved, tlsMs)}" +
                "${formatPhase(requestObserved, requestMs)}" +
                "${formatOptionalMs(firstByteMs)}" +
                "${formatMs(elapsedMs(startedNs, finishedAt))}" +
                "$connection stage=$stage result=$result$errorSuffix"
        }
        L.d(message)
    }

    /**
     * Negative spans clamp to 0, and a positive span under 1 ms rounds up, e.g. 400_000 ns gives 1
     * rather than 0.
     */
    private fun elapsedMs(startNs: Long, endNs: Long = System.nanoTime()): Long {
        val raw = TimeUnit.NANOSECONDS.toMillis((endNs - startNs).coerceAtLeast(0L))
        return if (raw == 0L && endNs > startNs) 1L else raw
    }

    private fun formatMs(value: Long): String = value.toString()

    private fun formatPhase(observed: Boolean, value: Long): String =
        if (observed) formatMs(value) else "-"

    private fun formatOptionalMs(value: Long?): String =
        value?.let { formatMs(it) } ?: "-"
}
