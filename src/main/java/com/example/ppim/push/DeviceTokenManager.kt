/*
 * Keeps the push registration ID in private SharedPreferences and reports it to the backend for
 * the signed-in user, skipping a report that would repeat the last successful one. Uploads run on
 * a private IO scope and are serialized by a mutex, so the check against the stored
 * "userId|registrationId" and the write after success cannot interleave. Dependencies are fetched
 * from DeviceTokenEntryPoint on each call. Nothing can be uploaded or deleted until
 * cacheRegistrationId has stored an ID.
 */
package com.example.ppim.push

import android.content.Context
import android.content.SharedPreferences
import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.dto.DeviceTokenDeleteRequest
import com.example.ppim.data.remote.dto.DeviceTokenRegisterRequest
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 推送 RegistrationID 管理。
 *
 * - [cacheRegistrationId]：缓存极光分配的 RegistrationID；
 * - [uploadIfLoggedIn]：已登录且有 ID 时上报 devices/token。同一账号同一 ID 只报一次，
 *   登录 / 切账号时 force 重新上报；
 * - [deleteOnLogout]：登出时用该会话注销 devices/token/delete。
 */
object DeviceTokenManager {
    private const val PREFS_NAME = "ppim_device_token"
    private const val KEY_REGISTRATION_ID = "registration_id"
    /** 最近一次上报成功的 "userId|registrationId"。 */
    private const val KEY_UPLOADED = "uploaded_owner_id"
    /**
     * Sent as the platform field of every register request.
     */
    private const val PLATFORM_ANDROID = 1

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later uploads still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** 启动、极光注册、登录可能同时触发上报，串行后去重判断才可靠。 */
    private val uploadMutex = Mutex()

    /**
     * Only stores the ID and does not upload. A new ID changes the "userId|registrationId" marker,
     * so the next uploadIfLoggedIn reports it even without force.
     */
    fun cacheRegistrationId(context: Context, registrationId: String) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply()
    }

    /** 异步上报，调用方不等待；失败只记日志。 */
    fun uploadIfLoggedIn(context: Context, force: Boolean = false) {
        // The application context is kept so the coroutine does not hold on to an activity or
        // receiver context.
        val appContext = context.applicationContext
        scope.launch {
            try {
                upload(appContext, force)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                L.w("PUSH: 设备 token 上报失败: ${e.message}")
            }
        }
    }

    /**
     * Each guard returns without recording anything, so a later call tries again. For example,
     * user 42 with ID "abc" gives the marker "42|abc"; when the stored marker matches and force is
     * false, nothing is sent.
     */
    private suspend fun upload(context: Context, force: Boolean) = uploadMutex.withLock {
        val prefs = prefs(context)
        val registrationId = prefs.getString(KEY_REGISTRATION_ID, null) ?: return@withLock
        val entryPoint = entryPoint(context)
        val session = entryPoint.accountManager().getAuthSessionSnapshot() ?: return@withLock
        val uploaded = "${session.userId}|$registrationId"
        if (!force && prefs.getString(KEY_UPLOADED, null) == uploaded) return@withLock
        // If the backend route never becomes ready, the upload is skipped and the marker is left
        // unchanged.
        if (!BackendRouteHolder.awaitReady()) return@withLock

        val resp = entryPoint.retrofitFactory().resolveApiService().registerDeviceToken(
            DeviceTokenRegisterRequest(
                registration_id = registrationId,
                platform = PLATFORM_ANDROID,
                device_id = DeviceUtils.getDeviceId(context),
                app_version = DeviceUtils.getAppVersion(),
                // 本客户端能处理来电推送（CallPushDispatcher）
                call_push_capable = true
            )
        )
        // The marker is written only when code is 0. Any other code leaves it as it was, so the
        // next call retries; network errors throw up to the catch in uploadIfLoggedIn.
        if (resp.code == 0) {
            prefs.edit().putString(KEY_UPLOADED, uploaded).apply()
            L.d("PUSH: 设备 token 已上报 user=${session.userId}")
        } else {
            L.w("PUSH: 设备 token 上报业务失败 code=${resp.code} msg=${resp.msg}")
        }
    }

    /** 登出时注销本机 token；异常由调用方兜底。 */
    suspend fun deleteOnLogout(context: Context, session: AuthSessionSnapshot) {
        val prefs = prefs(context)
        // With no cached ID, nothing was registered, so the method returns before touching the
        // marker or the network.
        val registrationId = prefs.getString(KEY_REGISTRATION_ID, null) ?: return
        // 下次登录该账号时重新上报
        prefs.edit().remove(KEY_UPLOADED).apply()
        // Sends the session it was given, not the one AccountManager currently holds, so the
        // delete is made with the session being logged out.
        val resp = entryPoint(context).retrofitFactory().resolveApiService()
            .deleteDeviceToken(DeviceTokenDeleteRequest(registrationId), session)
        // A non-zero code is only logged; the marker has already been cleared in either case.
        if (resp.code != 0) {
            L.w("PUSH: 设备 token 注销业务失败 code=${resp.code} msg=${resp.msg}")
        }
    }

    private fun entryPoint(context: Context): DeviceTokenEntryPoint =
        EntryPointAccessors.fromApplication(context.applicationContext, DeviceTokenEntryPoint::class.java)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
