package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.BuildConfig
import com.example.ppim.data.remote.ws.ClientUpgradeEvent
import com.example.ppim.data.remote.ws.ManualVersionCheckBus
import com.example.ppim.data.repository.PublicConfigRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 关于页：协议链接与手动检查更新。
 * 有新版本时交给 ManualVersionCheckBus（由主界面弹升级框），否则发出"已是最新"或失败文案。
 */
@HiltViewModel
class AboutViewModel @Inject constructor(
    private val publicConfigRepository: PublicConfigRepository,
    private val manualVersionCheckBus: ManualVersionCheckBus
) : ViewModel() {

    val userAgreementUrl: String = validatedProductLegalDocumentUrl("https://docs.example/terms.html")
    val privacyPolicyUrl: String = validatedProductLegalDocumentUrl("https://docs.example/privacy.html")

    private val _checkingUpdate = MutableStateFlow(false)
    val checkingUpdate: StateFlow<Boolean> = _checkingUpdate.asStateFlow()

    private val _upToDateEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val upToDateEvents: SharedFlow<Unit> = _upToDateEvents.asSharedFlow()

    private val _checkErrorEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val checkErrorEvents: SharedFlow<String> = _checkErrorEvents.asSharedFlow()

    fun checkForUpdate() {
        // 检查中再次点击直接忽略
        if (_checkingUpdate.value) return
        _checkingUpdate.value = true
        viewModelScope.launch {
            try {
                publicConfigRepository.ensureLoaded(forceRefresh = true).fold(
                    onSuccess = { config ->
                        val event = ClientUpgradeEvent.resolve(config.version, BuildConfig.VERSION_CODE)
                        if (event != null) manualVersionCheckBus.emit(event) else _upToDateEvents.emit(Unit)
                    },
                    onFailure = { e -> _checkErrorEvents.emit(e.message ?: "检查更新失败") }
                )
            } finally {
                _checkingUpdate.value = false
            }
        }
    }
}
