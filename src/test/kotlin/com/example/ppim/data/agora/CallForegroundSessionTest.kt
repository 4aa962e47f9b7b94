/*
 * Drives CallForegroundSession against a real CallForegroundService built by Robolectric. HostApp
 * stands in for Hilt's generated components, so the service is injected with this test's session.
 * Each test starts the service from the intent the session sent, waits for the service to confirm,
 * and then ends it in one of two ways: through release, or by destroying the service. The fields
 * depend on declaration order: the keystore and CrashManager are set up before AccountManager is
 * built, and the session is handed to HostApp before any service is injected.
 */
package com.example.ppim.data.agora

import android.app.Activity
import android.app.Application
import android.app.Service
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.AccountManager
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 通话前台服务：begin 启动服务并在服务确认后就绪，release 停止服务；服务在持有中停止则报丢失。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = CallForegroundSessionTest.HostApp::class)
class CallForegroundSessionTest {
    /**
     * Property initializers run in declaration order, so this also block runs before the
     * AccountManager below is built.
     */
    private val app = ApplicationProvider.getApplicationContext<HostApp>().also {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(it)
    }
    /**
     * Stores a logged-in account, which the session's provider lambda returns.
     */
    private val accounts = AccountManager(app, SessionCipher(), NotificationHelper(app))
        .apply { saveLoginInfo("t", 7, "me", "Me", 0) }
    /**
     * HostApp's component injects this same instance into the service. Until it is assigned,
     * reading the lateinit session would throw.
     */
    private val session = CallForegroundSession(app) { accounts }.also { app.session = it }
    /**
     * Built but not created: it serves only as the activity handle passed to setVisible.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    /** Starts the service the way the system would for the intent the session sent. */
    private fun runStartedService() =
        Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

    @Test
    fun beginStartsTheServiceAndReleaseStopsIt() = runBlocking {
        // Without visibility, begin returns null, as the second test shows.
        session.setVisible(activity, true)
        val ticket = session.begin("call:c1", hasCamera = true, notificationText = "正在接听")!!
        // Creates the service and delivers onStartCommand, with flags 0 and startId 1, as the
        // system would for the intent begin sent.
        val service = runStartedService().get()

        assertTrue(session.awaitReady(ticket))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        session.release(ticket, "call_ended")
        // nextStoppedService records the intent passed to stopService, so this shows that release
        // stopped this service.
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(session.isReady(ticket))
    }

    @Test
    fun aServiceStoppedUnderAReadyHolderReportsItLost() = runBlocking {
        // Microphone and camera services may start only while the app is on screen.
        assertNull(session.begin("call:c1", hasCamera = false, notificationText = "正在接听"))
        session.setVisible(activity, true)
        val ticket = session.begin("call:c1", hasCamera = false, notificationText = "正在接听")!!
        val service = runStartedService()
        session.awaitReady(ticket)

        // UNDISPATCHED starts collecting lost at once, before destroy runs. With the default start
        // on runBlocking's single thread, the coroutine would begin only at await, after the
        // destroy.
        val lost = async(start = CoroutineStart.UNDISPATCHED) { session.lost.first() }
        service.destroy()
        // assertSame: the emission is the very ticket object that begin returned.
        assertSame(ticket, lost.await())
        assertFalse(session.isReady(ticket))
    }

    /** Stands in for the Hilt application component: its service component injects CallForegroundService. */
    class HostApp : Application(), GeneratedComponentManager<Any> {
        /**
         * Set by the test's session field before any service is built; it is read only when the
         * injector lambda runs.
         */
        lateinit var session: CallForegroundSession
        private val component = Component()

        /**
         * Hilt's ServiceComponentManager asks the application for this object and casts it to find
         * the service component builder.
         */
        override fun generatedComponent(): Any = component

        /**
         * One object plays entry point, builder, component and injector; each builder step returns
         * the object itself, so building always yields the same component.
         */
        inner class Component : GeneratedComponent, ServiceComponentManager.ServiceComponentBuilderEntryPoint,
            ServiceComponentBuilder, ServiceComponent, CallForegroundService_GeneratedInjector {
            override fun serviceComponentBuilder(): ServiceComponentBuilder = this
            override fun service(service: Service): ServiceComponentBuilder = this
            override fun build(): ServiceComponent = this
            /**
             * Gives the service a new CallEngine each time the provider is called, plus the test's
             * session, through Hilt's generated MembersInjector.
             */
            override fun injectCallForegroundService(callForegroundService: CallForegroundService) =
                CallForegroundService_MembersInjector.create({ CallEngine(this@HostApp) }, { session })
                    .injectMembers(callForegroundService)
        }
    }
}
