/*
 * Hilt entry point in the singleton component. IMApplication uses EntryPointAccessors to pull
 * app-scoped objects from it instead of field injection. Each method returns one binding used only
 * by the post-consent startup path.
 */
package com.example.ppim

import com.example.ppim.data.call.IncomingCallNotification
import com.example.ppim.data.repository.BugReportRepository
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.BuglyInitializer
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface IMApplicationEntryPoint {
    fun notificationHelper(): NotificationHelper
    fun incomingCallNotification(): IncomingCallNotification
    fun buglyInitializer(): BuglyInitializer
    fun jPushInitializer(): JPushInitializer
    fun appLifecycleObserver(): AppLifecycleObserver
    fun bugReportRepository(): BugReportRepository
}
