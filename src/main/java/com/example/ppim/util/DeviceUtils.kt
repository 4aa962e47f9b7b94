/*
 * Supplies a stable device id, the device model and the app version. getDeviceId reads the saved
 * id or derives a new one through resolveDeviceId. It writes the id back when the resolution asks
 * for that, then caches it for the rest of the process.
 */
package com.example.ppim.util

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.util.UUID

/**
 * DeviceUtils：提供裝置識別碼（device_id）與裝置型號（device_model）。
 *
 * ## device_id 說明
 * - 優先使用已存放於 SharedPreferences 的 device_id
 * - 否則使用 Android Settings.Secure.ANDROID_ID，若為空則改用隨機 UUID，並寫入 SharedPreferences
 *
 * ## device_model 說明
 * - 使用 Build.MODEL
 */
object DeviceUtils {
    private const val DEVICE_PREFS_NAME = "ppim_device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Volatile lets the unlocked fast-path read see a value written by another thread under the
     * lock.
     */
    @Volatile
    private var cachedDeviceId: String? = null

    /**
     * 取得裝置唯一識別碼，首次取得後快取於記憶體。
     */
    fun getDeviceId(context: Context): String {
        val cached = cachedDeviceId
        if (cached != null) return cached

        synchronized(this) {
            // Double-check under lock
            val doubleChecked = cachedDeviceId
            // A thread that waited on the lock returns the id another thread just resolved instead
            // of resolving again.
            if (doubleChecked != null) return doubleChecked

            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE)
            val resolution = resolveDeviceId(
                persisted = prefs.getString(KEY_DEVICE_ID, null),
                androidId = Settings.Secure.getString(
                    appContext.contentResolver,
                    Settings.Secure.ANDROID_ID,
                ),
                generate = { UUID.randomUUID().toString() },
            )
            if (resolution.shouldPersist) {
                // commit writes synchronously, so the id is stored before it is cached and
                // returned.
                prefs.edit().putString(KEY_DEVICE_ID, resolution.id).commit()
            }
            cachedDeviceId = resolution.id
            return resolution.id
        }
    }

    /**
     * 取得裝置型號（Build.MODEL）。
     */
    fun getDeviceModel(): String = Build.MODEL

    /**
     * 取得目前 App 版本。
     */
    fun getAppVersion(): String = "1.0.13"
}
