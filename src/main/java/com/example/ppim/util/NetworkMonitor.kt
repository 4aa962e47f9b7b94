/*
 * Tracks whether the system's default network offers internet capability, as a StateFlow that
 * starts from a one-time check of the active network. A default-network callback registered at
 * construction then overwrites the value: onAvailable sets true, a capability change sets it from
 * that network's INTERNET capability, and a loss re-runs the one-time check.
 */
package com.example.ppim.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 监听系统默认网络是否可用（有 INTERNET 能力）。单例由 Dagger 组件以应用 Context 构造。
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Needs connectivityManager to be set first, since properties initialise in declaration order.
     */
    private val _isNetworkAvailable = MutableStateFlow(currentlyAvailable())

    val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    /** Same flow as [isNetworkAvailable], under the name the main screen reads. */
    val networkAvailability: StateFlow<Boolean> get() = isNetworkAvailable

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _isNetworkAvailable.value = true
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                _isNetworkAvailable.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }

            override fun onLost(network: Network) {
                // Re-checks instead of setting false, so a loss while another network is active
                // still reads true.
                _isNetworkAvailable.value = currentlyAvailable()
            }
        })
    }

    private fun currentlyAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
