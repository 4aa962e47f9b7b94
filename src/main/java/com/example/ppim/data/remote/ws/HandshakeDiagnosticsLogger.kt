/*
 * Lets a logger instance act as a plain string callback wherever handshake code expects one.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.util.L

/**
 * 握手诊断日志通道：把每条消息转发到 [L.d]。
 */
internal class HandshakeDiagnosticsLogger(private val logger: L) : (String) -> Unit {
    override fun invoke(msg: String) = logger.d(msg)
}
