/*
 * Holds an increasing counter; next and invalidate both bump it, so every previously issued value
 * stops being current.
 */
package com.example.ppim.data.remote.ws

import java.util.concurrent.atomic.AtomicLong

class WsSocketGeneration {
    private val current = AtomicLong(0L)

    fun next(): Long = current.incrementAndGet()

    fun invalidate(): Long = current.incrementAndGet()

    fun value(): Long = current.get()

    fun isCurrent(generation: Long): Boolean = current.get() == generation
}
