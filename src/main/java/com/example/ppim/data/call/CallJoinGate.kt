/*
 * Stops a second join for a call that is joined or being joined. Each attempt gets a ticket, and
 * only the ticket in flight can mark the call joined. invalidate clears both and bumps the
 * sequence, so old tickets never match again.
 */
package com.example.ppim.data.call

class CallJoinGate {
    data class Ticket(val callId: String, val sequence: Long)

    private var sequence: Long = 0L
    private var inFlight: Ticket? = null
    private var joinedCallId: String? = null

    fun tryBegin(callId: String): Ticket? {
        if (callId == joinedCallId || inFlight?.callId == callId) return null
        sequence += 1L
        return Ticket(callId = callId, sequence = sequence).also { inFlight = it }
    }

    fun isCurrent(ticket: Ticket): Boolean = inFlight == ticket

    fun markJoined(ticket: Ticket): Boolean {
        if (inFlight != ticket) return false
        joinedCallId = ticket.callId
        return true
    }

    fun finish(ticket: Ticket) {
        if (inFlight == ticket) inFlight = null
    }

    fun invalidate() {
        sequence += 1L
        inFlight = null
        joinedCallId = null
    }
}
