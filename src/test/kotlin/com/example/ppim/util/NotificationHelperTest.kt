/*
 * Posts a message notification through NotificationHelper under Robolectric, reads the posted
 * notification back by its conversation tag, and checks that its tap intent targets MainActivity
 * and parses back to the same conversation. Cancelling by conversation id must then remove it.
 */
package com.example.ppim.util

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.MainActivity
import com.example.ppim.push.PushIntentContract
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new message's local notification opens its chat, and is cancelled with its conversation. */
@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    @Test
    fun aMessageNotificationOpensItsChatAndGoesWithItsConversation() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted up front so the outcome does not hinge on the runtime notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val helper = NotificationHelper(app)
        // The 5 passed here is the same value later given to parseLaunchIntentOrNull. 12 and 0 are
        // the conversation id and type the intent must carry.
        runBlocking { helper.showMessageNotification(5, 12, 0, null, "1001", "Alice", "hi") }

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val tag = NotificationConstants.messageNotificationTag(12)
        // Looked up by the tag built from conversation 12 and notification id 0.
        val posted = manager.getNotification(tag, 0)
        // savedIntent is the Intent wrapped inside the PendingIntent, the one a tap would launch.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val target = PushIntentContract.parseLaunchIntentOrNull(tap, 5)!!
        assertEquals("12" to 0, target.convId to target.convType)

        helper.cancelMessageNotification(12)
        assertTrue(manager.activeNotifications.none { it.tag == tag })
    }
}
