/*
 * Invokes the given suspending block once, adding nothing else.
 */
package com.example.ppim.data.repository

/**
 * 执行同步块
 */
internal suspend inline fun runSyncBlock(crossinline block: suspend () -> Unit) {
    block()
}
