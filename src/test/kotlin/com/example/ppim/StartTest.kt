package com.example.ppim

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.ui.viewmodel.AboutViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun installDeviceKeystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun appBuildsItsComponentInjectsMainActivityAndShowsThePrivacyGate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is IMApplication)
        assertFalse(activity.privacyConsentManager.isAccepted())
        assertNotNull(activity.callForegroundSession)
        assertNotNull(activity.accountManagerLazy.get())
        val gate = ShadowDialog.getLatestDialog()
        assertTrue(gate.isShowing)
        assertTrue("欢迎使用PPIM" in texts(gate.window!!.decorView))
        // hiltViewModel() and by viewModels() reach view models through the activity's default factory, Hilt's.
        assertNotNull(ViewModelProvider(activity)[AboutViewModel::class.java])
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
