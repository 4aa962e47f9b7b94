/*
 * Launches MainActivity under Robolectric and checks that the app's Hilt graph reaches it. The
 * checks cover the application class, the injected fields, the privacy gate shown before consent,
 * and a view model taken from the activity's default factory.
 */
package com.example.ppim

import android.os.Looper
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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun installDeviceKeystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun appBuildsItsComponentInjectsMainActivityAndShowsThePrivacyGate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work posted during setup, such as the first composition, before the semantics tree
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is IMApplication)
        assertFalse(activity.privacyConsentManager.isAccepted())
        assertNotNull(activity.callForegroundSession)
        // get() forces the lazy, so this proves the graph can build AccountManager.
        assertNotNull(activity.accountManagerLazy.get())
        assertTrue("欢迎使用PPIM" in activity.screenTexts())
        // hiltViewModel() and by viewModels() reach view models through the activity's default factory, Hilt's.
        assertNotNull(ViewModelProvider(activity)[AboutViewModel::class.java])
    }
}
