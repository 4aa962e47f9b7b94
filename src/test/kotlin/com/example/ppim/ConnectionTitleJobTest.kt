/*
 * Launches the app signed in as Alice, checks that the process lifecycle counts it as started,
 * then asserts the screen shows no connection error until the stub server shuts down, after which
 * the retrying text must appear.
 */
package com.example.ppim

import org.junit.Assert.assertFalse
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ConnectionTitleJobTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    @Test
    fun theAppKnowsItIsInTheForegroundAndTheTitleShowsTheConnection() {
        val activity = accounts.launch()
        // ProcessLifecycleOwner started through the manifest's InitializationProvider
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        // The pause lets any connection failure show first, so the absence check below cannot pass
        // just because nothing has been drawn yet.
        settle(2_000)
        assertFalse(activity.screenTexts().any { "异常" in it || "网络不可用" in it }) // connected
        accounts.server.shutdown() // the server goes away; the app keeps retrying
        activity.awaitTexts("连接异常，正在重试…", timeoutMs = 40_000)
    }
}
