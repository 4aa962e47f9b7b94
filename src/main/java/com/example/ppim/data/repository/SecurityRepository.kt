/*
 * Wraps the account-security endpoints of ApiService as cold flows covering password change,
 * sessions, login devices, auth logs, security questions, login protection, trusted devices, login
 * challenges, password recovery, bound-phone SMS and privacy settings. Most methods follow one
 * path: emit Loading, call the API, then emit Success when code is 0 (and data is non-null where a
 * payload is expected), or Error with the server message. Any thrown exception is mapped through
 * toResourceError. Nothing runs until a flow is collected, and each collection sends a new
 * request, except a privacy-settings cache hit. The only shared state is a one-entry privacy cache
 * tagged with the user id from AccountManager. getPrivacySettings reads and fills it, and two
 * helpers overwrite or clear it.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.AddTrustedDeviceRequest
import com.example.ppim.data.remote.dto.AuthLogsResponse
import com.example.ppim.data.remote.dto.ChallengeSmsRequest
import com.example.ppim.data.remote.dto.ChallengeSmsResponse
import com.example.ppim.data.remote.dto.ChallengeVerifyRequest
import com.example.ppim.data.remote.dto.DeleteSecurityQuestionsRequest
import com.example.ppim.data.remote.dto.DisableLoginProtectionRequest
import com.example.ppim.data.remote.dto.ForgotPasswordByQuestionRequest
import com.example.ppim.data.remote.dto.ForgotPasswordQuestionsRequest
import com.example.ppim.data.remote.dto.LoginDevicesResponse
import com.example.ppim.data.remote.dto.LoginProtectionDto
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.data.remote.dto.LoginSessionDto
import com.example.ppim.data.remote.dto.PrivacySettingsDto
import com.example.ppim.data.remote.dto.SecurityQuestionsStatusDto
import com.example.ppim.data.remote.dto.SendToBoundRequest
import com.example.ppim.data.remote.dto.SendToBoundResponse
import com.example.ppim.data.remote.dto.SetupSecurityQuestionsRequest
import com.example.ppim.data.remote.dto.TrustedDeviceListDto
import com.example.ppim.data.remote.dto.withNormalizedAuthInput
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 账户安全管理仓库
 * 处理密码修改、登录会话管理、安全问题设置、隐私设置等账户安全操作
 */
