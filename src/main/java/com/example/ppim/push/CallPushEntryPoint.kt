/*
 * Exposes the singleton IncomingCallCoordinator to code that cannot take constructor injection; it
 * is read through EntryPointAccessors.fromApplication.
 */
package com.example.ppim.push

import com.example.ppim.data.call.IncomingCallCoordinator
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Receiver 由系统实例化，仅通过 Application entry point 获取来电协调器。
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface CallPushEntryPoint {
    fun incomingCallCoordinator(): IncomingCallCoordinator
}
