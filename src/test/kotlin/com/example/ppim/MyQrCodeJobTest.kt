package com.example.ppim

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.stubserver.StubServer
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** From the start: Alice saves her QR card to the gallery (MediaStore, here the content resolver's shadow). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's, and a device's, rendering
class MyQrCodeJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun savingMyQrCodePutsItsPngInTheGallery() {
        // Compose snapshots a layer through a software canvas when the build's fingerprint says Robolectric, which can't draw
        // the RenderNode the layer records; a device's fingerprint takes the device's path, which the host's native graphics runs
        ShadowBuild.setFingerprint("ppim/device")
        PrivacyConsentManager(context).accept()
        StubServerApp(context, server).run { register("alice001", "Alice", "secret123", "13800000001"); close() }
        val resolver = shadowOf(context.contentResolver)
        val png = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png) // the shadow's first insert

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.awaitScreen { activity.screenTexts().containsAll(listOf("消息", "朋友", "我")) }
        activity.click("我")
        activity.awaitScreen { "A" in activity.screenTexts() }
        activity.click("A") // the avatar opens the QR card
        activity.awaitScreen { activity.semanticsNodes().any { "二维码" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        // The host draws a window only when it is copied (a device's display draws every frame): the card's layer is recorded then
        val frame = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, frame, {}, Handler(Looper.getMainLooper()))
        settle(300)
        activity.click("保存到相册")
        activity.awaitScreen { png.size() > 0 }

        val saved = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertTrue(saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("PPIM_QR_"))
        assertEquals("PNG", String(png.toByteArray(), 1, 3))
    }
}
