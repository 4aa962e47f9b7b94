/*
 * A caller's snapshot stays current until the next invalidate.
 */
package com.example.ppim.data.call

class CallOperationGeneration {
    private var value: Long = 0L

    fun snapshot(): Long = value

    fun invalidate(): Long {
        value += 1L
        return value
    }

    fun isCurrent(snapshot: Long): Boolean = snapshot == value
}
