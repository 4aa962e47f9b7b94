/*
 * Drives ProfileViewModel against the stub server that FriendsTestGraph wires up. The view model
 * is built from real UserRepository and FileRepository instances over the graph's context,
 * accounts, database and socket. Each test calls a view model method with callbacks and spins
 * g.await until a callback has changed a local variable. It then checks both the view model's
 * fields and what g.profiles.getSelf() reads back from the server. Robolectric's native graphics
 * mode lets real Bitmap encoding and decoding run for the avatar crop.
 */
package com.example.ppim.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.ui.components.avatarCropResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Editing one's own profile on the stub server: changed fields only, and an avatar cropped, uploaded and set. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileViewModelTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own graph, released in
     * tearDown.
     */
    private val g = FriendsTestGraph()
    /**
     * The dagger.Lazy wrappers put off building chat, security and auth until UserRepository first
     * asks for them; SecurityRepository is built at that first request.
     */
    private val vm = ProfileViewModel(
        UserRepository(
            g.context, g.factory, g.accounts, g.db, g.ws, dagger.Lazy { g.chat },
            dagger.Lazy { SecurityRepository(g.factory, g.accounts) }, dagger.Lazy { g.app.auth }, CoroutineScope(SupervisorJob())
        ),
        FileRepository(g.factory, OssUploader(g.context), g.accounts, ConfigManager(g.context), g.context),
        g.accounts, g.ws, ConfigManager(g.context)
    )

    @After
    fun tearDown() = g.close()

    /** The server answers a sent edit with its message; an edit that changes nothing is not sent and gets none. */
    @Test
    fun changedFieldsAreSavedAndAnUnchangedEditIsNotSent() {
        // Starts at a sentinel rather than null because onSuccess may deliver null, as the second
        // half expects; waiting on msg != "unset" catches either outcome.
        var msg: String? = "unset"
        vm.updateProfile(nickname = "Alice", description = "新签名", sex = 2, onSuccess = { msg = it }, onError = g.onError)
        g.await { msg != "unset" }
        assertEquals(listOf<Any?>("资料已保存", "新签名", 2), listOf(msg, vm.description, vm.sex))
        assertEquals(listOf<Any?>("新签名", 2), runBlocking { g.profiles.getSelf() }.data!!.let { listOf(it.description, it.sex) })

        // Resets the sentinel so the wait below sees the second call's callback and not the
        // first's.
        msg = "unset"
        // Nickname and description equal what was just saved and sex is left to its default, so
        // the expected onSuccess value is null.
        vm.updateProfile(nickname = "Alice", description = "新签名", onSuccess = { msg = it })
        g.await { msg != "unset" }
        assertEquals(null, msg)
    }

    @Test
    fun aCroppedAvatarIsUploadedAndBecomesTheAccountsAvatar() {
        // A 2:1 landscape source, so the crop has to take a square region out of a non-square
        // image.
        val photo = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        val cropped = runBlocking {
            // Passes a 1000x1000 view size, scale 1, a zero offset and 400 as the last float; the
            // file returned is decoded below and must be 512x512.
            avatarCropResult(photo, g.context, mutableStateOf(IntSize(1000, 1000)), mutableFloatStateOf(1f),
                mutableStateOf(Offset.Zero), mutableFloatStateOf(400f))
        }!!
        // Decodes the whole file's bytes, checking the saved image's dimensions and not just that
        // a file exists.
        assertEquals(512 to 512, BitmapFactory.decodeByteArray(cropped.readBytes(), 0, cropped.length().toInt()).let { it.width to it.height })

        var done = false
        vm.uploadAvatar(cropped, onSuccess = { done = true }, onError = g.onError)
        // Allows 10 000 ms, since the avatar goes through the upload path before onSuccess runs.
        g.await(10_000) { done }
        // The key kept by the view model must equal the storage key the server now returns for the
        // account, showing the upload result was written to the profile.
        val key = vm.avatarKey!!
        assertTrue(key, key.startsWith("user_avatars/"))
        assertEquals(key, runBlocking { g.profiles.getSelf() }.data!!.avatar_storage_key)
    }
}
