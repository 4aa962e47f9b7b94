package com.example.ppim.ui.viewmodel

import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.QrProfileDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.util.QrCodeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** My QR code (J30) drawn from the share code and refreshed; scanning (J29) reads it back and opens the profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCodeViewModelsTest {
    private val g = FriendsTestGraph()

    @After
    fun tearDown() = g.close()

    @Test
    fun myRefreshedCodeIsDrawnAndScanningItOpensTheProfile() {
        g.answer("GET /ppim/user/my_qrcode", """{"share_code":"S1","qr_url":"u/S1","nickname":"n7"}""")
        val mine = MyQrCodeViewModel(g.factory, g.accounts, ConfigManager(g.context))
        awaitOnMainLooper { mine.qrCode.value != null }
        g.answer("POST /ppim/user/refresh_share_code", """{"share_code":"S2","qr_url":"u/S2"}""")
        var refreshed = false
        mine.refreshShareCode(onSuccess = { refreshed = true }, onError = {})
        awaitOnMainLooper { refreshed }
        assertEquals("S2" to "n7", mine.qrCode.value!!.share_code to mine.qrCode.value!!.nickname)

        val read = QrCodeUtils.decode(QrCodeUtils.encode(mine.qrCode.value!!.share_code))!!
        g.answer("POST /ppim/user/scan_qrcode", """{"id":8,"nickname":"n8","profile_contract_version":2,"is_self":false,"is_friend":false,"is_blocked":false}""")
        val scanner = QrScannerViewModel(g.factory, g.accounts)
        var opened: ProfileNavigationRequest? = null
        scanner.scanQrCode(read, onSuccess = { opened = scanner.createProfileRequest(it) })
        awaitOnMainLooper { opened != null }
        assertTrue(g.take("POST /ppim/user/scan_qrcode").contains("\"share_code\":\"S2\""))
        assertEquals(listOf(8, ProfileOrigin.QR_SCAN, RelationshipState.NOT_FRIEND, "n8"),
            listOf(opened!!.userId, opened!!.origin, opened!!.relationship, opened!!.seed!!.nickname))
    }

    /** Server code 1 is an expired code, 2 the scanner's own; neither opens a profile. */
    @Test
    fun expiredAndOwnCodesGoToTheirOwnCallbacks() {
        val scanner = QrScannerViewModel(g.factory, g.accounts)
        val seen = mutableListOf<String>()
        val onProfile: (QrProfileDto) -> Unit = { seen += "profile" }
        g.answer("POST /ppim/user/scan_qrcode", code = 1)
        scanner.scanQrCode("old", onProfile, onSelfScan = { seen += "self" }, onExpired = { seen += "expired" })
        awaitOnMainLooper { seen.size == 1 }
        g.answer("POST /ppim/user/scan_qrcode", code = 2)
        scanner.scanQrCode("mine", onProfile, onSelfScan = { seen += "self" }, onExpired = { seen += "expired" })
        awaitOnMainLooper { seen.size == 2 }
        assertEquals(listOf("expired", "self"), seen)
    }
}
