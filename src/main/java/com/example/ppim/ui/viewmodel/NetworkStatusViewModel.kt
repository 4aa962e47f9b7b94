package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.ppim.data.AppStatus
import com.example.ppim.data.AppStatusObserver
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/** 消息页标题的连接状态，直接转发单例 AppStatusObserver 的状态。 */
@HiltViewModel
class NetworkStatusViewModel @Inject constructor(
    appStatusObserver: AppStatusObserver
) : ViewModel() {
    val appStatus: StateFlow<AppStatus> = appStatusObserver.appStatus
}
