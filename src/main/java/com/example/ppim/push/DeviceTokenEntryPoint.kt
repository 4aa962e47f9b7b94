/*
 * Each accessor returns whatever the singleton component binds for that type; DeviceTokenManager
 * looks this interface up from the application context on every upload or delete call.
 */
package com.example.ppim.push

import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.DynamicRetrofitFactory
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * [DeviceTokenManager] 是 object，由 Receiver/Application 直接调用，经 Application entry point 取依赖。
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface DeviceTokenEntryPoint {
    fun retrofitFactory(): DynamicRetrofitFactory

    fun accountManager(): AccountManager
}