@Singleton
class SecurityRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager
) {
    /**
     * This getter runs on every access, so each request uses whatever ApiService the factory
     * resolves at that moment rather than one captured at construction.
     */
    private val api: ApiService get() = dynamicRetrofitFactory.resolveApiService()

    // 隐私设置缓存（多账号安全：绑定 userId，用户切换时自动失效）
    private var cachedPrivacyUserId: Int? = null
    /**
     * These two fields form one cache entry. getPrivacySettings serves the settings only while the
     * current user id equals the id stored here. clearPrivacyCache nulls both fields, while
     * updatePrivacyCache replaces only the settings and keeps the id.
     */
    private var cachedPrivacySettings: PrivacySettingsDto? = null

    // ==================== 密码管理 ====================

    /**
     * 修改密码
     */
    fun changePassword(oldPassword: String, newPassword: String): Flow<Resource<Unit>> = flow {
        // The passwords are sent as a plain map under the keys old_password and new_password. No
        // payload is read, so success depends only on code being 0.
        try {
            // Loading is emitted inside the try before the request, so a collector sees it before
            // the Success or Error that follows.
            emit(Resource.Loading())
            val response = api.changePassword(
                mapOf(
                    "old_password" to oldPassword,
                    "new_password" to newPassword
                )
            )
            if (response.code == 0) {
                L.d("SECURITY: Password changed successfully")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Change password failed: ${response.msg}")
                // If msg is null, the !! throws a NullPointerException. The catch below then turns
                // it into the result of toResourceError instead of a server message.
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Change password exception", e)
            // Network failures, parsing failures and the !! failure above all end here, and
            // toResourceError builds the Error the collector receives.
            emit(e.toResourceError())
        }
    }

    // ==================== 登录会话管理 ====================

    /**
     * 获取所有登录会话
     */
    fun getLoginSessions(): Flow<Resource<List<LoginSessionDto>>> = flow {
        try {
            emit(Resource.Loading())
            val response = api.getLoginSessions()
            // Both conditions are required, so a code of 0 with a null data list is reported as an
            // Error carrying msg, not as an empty success.
            if (response.code == 0 && response.data != null) {
                L.d("SECURITY: Fetched ${response.data.size} login sessions")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Fetch sessions failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Fetch sessions exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 注销指定会话
     */
    fun revokeSession(token: String): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // The session to end is identified by the token passed under the key token. The reply
            // carries no payload, so only code is checked.
            val response = api.revokeSession(mapOf("token" to token))
            if (response.code == 0) {
                L.d("SECURITY: Session revoked")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Revoke session failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Revoke session exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 注销所有其他会话
     */
    fun revokeOtherSessions(): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            val response = api.revokeOtherSessions()
            // As in revokeSession, a non-zero code becomes an Error, and this repository keeps no
            // session state to update either way.
            if (response.code == 0) {
                L.d("SECURITY: All other sessions revoked")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Revoke others failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Revoke others exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 登录设备管理 ====================

    /**
     * 获取登录设备列表
     */
    fun getLoginDevices(limit: Int = 10, offset: Int? = null): Flow<Resource<LoginDevicesResponse>> = flow {
        try {
            emit(Resource.Loading())
            // limit defaults to 10 and offset to null, and both are passed straight through. For
            // example, a third page would be limit 10 with offset 20. This method does no bounds
            // checks and leaves paging rules to the API.
            val response = api.getLoginDevices(limit, offset)
            if (response.code == 0 && response.data != null) {
                // The logged count is items.size of the returned page only, not a total across
                // pages.
                L.d("SECURITY: Fetched ${response.data.items.size} devices")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Fetch devices failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Fetch devices exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 认证日志 ====================

    /**
     * 获取登录认证日志（分页 + 筛选）
     */
    fun getAuthLogs(
        limit: Int = 10,
        offset: Int? = null,
        result: Boolean? = null,
        startTs: Long? = null,
        endTs: Long? = null
    ): Flow<Resource<AuthLogsResponse>> = flow {
        try {
            emit(Resource.Loading())
            // All five filters are forwarded unchanged, and a null filter is passed as null. For
            // example, result = false with both timestamps null sends false plus two nulls,
            // leaving the meaning of null to the API.
            val response = api.getAuthLogs(limit, offset, result, startTs, endTs)
            if (response.code == 0 && response.data != null) {
                L.d("SECURITY: Fetched ${response.data.items.size} auth logs (result=$result, start=$startTs, end=$endTs)")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Fetch auth logs failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Fetch auth logs exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 安全问题 ====================

    /**
     * 获取安全问题状态
     */
    fun getSecurityQuestions(): Flow<Resource<SecurityQuestionsStatusDto>> = flow {
        try {
            emit(Resource.Loading())
            val response = api.getSecurityQuestions()
            if (response.code == 0 && response.data != null) {
                // count is read from the status object only for logging, and the whole DTO goes to
                // the caller.
                L.d("SECURITY: Fetched security questions status, count=${response.data.count}")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Fetch security questions failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Fetch security questions exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 设置安全问题
     */
    fun setupSecurityQuestions(request: SetupSecurityQuestionsRequest): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // The request object is sent exactly as given, and this method does not validate the
            // questions or answers.
            val response = api.setupSecurityQuestions(request)
            if (response.code == 0) {
                L.d("SECURITY: Security questions setup successfully")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Setup security questions failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Setup security questions exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 删除安全问题
     */
    fun deleteSecurityQuestions(request: DeleteSecurityQuestionsRequest): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // As with setup, the request passes through unchanged, and code alone decides success.
            val response = api.deleteSecurityQuestions(request)
            if (response.code == 0) {
                L.d("SECURITY: Security questions deleted")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Delete security questions failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Delete security questions exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 登录保护 ====================

    /**
     * 获取登录保护状态
     */
    fun getLoginProtection(): Flow<Resource<LoginProtectionDto>> = flow {
        try {
            emit(Resource.Loading())
            val response = api.getLoginProtection()
            if (response.code == 0 && response.data != null) {
                // enabled is read from the DTO only for the log line, and the full object is
                // emitted.
                L.d("SECURITY: Login protection status: enabled=${response.data.enabled}")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Fetch login protection failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Fetch login protection exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 启用登录保护
     */
    fun enableLoginProtection(): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // Enabling sends no request body, while disableLoginProtection below requires a
            // DisableLoginProtectionRequest.
            val response = api.enableLoginProtection()
            if (response.code == 0) {
                L.d("SECURITY: Login protection enabled")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Enable login protection failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Enable login protection exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 禁用登录保护
     */
    fun disableLoginProtection(request: DisableLoginProtectionRequest): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // The request passes through unchanged, and a rejected one surfaces as an Error with
            // the server's msg.
            val response = api.disableLoginProtection(request)
            if (response.code == 0) {
                L.d("SECURITY: Login protection disabled")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Disable login protection failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Disable login protection exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 信任设备管理 ====================

    /**
     * 获取信任设备列表
     */
    fun getTrustedDevices(): Flow<Resource<TrustedDeviceListDto>> = flow {
        try {
            emit(Resource.Loading())
            val response = api.getTrustedDevices()
            if (response.code == 0 && response.data != null) {
                // Only items.size is logged. The full TrustedDeviceListDto, including an empty
                // items list, is emitted as Success.
                L.d("SECURITY: Fetched ${response.data.items.size} trusted devices")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Fetch trusted devices failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Fetch trusted devices exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 添加信任设备
     */
    fun addTrustedDevice(deviceKey: String): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // The key is wrapped in AddTrustedDeviceRequest under device_key, whereas
            // removeTrustedDevice hands the bare key to the API.
            val request = AddTrustedDeviceRequest(device_key = deviceKey)
            val response = api.addTrustedDevice(request)
            if (response.code == 0) {
                L.d("SECURITY: Trusted device added: $deviceKey")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Add trusted device failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Add trusted device exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 移除信任设备
     */
    fun removeTrustedDevice(deviceKey: String): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // The bare deviceKey goes to ApiService, which decides how it is placed in the
            // request.
            val response = api.removeTrustedDevice(deviceKey)
            if (response.code == 0) {
                L.d("SECURITY: Trusted device removed: $deviceKey")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Remove trusted device failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Remove trusted device exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 移除所有信任设备
     */
    fun removeAllTrustedDevices(): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // A single call with no argument covers every trusted device, and no per-device result
            // is read.
            val response = api.removeAllTrustedDevices()
            if (response.code == 0) {
                L.d("SECURITY: All trusted devices removed")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Remove all trusted devices failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Remove all trusted devices exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 登录挑战 ====================

    /**
     * 发送登录挑战短信
     */
    fun challengeSendSms(request: ChallengeSmsRequest): Flow<Resource<ChallengeSmsResponse>> = flow {
        try {
            emit(Resource.Loading())
            // The value returned by withNormalizedAuthInput is what gets sent, not request itself,
            // so the API receives the normalized input.
            val response = api.challengeSendSms(request.withNormalizedAuthInput())
            if (response.code == 0 && response.data != null) {
                // phone comes from the response data and is used only in the log.
                L.d("SECURITY: Challenge SMS sent to ${response.data.phone}")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Challenge SMS failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Challenge SMS exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 验证登录挑战
     */
    fun challengeVerify(request: ChallengeVerifyRequest): Flow<Resource<LoginResponse>> = flow {
        try {
            emit(Resource.Loading())
            // This uses the same normalization as challengeSendSms. On success the LoginResponse
            // payload is emitted to the caller, and this repository stores none of it.
            val response = api.challengeVerify(request.withNormalizedAuthInput())
            if (response.code == 0 && response.data != null) {
                L.d("SECURITY: Challenge verify success")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Challenge verify failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Challenge verify exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 忘记密码 ====================

    /**
     * 忘记密码 - 获取安全问题
     */
    fun forgotPasswordGetQuestions(request: ForgotPasswordQuestionsRequest): Flow<Resource<SecurityQuestionsStatusDto>> = flow {
        try {
            emit(Resource.Loading())
            // The result has the same SecurityQuestionsStatusDto type as getSecurityQuestions but
            // comes from the forgot-password endpoint, driven by the caller's request.
            val response = api.forgotPasswordGetQuestions(request)
            if (response.code == 0 && response.data != null) {
                L.d("SECURITY: Got ${response.data.count} security questions for forgot password")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Forgot password get questions failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Forgot password get questions exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 忘记密码 - 通过安全问题重置密码
     */
    fun forgotPasswordByQuestion(request: ForgotPasswordByQuestionRequest): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // Only code is checked, and a success carries no payload and changes no local state.
            val response = api.forgotPasswordByQuestion(request)
            if (response.code == 0) {
                L.d("SECURITY: Forgot password by question success")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Forgot password by question failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Forgot password by question exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 发送短信到绑定手机 ====================

    /**
     * 发送短信到绑定手机（用于安全验证）
     * @param captchaKey 验证码Key
     * @param captchaCode 验证码
     */
    fun sendSmsToBoundForSecurity(
        captchaKey: String,
        captchaCode: String
    ): Flow<Resource<SendToBoundResponse>> = flow {
        try {
            emit(Resource.Loading())
            // scene is fixed to security, so this method can only request that scene. The captcha
            // key and code are passed through as given.
            val request = SendToBoundRequest(
                scene = "security",
                captcha_key = captchaKey,
                captcha_code = captchaCode
            )
            val response = api.sendSmsToBound(request)
            // Success needs both a zero code and non-null data, so a zero code with null data
            // becomes an Error.
            if (response.code == 0 && response.data != null) {
                L.d("SECURITY: SMS sent to bound phone for security")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Send SMS to bound failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Send SMS to bound exception", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 隐私设置 ====================

    /**
     * 获取隐私设置
     * 多账号安全：用户切换时缓存自动失效，强制刷新以确保数据隔离
     */
    fun getPrivacySettings(forceRefresh: Boolean = false): Flow<Resource<PrivacySettingsDto>> = flow {
        // The user id is read once up front and reused for both the cache check and the tag
        // comparison after the request.
        val currentUserId = accountManager.getCurrentUserId()
        // 缓存命中且用户未切换
        if (!forceRefresh && cachedPrivacySettings != null && cachedPrivacyUserId == currentUserId) {
            // A cache hit emits only Success, with no Loading before it and no server message, and
            // returns without touching the network.
            emit(Resource.Success(cachedPrivacySettings!!))
            return@flow
        }
        try {
            // Loading is emitted only on the network path, never on a cache hit.
            emit(Resource.Loading())
            val response = api.getPrivacySettings()
            if (response.code == 0 && response.data != null) {
                // This tags the stored settings with the account, so a later call by a different
                // user misses the cache and refetches.
                // Settings are stored only if the account has not changed since the request began.
                if (accountManager.getCurrentUserId() == currentUserId) {
                    cachedPrivacyUserId = currentUserId
                    cachedPrivacySettings = response.data
                }
                L.d("SECURITY: Fetched privacy settings")
                // The fetched data is emitted even when the account changed during the request and
                // the cache was left untouched.
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("SECURITY: Fetch privacy failed: ${response.msg}")
                // A failed fetch leaves any existing cache entry in place.
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Fetch privacy exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 手动更新隐私设置缓存
     */
    fun updatePrivacyCache(settings: PrivacySettingsDto) {
        // Only the settings are replaced, and the id tag stays as it was. For example, after a
        // stored fetch for user 7, calling updatePrivacyCache(s) means user 7 gets s from the next
        // non-forced call, while user 8 refetches. After clearPrivacyCache the id is null, so the
        // new value is served only while the current id also compares equal to null.
        cachedPrivacySettings = settings
    }

    /**
     * 清除隐私设置缓存
     */
    fun clearPrivacyCache() {
        // Nulling both fields makes the next getPrivacySettings call go to the network even with
        // forceRefresh false, unless updatePrivacyCache runs in between.
        cachedPrivacyUserId = null
        cachedPrivacySettings = null
    }

    /**
     * 更新隐私设置
     * settings 为任意键值对
     */
    fun setPrivacySettings(settings: Map<String, Any>): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // The map is sent as given with arbitrary keys and values, and the cached settings are
            // not updated here. A later non-forced getPrivacySettings therefore returns the
            // earlier values unless updatePrivacyCache or clearPrivacyCache is called.
            val response = api.setPrivacySettings(settings)
            if (response.code == 0) {
                L.d("SECURITY: Privacy settings updated")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("SECURITY: Set privacy failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("SECURITY: Set privacy exception", e)
            // A failure here also leaves the privacy cache unchanged.
            emit(e.toResourceError())
        }
    }
}
