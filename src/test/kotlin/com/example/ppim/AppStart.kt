package com.example.ppim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.stubs.push.JPushDelivery
import com.example.ppim.stubserver.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under its host (README, "Start"): the stub backend on a free local port, the stored
 * route pointed at it, the device keystore's stand-in installed, then MainActivity launched under
 * Robolectric with IMApplication. It lets the app settle, prints the texts on the screen and writes a
 * screenshot to app/target/start.png. Not part of the test run (its name doesn't end in Test):
 *     mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * -Dppim.agree=true then agrees to the privacy gate and shows the next screen (app/target/start-agreed.png);
 * -Dppim.settleSeconds=N changes how long each screen settles (default 5); -Dppim.latestBuild=N and -Dppim.minBuild=N
 * set the Android builds the server publishes (by default the app's own, 10013, and 10000).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StubServer(
            System.getProperty("ppim.latestBuild")?.toLong() ?: StubServer.APP_BUILD,
            System.getProperty("ppim.minBuild")?.toLong() ?: StubServer.MIN_BUILD,
        ).start()
        println("[start] stub backend on 127.0.0.1:${server.port}")
        // The device is connected to the push service: what the server pushes to this install reaches its receiver.
        server.onPush { id, extras -> JPushDelivery.deliver(ApplicationProvider.getApplicationContext(), id, extras) }
        AndroidKeyStoreStandIn.install()
        pointBackendRouteAt(ApplicationProvider.getApplicationContext(), server.port)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settleAndShow(activity, "start")
        // -Dppim.agree=true: then tick the agreement and agree, as the user would, and show the next screen.
        if (System.getProperty("ppim.agree") == "true") {
            activity.click("未同意")
            shadowOf(Looper.getMainLooper()).idle()
            activity.click("同意并继续")
            settleAndShow(activity, "start-agreed")
        }
        server.shutdown()
    }

    private fun settleAndShow(activity: MainActivity, name: String) {
        val settleUntil = System.currentTimeMillis() + 1000L * (System.getProperty("ppim.settleSeconds") ?: "5").toLong()
        while (System.currentTimeMillis() < settleUntil) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
        println("[start] on screen:")
        activity.screenTexts().forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // Dialogs (the privacy gate is one) are windows of their own: drawn centred on top, as shown.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            val dialogView = dialog.window!!.decorView
            canvas.save()
            canvas.translate((view.width - dialogView.width) / 2f, (view.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
            canvas.restore()
        }
        val png = File("target/$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screenshot: ${png.absolutePath}")
    }
}
