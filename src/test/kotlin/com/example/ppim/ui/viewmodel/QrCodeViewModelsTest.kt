/*
 * Exercises MyQrCodeViewModel and QrScannerViewModel together on the stub server from
 * FriendsTestGraph. The first test switches the graph to Bob, waits for his view model to load a
 * code, refreshes it, then as Alice round-trips the new code through QrCodeUtils before scanning
 * it into a ProfileNavigationRequest. The second scans an unknown code and then the signed-in
 * user's own code and records which callback fires. asBob and asAlice change which account the
 * calls after them act as, so their order matters.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.QrProfileDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.util.QrCodeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Bob's QR code drawn from his share code and refreshed; Alice scanning it opens his profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCodeViewModelsTest {
    private val g = FriendsTestGraph()

    @After
    fun tearDown() = g.close()

    @Test
    fun aliceScansBobsRefreshedCodeAndOpensHisProfile() {
        // Switches the account before the view model is built, so its first load runs as Bob.
        g.asBob()
        val mine = MyQrCodeViewModel(g.factory, g.accounts, ConfigManager(g.context))
        // No load method is called; the wait relies on the view model fetching the code once it is
        // constructed.
        g.await { mine.qrCode.value != null }
        // Kept to show that the refresh replaced the share code instead of returning the same one.
        val old = mine.qrCode.value!!.share_code
        var refreshed = false
        mine.refreshShareCode(onSuccess = { refreshed = true }, onError = g.onError)
        g.await { refreshed }
        val code = mine.qrCode.value!!
        assertNotEquals(old, code.share_code)
        assertEquals("Bob", code.nickname)

        g.asAlice()
        // Encoding then decoding checks that the share code survives the QR image unchanged; the
        // decoded text is what the scanner gets.
        val read = QrCodeUtils.decode(QrCodeUtils.encode(code.share_code))!!
        val scanner = QrScannerViewModel(g.factory, g.accounts)
        var opened: ProfileNavigationRequest? = null
        // The navigation request is built inside onSuccess from the scanned profile, so opened
        // stays null until the lookup returns.
        scanner.scanQrCode(read, onSuccess = { opened = scanner.createProfileRequest(it) }, onError = g.onError)
        g.await { opened != null }
        // Alice has not added Bob, so NOT_FRIEND is expected; seed carries the nickname from the
        // scan.
        assertEquals(listOf(g.bob, ProfileOrigin.QR_SCAN, RelationshipState.NOT_FRIEND, "Bob"),
            listOf(opened!!.userId, opened!!.origin, opened!!.relationship, opened!!.seed!!.nickname))
    }

    /** A code no longer issued counts as expired; one's own code goes to onSelfScan; neither opens a profile. */
    @Test
    fun expiredAndOwnCodesGoToTheirOwnCallbacks() {
        // No account switch is made here, so this code belongs to the same account that scans it
        // below.
        val mine = MyQrCodeViewModel(g.factory, g.accounts, ConfigManager(g.context))
        g.await { mine.qrCode.value != null }
        val scanner = QrScannerViewModel(g.factory, g.accounts)
        val seen = mutableListOf<String>()
        val onProfile: (QrProfileDto) -> Unit = { seen += "profile" }
        // Waiting for one entry before the second scan fixes the order, so the list can be
        // compared as expired then self.
        scanner.scanQrCode("NOSUCHCODE", onProfile, onSelfScan = { seen += "self" }, onExpired = { seen += "expired" })
        g.await { seen.size == 1 }
        scanner.scanQrCode(mine.qrCode.value!!.share_code, onProfile, onSelfScan = { seen += "self" }, onExpired = { seen += "expired" })
        g.await { seen.size == 2 }
        assertEquals(listOf("expired", "self"), seen)
    }
}
