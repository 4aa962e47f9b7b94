/*
 * Checks how ClientUpgradeEvent.resolve turns an optional VersionConfig and the running build
 * number into a force event, a recommend event or no event, and that an unknown update type is not
 * valid.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.remote.dto.PlatformVersionInfo
import com.example.ppim.data.remote.dto.VersionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ClientUpgradeEventTest {
    private fun config(min: Long, latest: Long, enabled: Boolean = true) =
        VersionConfig(enabled, android = PlatformVersionInfo(min_build = min, latest_build = latest, latest = "2.0.0", url = "u"))

    @Test
    fun buildsBelowMinimumAreForcedAndBelowLatestRecommended() {
        // Build 10013 is below min_build 10014, so the upgrade is forced.
        assertEquals(ClientUpgradeEvent.TYPE_FORCE, ClientUpgradeEvent.resolve(config(10014, 10020), 10013)!!.updateType)
        // With 10000 ≤ 10013 < 10020, the build meets the minimum but lags latest_build, so the
        // event only recommends an upgrade and carries the latest version name.
        val recommend = ClientUpgradeEvent.resolve(config(10000, 10020), 10013)!!
        assertEquals(ClientUpgradeEvent.TYPE_RECOMMEND, recommend.updateType)
        assertEquals("2.0.0", recommend.latestVersion)
        // A build equal to latest_build gets no event.
        assertNull(ClientUpgradeEvent.resolve(config(10000, 10013), 10013))
        // A disabled config yields nothing, even for a build below the minimum.
        assertNull(ClientUpgradeEvent.resolve(config(10014, 10020, enabled = false), 10013))
        assertNull(ClientUpgradeEvent.resolve(null, 10013))
        // "later" is not a recognised update type, so the event is invalid.
        assertFalse(ClientUpgradeEvent("later", "2.0.0").isValid())
    }
}
