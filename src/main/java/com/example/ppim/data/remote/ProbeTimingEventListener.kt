/*
 * Forwards OkHttp's per-call events to one ProbeNetworkTiming, mapping each connection-phase hook
 * to a timing method. The call, addresses and protocol are not passed on; only the failure hooks
 * carry their IOException through.
 */
package com.example.ppim.data.remote

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/** 把 OkHttp 的连接阶段事件转给探测计时 [ProbeNetworkTiming]。 */
internal class ProbeTimingEventListener(
    private val timing: ProbeNetworkTiming
) : EventListener() {
    /**
     * OkHttp reports DNS only when it resolves a host; a reused pooled connection skips DNS and
     * connect events, but connectionAcquired still fires.
     */
    override fun dnsStart(call: Call, domainName: String) = timing.onDnsStart()

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = timing.onDnsEnd()

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        timing.onConnectStart()

    /**
     * Fires only for TLS connections, so plain HTTP probes never reach onSecureConnectStart.
     */
    override fun secureConnectStart(call: Call) = timing.onSecureConnectStart()

    override fun secureConnectEnd(call: Call, handshake: Handshake?) = timing.onSecureConnectEnd()

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        timing.onConnectEnd()

    /**
     * Fires for each failed route attempt; OkHttp may try another route, so connectStart can fire
     * again for the same call.
     */
    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) = timing.onConnectFailed(ioe)

    override fun connectionAcquired(call: Call, connection: Connection) = timing.onConnectionAcquired()

    override fun requestHeadersStart(call: Call) = timing.onRequestStart()

    override fun requestHeadersEnd(call: Call, request: Request) = timing.onRequestEnd()

    /**
     * A request with a body reports onRequestEnd twice, after its headers and again after its
     * body.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) = timing.onRequestEnd()

    override fun responseHeadersStart(call: Call) = timing.onResponseHeadersStart()

    /**
     * Fires once when the whole call fails, after any per-route connectFailed events.
     */
    override fun callFailed(call: Call, ioe: IOException) = timing.onCallFailed(ioe)
}
