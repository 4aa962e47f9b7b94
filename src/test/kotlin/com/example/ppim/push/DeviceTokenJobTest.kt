/*
 * Registers an account on the StubServer, then accepts privacy consent and starts the real
 * IMApplication's post-consent services. It then waits on the main looper until the stub has
 * recorded that account as a push recipient.
 */
package com.example.ppim.push

import androidx.test.core.app.ApplicationProvider
import com.example.ppim.IMApplication
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.stubserver.StubServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** After consent, the push SDK's registration id reaches DeviceTokenManager and devices/token for the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class DeviceTokenJobTest {
    private val server = StubServer().start()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun theRegistrationIdIsStoredForTheSignedInAccount() {
        val app = ApplicationProvider.getApplicationContext<IMApplication>()
        // The StubServerApp is closed right after registering, so only IMApplication acts from
        // here on.
        val account = StubServerApp(app, server).run { register("bob0001", "Bob", "secret123", "13800000002").also { close() } }
        PrivacyConsentManager(app).accept()
        app.startPostConsentServices()
        // Waits up to 15 seconds while the main looper runs, so posted work can proceed.
        awaitOnMainLooper(15_000) { account.id in server.pushRecipients() }
    }
}
