/*
 * Keeps the tickets that hold the call foreground service. The session acquires one ticket per
 * begin, may bind it to a call id, and releases or drains it. needsCamera derives the service type
 * from all tickets still held.
 */
package com.example.ppim.data.agora

/**
 * 通话前台服务的持有登记：每次 begin 发出一张 [Ticket]，仍有未释放的 Ticket 时前台服务保持运行。
 * 不加锁，由 [CallForegroundSession] 在自己的锁内调用。
 */
class CallForegroundGate {

    /** 持有凭证；调用方只按身份比较，不读取其中内容。 */
    class Ticket internal constructor(internal var owner: String) {
        /** 该 Ticket 等待服务确认的启动序号 */
        internal var startSeq: Long = 0L
        /**
         * Overwritten on every acquire, so a reused ticket takes the camera flag of the latest
         * begin.
         */
        internal var hasCamera: Boolean = false
    }

    /**
     * Ticket does not override equals, so contains and remove match tickets by reference, not by
     * owner.
     */
    private val held = ArrayList<Ticket>()

    /**
     * True once the last ticket is released or drained; the session then stops the service.
     */
    val isEmpty: Boolean get() = held.isEmpty()

    /** 任一持有者为视频通话时，服务需带摄像头类型 */
    val needsCamera: Boolean get() = held.any { it.hasCamera }

    /**
     * 同一 owner 仍在持有时沿用其 Ticket（例如来电接听后交给通话界面的同一通话），否则新发一张。
     */
    fun acquire(owner: String, hasCamera: Boolean, startSeq: Long): Ticket {
        // Example: a second acquire for owner "call:42" returns the same ticket with startSeq
        // moved to the newer sequence, so readiness now waits for the newer start.
        val ticket = held.firstOrNull { it.owner == owner } ?: Ticket(owner).also { held += it }
        ticket.hasCamera = hasCamera
        ticket.startSeq = startSeq
        return ticket
    }

    fun holds(ticket: Ticket): Boolean = ticket in held

    /** 仍在持有的 Ticket 改记到该通话名下，之后同一通话的 begin 沿用它。 */
    fun bind(ticket: Ticket, callId: String): Boolean {
        if (ticket !in held) return false
        ticket.owner = "call:$callId"
        return true
    }

    /**
     * False for a ticket already released or drained, which lets the session ignore repeated
     * releases.
     */
    fun release(ticket: Ticket): Boolean = held.remove(ticket)

    /** 服务已不在：收回全部 Ticket */
    fun drain(): List<Ticket> = held.toList().also { held.clear() }
}
