/*
 * Calls PPJPushReceiver.onNotifyMessageOpened directly with a message whose extras name a friend
 * request for recipient 5. With consent given, the receiver starts MainActivity with
 * ACTION_OPEN_PUSH. The test then hands that intent to PushDeeplinkBus for user 5 and collects a
 * FRIEND_REQUEST target. Without consent, no activity is started.
 */
package com.example.ppim.push

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.NotificationMessage
import com.example.ppim.MainActivity
import com.example.ppim.data.local.PrivacyConsentManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tapped push notification reaches the receiver the way the SDK calls it and leads to a deeplink target. */
@RunWith(RobolectricTestRunner::class)
class PPJPushReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tapped = NotificationMessage().apply {
        notificationExtras = """{"type":"friend_request","request_id":"7","recipient_user_id":"5"}"""
    }

    @Test
    fun aTappedNotificationOpensMainActivityWithItsTargetForTheRecipient() {
        PrivacyConsentManager(app).accept()
        PPJPushReceiver().onNotifyMessageOpened(app, tapped)

        // nextStartedActivity returns the intent the receiver passed to startActivity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(PushIntentContract.ACTION_OPEN_PUSH, intent.action)
        // What MainActivity.onNewIntent does with it for the signed-in user 5; NavGraph collects the target.
        PushDeeplinkBus.tryEmitFromIntent(intent, 5)
        val target = runBlocking {
            // Started undispatched so the collector is already subscribed when replayLastIfPending
            // emits the pending target.
            val next = async(start = CoroutineStart.UNDISPATCHED) { PushDeeplinkBus.clickFlow.first() }
            PushDeeplinkBus.replayLastIfPending(5)
            next.await()
        }
        assertEquals(PushDeeplinkBus.Kind.FRIEND_REQUEST, target.kind)
        // The target belongs to the recipient named in the extras.
        assertEquals(5, target.ownerAccountId)
    }

    @Test
    fun beforeConsentATapOpensNothing() {
        // Consent was never accepted here, so the tap starts no activity.
        PPJPushReceiver().onNotifyMessageOpened(app, tapped)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
