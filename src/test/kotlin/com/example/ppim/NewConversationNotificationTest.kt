package com.example.ppim

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.NotificationConstants
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the start: Alice runs the app; Bob is a socket of his own. */
@RunWith(RobolectricTestRunner::class)
class NewConversationNotificationTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    /** The first message of a conversation Alice doesn't hold yet posts its notification. */
    @Test
    fun bobsFirstMessagePostsANotification() {
        val activity = accounts.launch()
        activity.awaitScreen { activity.wsManagerLazy.get().connectionState.value == WsManager.ConnectionState.CONNECTED }
        settle(1_000)

        accounts.bob.text("b-1", "hi Alice")
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        activity.awaitScreen { manager.getNotification(NotificationConstants.messageNotificationTag(accounts.convId), 0) != null }
    }
}
