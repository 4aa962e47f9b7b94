/*
 * Drives AboutViewModel.checkForUpdate against a MockWebServer that serves the public config, and
 * records three outcomes: an up-to-date event, an upgrade event on ManualVersionCheckBus, or an
 * error message. Each check uses one queued response. The android latest_build in that response is
 * compared with the build's version code to choose the outcome.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.BuildConfig
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.PublicApiService
import com.example.ppim.data.remote.ws.ClientUpgradeEvent
import com.example.ppim.data.remote.ws.ManualVersionCheckBus
import com.example.ppim.data.repository.PublicConfigRepository
import com.example.ppim.util.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 关于页检查更新：已是最新、有新版本（交给升级总线）、失败文案。 */
@RunWith(RobolectricTestRunner::class)
class AboutViewModelTest {
    private val server = MockWebServer().apply { start() }
    /**
     * Unconfined with a SupervisorJob, so collectors run on the emitting thread at once. A failing
     * collector does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @After
    fun tearDown() {
        scope.cancel()
        server.shutdown()
    }

    /**
     * Builds a successful config body whose android latest_build is the given number and whose
     * latest version name is 9.9.
     */
    private fun config(latestBuild: Int) = MockResponse().setBody(
        """{"code":0,"msg":"ok","data":{"version":{"enabled":true,"android":{"latest_build":$latestBuild,"latest":"9.9"}}}}"""
    )

    /** viewModelScope resumes on the main looper, so the looper is run until the check ends. */
    private fun runCheck(vm: AboutViewModel) {
        vm.checkForUpdate()
        val deadline = System.currentTimeMillis() + 5_000
        // The do-while idles the looper at least once before checkingUpdate is read. The deadline
        // turns a hung check into a failure after about 5 s.
        do {
            if (System.currentTimeMillis() > deadline) throw AssertionError("check did not finish")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (vm.checkingUpdate.value)
    }

    @Test
    fun checkForUpdateReportsUpToDateNewerVersionOrError() {
        val api = Retrofit.Builder().baseUrl(server.url("/"))
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(PublicApiService::class.java)
        val context = ApplicationProvider.getApplicationContext<Application>()
        val bus = ManualVersionCheckBus()
        val vm = AboutViewModel(PublicConfigRepository(api, ConfigManager(context)), bus)
        val upToDate = mutableListOf<Unit>()
        val errors = mutableListOf<String>()
        val upgrades = mutableListOf<ClientUpgradeEvent>()
        // The collectors start before the first check, so every event is recorded.
        scope.launch { vm.upToDateEvents.collect { upToDate += it } }
        scope.launch { vm.checkErrorEvents.collect { errors += it } }
        scope.launch { bus.events.collect { upgrades += it } }

        assertEquals(DeviceUtils.getAppVersion(), BuildConfig.VERSION_NAME) // 版本号 names the build the app reports elsewhere
        // A latest_build equal to VERSION_CODE gives exactly one up-to-date event.
        server.enqueue(config(BuildConfig.VERSION_CODE))
        runCheck(vm)
        assertEquals("/ppim/config", server.takeRequest().path)
        assertEquals(1, upToDate.size)

        // 每次都强制刷新，新版本交给总线而不是"已是最新"
        server.enqueue(config(BuildConfig.VERSION_CODE + 1))
        // A build one higher arrives on the bus as a recommend upgrade to 9.9, and no up-to-date
        // event is added.
        runCheck(vm)
        assertEquals(listOf("recommend" to "9.9"), upgrades.map { it.updateType to it.latestVersion })

        // A non-zero code passes the server's msg through unchanged as the error text, and it
        // still adds no up-to-date event.
        server.enqueue(MockResponse().setBody("""{"code":500,"msg":"维护中","data":null}"""))
        runCheck(vm)
        assertEquals(listOf("维护中"), errors)
        assertEquals(1, upToDate.size)
    }
}
