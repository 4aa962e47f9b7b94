/*
 * Composes SplashOverlay and checks that onFinish fires only after its delay, measured in real
 * time. It also checks that the app name resolves from the app's resources.
 */
package com.example.ppim.ui.splash

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ppim.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashOverlayTest {
    @Test
    fun splashFinishesAfterItsDelayInsideTheAppsResources() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var finished = false
        activity.setContent { SplashOverlay(onFinish = { finished = true }) }
        val started = System.nanoTime()
        // After 100 ms of looper time, onFinish has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(finished)
        // The effect's delay runs on the coroutine default executor's real clock, then resumes on the main looper.
        while (!finished && System.nanoTime() - started < 5_000_000_000) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(finished)
        // At least 800 ms of real time must pass before onFinish runs. The loop above gives up
        // after 5 s.
        assertTrue(System.nanoTime() - started >= 800_000_000)
        assertEquals("PPIM", activity.getString(R.string.app_name))
    }
}
