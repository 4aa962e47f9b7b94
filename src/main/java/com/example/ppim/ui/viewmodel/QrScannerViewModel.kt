/*
 * Sends a scanned share code to the backend and routes the reply to exactly one of the caller's
 * callbacks, then turns a profile returned on success into a navigation request. scanQrCode runs
 * in viewModelScope, so an in-flight request is cancelled when the ViewModel is cleared.
 * createProfileRequest takes the profile passed to onSuccess and pairs it with the current account
 * id.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.QrProfileDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.resolveRelationshipState
import com.example.ppim.domain.profile.toProfileSeed
import com.example.ppim.util.L
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * ViewModel for the QR Scanner screen.
 * 每次调用时通过 DynamicRetrofitFactory 获取 ApiService.
 */
@HiltViewModel
class QrScannerViewModel @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager
) : ViewModel() {

    /**
     * Evaluated on every access rather than cached, so each scan uses whatever ApiService the
     * factory returns at that moment.
     */
    private val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()

    /**
     * 提交扫描到的分享码到后端，并通过回调返回结果.
     *
     * @param shareCode 二维码中的分享码
     * @param onSuccess 成功时回调 QrProfileDto
     * @param onSelfScan 扫描到自己二维码时回调
     * @param onExpired 二维码已过期时回调
     * @param onError 其他错误时回调
     */
    fun scanQrCode(
        shareCode: String,
        onSuccess: (QrProfileDto) -> Unit,
        onSelfScan: () -> Unit = {},
        onExpired: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                val response = api.scanQrCode(mapOf("share_code" to shareCode))
                // Code 0 means a profile was found, 1 means the code has expired, and 2 means the
                // user scanned their own code; any other code reports the server message, or a
                // fallback text when that message is null.
                when (response.code) {
                    0 -> {
                        val profile = response.data
                        // A success code that carries no data is still reported through onError.
                        if (profile != null) {
                            onSuccess(profile)
                        } else {
                            onError("未找到用户信息")
                        }
                    }
                    1 -> {
                        onExpired()
                    }
                    2 -> {
                        onSelfScan()
                    }
                    else -> {
                        onError(response.msg ?: "扫码失败")
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that clearing the ViewModel is not reported to the
                // user as a network error.
                if (e is CancellationException) throw e
                L.e("QRSCAN: scanQrCode failed", e)
                onError("网络错误，请稍后重试")
            }
        }
    }

    fun createProfileRequest(profile: QrProfileDto): ProfileNavigationRequest? {
        // Returns null when no user id is stored, so callers must handle a missing request.
        val ownerUserId = accountManager.userId ?: return null
        return ProfileNavigationRequest.create(
            ownerAccountId = ownerUserId,
            userId = profile.id,
            origin = ProfileOrigin.QR_SCAN,
            seed = profile.toProfileSeed(),
            relationship = resolveRelationshipState(
                relationshipState = profile.relationship_state,
                contractVersion = profile.profile_contract_version,
                isSelf = profile.is_self,
                isFriend = profile.is_friend,
                isBlocked = profile.is_blocked
            )
        )
    }
}
