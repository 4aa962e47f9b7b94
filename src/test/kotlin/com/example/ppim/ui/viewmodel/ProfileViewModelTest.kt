package com.example.ppim.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.ui.components.avatarCropResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Editing one's own profile (J34): changed fields only, and an avatar cropped by AvatarCropView's crop, uploaded and set. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileViewModelTest {
    private val g = FriendsTestGraph()
    private val users = UserRepository(
        g.context, g.factory, g.accounts, g.db, g.ws, dagger.Lazy { g.chat },
        dagger.Lazy { SecurityRepository(g.factory, g.accounts) }, dagger.Lazy { AuthRepository(g.context, g.factory, g.accounts, g.ws) },
        CoroutineScope(SupervisorJob())
    )
    private val vm = ProfileViewModel(
        users, FileRepository(g.factory, OssUploader(g.context), g.accounts, ConfigManager(g.context), g.context),
        g.accounts, g.ws, ConfigManager(g.context)
    )

    @After
    fun tearDown() = g.close()

    @Test
    fun onlyChangedFieldsAreSentAndNothingChangedSendsNothing() {
        var msg: String? = "unset"
        vm.updateProfile(nickname = "n7", description = "新签名", sex = 1, onSuccess = { msg = it })
        awaitOnMainLooper { msg != "unset" }
        val body = g.take("POST /ppim/user/profile")
        assertTrue(body, body.contains("\"description\":\"新签名\"") && body.contains("\"sex\":1") && !body.contains("nickname"))
        assertEquals("新签名" to 1, vm.description to vm.sex)

        msg = "unset"
        vm.updateProfile(nickname = "n7", description = "新签名", onSuccess = { msg = it })
        awaitOnMainLooper { msg != "unset" }
        assertEquals(null, msg)
        assertFalse(g.requests.any { it.startsWith("POST /ppim/user/profile") })
    }

    @Test
    fun aCroppedAvatarIsUploadedAndBecomesTheAccountsAvatar() {
        val photo = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        val cropped = runBlocking {
            avatarCropResult(photo, g.context, mutableStateOf(IntSize(1000, 1000)), mutableFloatStateOf(1f),
                mutableStateOf(Offset.Zero), mutableFloatStateOf(400f))
        }!!
        val size = BitmapFactory.decodeFile(cropped.path).let { it.width to it.height }
        assertEquals(512 to 512, size)

        g.answer("POST /ppim/files/sts", """{"files":[{"file_id":41,"storage_key":"user_avatars/k41.jpg"}],"access_key_id":"a",
            "access_key_secret":"s","security_token":"t","region":"r","bucket":"media","endpoint":"http://127.0.0.1:${g.server.port}"}""")
        var done = false
        vm.uploadAvatar(cropped, onSuccess = { done = true }, onError = { throw AssertionError(it) })
        awaitOnMainLooper(10_000) { done }
        assertTrue(g.take("POST /ppim/user/avatar").contains("41"))
        assertEquals("user_avatars/k41.jpg", vm.avatarKey)
    }
}
