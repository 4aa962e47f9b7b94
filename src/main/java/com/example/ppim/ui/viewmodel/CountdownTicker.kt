/*
 * Suspend function object that reports the seconds left, from 60 down to 1 with a one-second delay
 * after each, then reports 0.
 */
package com.example.ppim.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class CountdownTicker(private val onTick: (Int) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (t in 60 downTo 1) {
            onTick(t)
            delay(1000L)
        }
        // The 0 tick comes one second after the tick for 1, so a listener always sees the count
        // end at zero.
        onTick(0)
    }
}
