/*
 * Tracks one takeover generation and a blocked user id under one shared lock: tryRecord stores
 * both, isTerminalSocket matches them, and allowActiveUser or clearAfterCredentialSave lifts the
 * block.
 */
package com.example.ppim.data.remote.ws

/**
 * Remembers the last handled takeover generation and the user whose socket it terminated.
 */
class WsTakeoverTerminal {
    @Synchronized
    fun tryRecord(generation: Long, userId: Int): Boolean {
        require(generation > 0)
        require(userId > 0)
        // A repeat of the last generation returns false without touching terminalUserId.
        if (lastHandledGeneration == generation) return false
        lastHandledGeneration = generation
        terminalUserId = userId
        return true
    }

    @Synchronized
    fun isTerminalSocket(generation: Long, userId: Int): Boolean =
        lastHandledGeneration == generation && terminalUserId == userId

    @Synchronized
    fun allowActiveUser(userId: Int): Boolean {
        val terminal = terminalUserId ?: return true
        if (terminal == userId) return false
        // Any other user lifts the block before being allowed.
        terminalUserId = null
        return true
    }

    @Synchronized
    fun clearAfterCredentialSave(userId: Int) {
        require(userId > 0)
        terminalUserId = null
    }

    private var lastHandledGeneration: Long = 0L
    private var terminalUserId: Int? = null
}
