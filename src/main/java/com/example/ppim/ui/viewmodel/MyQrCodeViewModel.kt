package com.example.ppim.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.MyQrCodeResponse
import com.example.ppim.util.L
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的二维码：进入时拉取分享码，可刷新分享码（旧码随之失效）。
 * 每次调用时通过 DynamicRetrofitFactory 获取 ApiService.
 */
@HiltViewModel
class MyQrCodeViewModel @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager,
    private val configManager: ConfigManager
) : ViewModel() {

    private val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()

    private val _qrCode = MutableStateFlow<MyQrCodeResponse?>(null)
    val qrCode: StateFlow<MyQrCodeResponse?> = _qrCode.asStateFlow()

    /** 刷新进行中为 true，页面据此禁用刷新按钮。 */
    var isRefreshing by mutableStateOf(false)
        private set

    init {
        loadMyQrCode()
    }

    private fun loadMyQrCode() {
        viewModelScope.launch {
            try {
                val response = api.getMyQrCode()
                if (response.code == 0 && response.data != null) _qrCode.value = response.data
            } catch (e: Exception) {
                L.e("MYQR: getMyQrCode failed", e)
            }
        }
    }

    fun refreshShareCode(onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (isRefreshing) return
        isRefreshing = true
        viewModelScope.launch {
            try {
                val response = api.refreshShareCode()
                val data = response.data
                if (response.code == 0 && data != null) {
                    // 只换分享码与链接，昵称头像保持不变
                    _qrCode.value = _qrCode.value?.copy(share_code = data.share_code, qr_url = data.qr_url)
                        ?: MyQrCodeResponse(share_code = data.share_code, qr_url = data.qr_url, nickname = null)
                    onSuccess()
                } else {
                    onError(response.msg ?: "刷新失败")
                }
            } catch (e: Exception) {
                L.e("MYQR: refreshShareCode failed", e)
                onError("网络错误，请稍后重试")
            } finally {
                isRefreshing = false
            }
        }
    }
}
