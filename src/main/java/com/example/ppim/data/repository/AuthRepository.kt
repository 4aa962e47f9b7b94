/*
 * Wraps the authentication and account endpoints (captcha, SMS, registration, password and SMS
 * login, phone binding and change, teen mode, real-name status) as cold flows. Most of these flows
 * emit Loading and then a single Success or Error. Every request reads the `api` getter, which
 * asks DynamicRetrofitFactory for a service each time, so clearing the factory cache in
 * saveLoginInfo affects the next call. Successful logins and registration completion go through
 * saveLoginInfo. It checks the account limit, drops the WebSocket, clears shared state, stores the
 * credentials through AccountManager and then notifies WsManager. Phone binding, bindings and
 * real-name state live in StateFlows, whose epoch-guarded writers apply a result only while
 * AccountManager still reports the same user id and epoch.
 */
package com.example.ppim.data.repository

import android.content.Context
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.BindPhoneRequest
import com.example.ppim.data.remote.dto.BindPhoneResponse
import com.example.ppim.data.remote.dto.BindingsResponse
import com.example.ppim.data.remote.dto.CancelRegisterRequest
import com.example.ppim.data.remote.dto.ChangePhoneStep1Request
import com.example.ppim.data.remote.dto.ChangePhoneStep2Request
import com.example.ppim.data.remote.dto.CompleteRegisterRequest
import com.example.ppim.data.remote.dto.ImageCaptchaResponse
import com.example.ppim.data.remote.dto.LoginRequest
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.data.remote.dto.PhoneBindingStatus
import com.example.ppim.data.remote.dto.RealNameStatusResponse
import com.example.ppim.data.remote.dto.RealNameVerifyRequest
import com.example.ppim.data.remote.dto.RegisterRealNameRequest
import com.example.ppim.data.remote.dto.RegisterVerifyRequest
import com.example.ppim.data.remote.dto.RegisterVerifyResponse
import com.example.ppim.data.remote.dto.ResetPasswordRequest
import com.example.ppim.data.remote.dto.SendToBoundRequest
import com.example.ppim.data.remote.dto.SendToBoundResponse
import com.example.ppim.data.remote.dto.SmsLoginRequest
import com.example.ppim.data.remote.dto.SmsSendRequest
import com.example.ppim.data.remote.dto.SmsSendResponse
import com.example.ppim.data.remote.dto.TeenModeRequest
import com.example.ppim.data.remote.dto.VerifyRegisterCaptchaRequest
import com.example.ppim.data.remote.dto.withNormalizedAuthInput
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.push.DeviceTokenManager
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.normalizedAuthInput
import com.example.ppim.util.toResource
import com.example.ppim.util.toResourceError
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * 认证仓库：API 通过 DynamicRetrofitFactory 动态解析
 */
@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager,
    private val wsManager: WsManager
) {

    // ==================== 获取动态 API 服务实例 ====================

    private val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()

    // ==================== 注册 ====================

    /** 获取图形验证码 */
    fun getImageCaptcha(): Flow<Resource<ImageCaptchaResponse>> = flow {
        // Loading goes out before the request, and any Exception from the call or conversion is
        // caught and turned into one Error emission instead of escaping the flow.
        emit(Resource.Loading())
        try {
            val response = api.getImageCaptcha()
            // Here the envelope is converted by toResource, not by the inline `code == 0 && data
            // != null` checks that the other methods use.
            emit(response.toResource())
        } catch (e: Exception) {
            L.e("AUTH: getImageCaptcha error", e)
            emit(e.toResourceError())
        }
    }

    /** 发送验证码（scene 透传，注册时 scene=register） */
    fun sendSmsCaptcha(
        phone: String,
        captchaKey: String,
        captchaCode: String,
        scene: String
    ): Flow<Resource<SmsSendResponse>> = flow {
        emit(Resource.Loading())
        try {
            // 登录/注册场景对输入做归一化
            val rawRequest = SmsSendRequest(
                phone = phone,
                captcha_key = captchaKey,
                captcha_code = captchaCode,
                scene = scene
            )
            // Only the "login" and "register" scenes pass through withNormalizedAuthInput; any
            // other scene value sends phone and captcha fields exactly as the caller gave them.
            val request = if (scene == "login" || scene == "register") {
                rawRequest.withNormalizedAuthInput()
            } else {
                rawRequest
            }
            val response = api.sendSmsCaptcha(request)
            emit(response.toResource())
        } catch (e: Exception) {
            L.e("AUTH: sendSmsCaptcha error", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 发验证码到已绑手机号。
     *
     * 只传 captchaKey/captchaCode/scene，不传手机号。
     */
    fun sendSmsToBound(
        captchaKey: String,
        captchaCode: String,
        scene: String
    ): Flow<Resource<SendToBoundResponse>> = flow {
        emit(Resource.Loading())
        try {
            // The request has no phone field, so the target number comes from the account's bound
            // phone; the number in the response is only logged.
            val response = api.sendSmsToBound(
                SendToBoundRequest(
                    scene = scene,
                    captcha_key = captchaKey,
                    captcha_code = captchaCode
                )
            )
            // Success needs both code 0 and non-null data, so code 0 with null data is still
            // reported as an Error carrying the server message.
            if (response.code == 0 && response.data != null) {
                L.d("AUTH: sendSmsToBound success, phone=${response.data.phone}")
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: sendSmsToBound error", e)
            emit(e.toResourceError())
        }
    }

    /** 取消注册：废弃 register token */
    fun cancelRegister(registerToken: String): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading())
        try {
            // Only the response code decides the outcome, because this endpoint's payload is not
            // read.
            val response = api.cancelRegister(CancelRegisterRequest(registerToken))
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                // The server code is forwarded in the Error so callers can branch on it; several
                // later methods, such as login and resetPassword, pass only the message.
                emit(Resource.Error(response.msg!!, code = response.code))
            }
        } catch (e: Exception) {
            L.e("AUTH: cancel register error", e)
            emit(e.toResourceError())
        }
    }

    /** 注册信息校验 → 返回 register_token + requirements */
    fun verifyRegister(
        username: String,
        nickname: String,
        password: String,
        phone: String,
        authCode: String,
        countryCode: String = "+86"
    ): Flow<Resource<RegisterVerifyResponse>> = flow {
        emit(Resource.Loading())
        try {
            val rawRequest = RegisterVerifyRequest(
                username = username,
                nickname = nickname,
                password = password,
                country_code = countryCode,
                phone = phone,
                auth_code = authCode
            )
            // Normalization is applied to every register-verify request, unlike sendSmsCaptcha,
            // where it depends on the scene.
            val request = rawRequest.withNormalizedAuthInput()
            val response = api.verifyRegister(request)
            val data = response.data
            // 最小必填字段齐全才视为有效响应
            val validData = data?.takeIf {
                !it.register_token.isNullOrBlank() && it.expires_in != null && it.requirements != null
            }
            if (response.code == 0 && validData != null) {
                L.d("AUTH: register verify success, requirements=${validData.requirements}")
                emit(Resource.Success(validData, response.msg))
            } else {
                // The raw data, possibly incomplete, is still attached to the Error, so a caller
                // can inspect fields such as requirements even when validation failed.
                emit(Resource.Error(response.msg!!, data = data, code = response.code))
            }
        } catch (e: Exception) {
            L.e("AUTH: register verify error", e)
            emit(e.toResourceError())
        }
    }

    /** 注册验证码校验 */
    fun verifyRegisterCaptcha(
        registerToken: String,
        captchaKey: String,
        captchaCode: String
    ): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading())
        try {
            val rawRequest = VerifyRegisterCaptchaRequest(
                register_token = registerToken,
                captcha_key = captchaKey,
                captcha_code = captchaCode
            )
            // Token and captcha fields are normalized the same way as the earlier registration
            // step before they are sent.
            val request = rawRequest.withNormalizedAuthInput()
            val response = api.verifyRegisterCaptcha(request)
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!, code = response.code))
            }
        } catch (e: Exception) {
            L.e("AUTH: verify register captcha error", e)
            emit(e.toResourceError())
        }
    }

    /** 注册用实名认证 */
    fun registerRealName(
        registerToken: String,
        realName: String,
        idCard: String
    ): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading())
        try {
            val rawRequest = RegisterRealNameRequest(
                register_token = registerToken,
                real_name = realName,
                id_card = idCard
            )
            // Real-name fields go through the same normalization step as the other registration
            // requests, unlike verifyRealName further down, which sends them unchanged.
            val request = rawRequest.withNormalizedAuthInput()
            val response = api.registerRealName(request)
            if (response.code == 0) {
                L.d("AUTH: registerRealName success")
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!, code = response.code))
            }
        } catch (e: Exception) {
            L.e("AUTH: registerRealName error", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 注册收尾：complete → 保存登录态
     */
    fun completeRegister(registerToken: String): Flow<Resource<LoginResponse>> = flow {
        emit(Resource.Loading())
        try {
            // The session is persisted by saveLoginInfo before Success is emitted, so collectors
            // only see Success once the account is stored. If saveLoginInfo throws, for example at
            // the account limit, the catch emits an Error instead.
            val response = api.completeRegister(CompleteRegisterRequest(registerToken))
            if (response.code == 0 && response.data != null) {
                val data = response.data
                saveLoginInfo(data)
                L.d("AUTH: completeRegister success, userId=${data.id}")
                emit(Resource.Success(data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!, code = response.code))
            }
        } catch (e: Exception) {
            L.e("AUTH: completeRegister error", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 登录 ====================

    /**
     * 查询用户是否需要图形验证码。
     *
     * 失败策略：**fail-closed**
     * - 网络异常 / 非 0 响应码 / 解析异常：一律视为 `needCaptcha=true`
     */
    fun checkNeedCaptcha(username: String): Flow<Resource<Boolean>> = flow {
        emit(Resource.Loading())
        try {
            val response = api.checkLoginCaptcha(normalizedAuthInput(username))
            if (response.code == 0 && response.data != null) {
                // This is the only branch that can produce false; every other outcome, including a
                // thrown exception, emits Success(true), so this flow never emits Error.
                emit(Resource.Success(response.data.need_captcha, response.msg))
            } else {
                // 非 0 响应：fail-closed
                emit(Resource.Success(true))
            }
        } catch (e: Exception) {
            L.e("AUTH: checkNeedCaptcha error", e)
            // 异常：fail-closed，同样视为需要验证码
            emit(Resource.Success(true))
        }
    }

    /** 登录 → 保存登录信息 */
    fun login(
        username: String,
        password: String,
        captchaKey: String? = null,
        captchaCode: String? = null
    ): Flow<Resource<LoginResponse>> = flow {
        emit(Resource.Loading())
        try {
            // 登录前主动断开旧 WS
            wsManager.disconnect()
            // The old WebSocket was dropped just above. From here on, every failure path,
            // including exceptions thrown by saveLoginInfo, reconnects it before emitting Error.
            val rawRequest = LoginRequest(
                username = username,
                password = password,
                captcha_key = captchaKey,
                captcha_code = captchaCode
            )
            val request = rawRequest.withNormalizedAuthInput()
            val response = api.login(request)
            if (response.code == 0 && response.data != null) {
                val data = response.data
                // When isSuccess is false the reply is a challenge: nothing is saved and the
                // WebSocket stays disconnected, yet Success is emitted with the data so the caller
                // can run the second step and later pass the final reply to
                // handleChallengeLoginSuccess.
                if (!data.isSuccess) {
                    // challenge 中间态：需二级验证
                    L.d("AUTH: login need_verification, challenge=${data.challenge_id}")
                } else {
                    // 真正登录成功，保存用户信息（challenge 中间态不调用）
                    saveLoginInfo(data)
                    L.d("AUTH: login success, userId=${data.id}")
                }
                emit(Resource.Success(data, response.msg))
            } else {
                L.d("AUTH: login failed, code=${response.code}, msg=${response.msg}")
                // Reconnecting restores the connection of the session that was active before the
                // attempt; the success path instead reaches wsManager.onLoginCredentialsSaved
                // inside saveLoginInfo.
                wsManager.connect()
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: login error", e)
            wsManager.connect()
            emit(e.toResourceError())
        }
    }

    /** 短信登录 → 保存登录信息 */
    fun loginWithSms(
        phone: String,
        smsCode: String
    ): Flow<Resource<LoginResponse>> = flow {
        emit(Resource.Loading())
        try {
            // 登录前主动断开旧 WS
            wsManager.disconnect()
            // SMS login has no challenge branch here. A code 0 reply with data goes straight to
            // saveLoginInfo, which returns without saving when isSuccess is false, and then
            // Success is emitted while the WebSocket stays disconnected.
            val rawRequest = SmsLoginRequest(phone = phone, sms_code = smsCode)
            val request = rawRequest.withNormalizedAuthInput()
            val response = api.loginWithSms(request)
            if (response.code == 0 && response.data != null) {
                val data = response.data
                saveLoginInfo(data)
                L.d("AUTH: loginWithSms success, userId=${data.id}")
                emit(Resource.Success(data, response.msg))
            } else {
                wsManager.connect()
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: loginWithSms error", e)
            wsManager.connect()
            emit(e.toResourceError())
        }
    }

    /** 忘记密码：重置密码 */
    fun resetPassword(
        phone: String,
        smsCode: String,
        newPassword: String
    ): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading())
        try {
            // Password reset sends its fields without normalization and changes no local account
            // state.
            val response = api.resetPassword(
                ResetPasswordRequest(phone = phone, sms_code = smsCode, new_password = newPassword)
            )
            if (response.code == 0) {
                L.d("AUTH: resetPassword success")
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: resetPassword error", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 绑定手机号 ====================

    /** 绑定手机号 */
    fun bindPhone(
        phone: String,
        smsCode: String
    ): Flow<Resource<BindPhoneResponse>> = flow {
        emit(Resource.Loading())
        try {
            val response = api.bindPhone(
                BindPhoneRequest(phone = phone, sms_code = smsCode)
            )
            if (response.code == 0 && response.data != null) {
                L.d("AUTH: bindPhone success, phone=${response.data.phone}")
                // 同步更新本地 AccountManager 的手机号
                accountManager.updateProfile(phone = phone)
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: bindPhone error", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 更换手机号 ====================

    /**
     * 更换手机号 Step1：校验短信验证码，获取 change_token。
     */
    fun changePhoneStep1(
        smsCode: String
    ): Flow<Resource<String>> = flow {
        emit(Resource.Loading())
        try {
            // Step 1 only trades the SMS code for a change_token. Nothing local changes until
            // changePhoneStep2 succeeds with that token.
            val response = api.changePhoneStep1(
                ChangePhoneStep1Request(smsCode)
            )
            if (response.code == 0 && response.data != null) {
                L.d("AUTH: changePhoneStep1 success")
                emit(Resource.Success(response.data.change_token, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: changePhoneStep1 error", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 更换手机号 Step2：用 change_token + 新手机号 + 新手机号验证码完成换绑
     */
    fun changePhoneStep2(
        changeToken: String,
        newPhone: String,
        smsCode: String
    ): Flow<Resource<BindPhoneResponse>> = flow {
        emit(Resource.Loading())
        try {
            val response = api.changePhoneStep2(
                ChangePhoneStep2Request(
                    change_token = changeToken,
                    new_phone = newPhone,
                    sms_code = smsCode
                )
            )
            if (response.code == 0 && response.data != null) {
                L.d("AUTH: changePhoneStep2 success, phone=${response.data.phone}")
                // As in bindPhone, the stored phone is the newPhone argument rather than the
                // number in the response.
                accountManager.updateProfile(phone = newPhone)
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: changePhoneStep2 error", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 青少年模式 ====================

    // 内存缓存：已加载过的青少年模式值，避免重复请求
    private var cachedTeenMode: Boolean? = null
    /**
     * The cached value is valid only while this id equals AccountManager's current user id, which
     * makes an account switch invalidate it without an explicit clear. Both fields are written
     * together on a successful get or set and cleared together by clearTeenModeCache.
     */
    private var cachedTeenModeUserId: Int? = null

    /** 获取青少年模式状态（带内存缓存，同一账户只请求一次，切换账号后自动失效；forceRefresh=true 强制刷新） */
    fun getTeenMode(forceRefresh: Boolean = false): Flow<Resource<Boolean>> = flow {
        // The user id is read before any request and stored with the result. A value fetched while
        // user 5 is current is tagged 5 even if the account changes during the request, so a later
        // call for user 7 misses the cache and refetches.
        val currentUserId = accountManager.getCurrentUserId()
        // 缓存有效：同一账户 且 有缓存值 且 非强制刷新 → 直接返回
        if (!forceRefresh && cachedTeenMode != null && cachedTeenModeUserId == currentUserId) {
            // A cache hit emits Success with no Loading and no message, and makes no network call.
            emit(Resource.Success(cachedTeenMode!!))
            return@flow
        }
        emit(Resource.Loading())
        try {
            val response = api.getTeenMode()
            if (response.code == 0 && response.data != null) {
                // A failed request leaves any earlier cache untouched; only a successful response
                // replaces it.
                cachedTeenModeUserId = currentUserId
                cachedTeenMode = response.data.teen_mode
                emit(Resource.Success(response.data.teen_mode, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: getTeenMode error", e)
            emit(e.toResourceError())
        }
    }

    /** 设置青少年模式（可附带 smsCode） */
    fun setTeenMode(enable: Boolean, smsCode: String? = null): Flow<Resource<Boolean>> = flow {
        emit(Resource.Loading())
        try {
            // The id is captured before the request, for the same reason as in getTeenMode.
            val currentUserId = accountManager.getCurrentUserId()
            val response = api.setTeenMode(TeenModeRequest(enable = enable, sms_code = smsCode))
            if (response.code == 0 && response.data != null) {
                // The owner id and the value are stored together, as in getTeenMode.
                cachedTeenModeUserId = currentUserId
                // The cache keeps the teen_mode the server returned, which may differ from the
                // requested enable value.
                cachedTeenMode = response.data.teen_mode
                L.d("AUTH: setTeenMode success, teen_mode=${response.data.teen_mode}")
                emit(Resource.Success(response.data.teen_mode, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: setTeenMode error", e)
            emit(e.toResourceError())
        }
    }

    /** 清除青少年模式内存缓存 */
    fun clearTeenModeCache() {
        // After this, the next getTeenMode call goes to the network regardless of forceRefresh.
        cachedTeenMode = null
        cachedTeenModeUserId = null
    }

    // ==================== 绑定聚合 + 手机号绑定状态 ====================

    private val _phoneBindingStatus = MutableStateFlow<PhoneBindingStatus?>(null)
    /**
     * null means the status has not been loaded or was cleared. Values come from
     * fetchBindingsSnapshot, getBindings, getPhoneBindingStatus and handlePhoneBindingEvent.
     */
    val phoneBindingStatus: StateFlow<PhoneBindingStatus?> = _phoneBindingStatus.asStateFlow()

    /**
     * 绑定聚合最新一次成功快照。
     */
    private val _bindingsSnapshot = MutableStateFlow<BindingsResponse?>(null)
    /**
     * Every writer of this snapshot also writes phoneBindingStatus from its phone field;
     * getPhoneBindingStatus writes only the phone status and leaves the snapshot as it was.
     */
    val bindingsSnapshot: StateFlow<BindingsResponse?> = _bindingsSnapshot.asStateFlow()

    /**
     * Unlike the flow methods, this reports outcomes by throwing: CancellationException when no
     * account is active or the account epoch moved, and IllegalStateException on a bad response.
     * Without arguments it binds to the current user id and epoch; passing them ties the fetch to
     * the account the caller started for.
     */
    suspend fun fetchBindingsSnapshot(
        expectedUserId: Int? = null,
        expectedEpoch: Long? = null
    ) {
        val snapshot = accountManager.getAccountEpochSnapshot()
            ?: throw CancellationException("Bindings snapshot without an active account")
        val userId = expectedUserId ?: snapshot.userId
        val epoch = expectedEpoch ?: snapshot.epoch
        // The epoch is checked before the request, after it, and again while applying the result.
        // If user 5 at epoch 3 is replaced while getBindings is in flight, the second check fails
        // and the response is discarded. Because this is a CancellationException, a coroutine
        // caller treats it as cancellation rather than as a failure.
        if (!accountManager.isCurrentAccountEpoch(userId, epoch)) {
            throw CancellationException("Bindings snapshot account generation changed")
        }

        val response = api.getBindings()
        if (!accountManager.isCurrentAccountEpoch(userId, epoch)) {
            throw CancellationException("Bindings snapshot account generation changed")
        }
        val data = response.data
        if (response.code != 0 || data == null) {
            throw IllegalStateException("fetchBindingsSnapshot failed: code=${response.code} msg=${response.msg}")
        }

        // runIfCurrentAccountEpoch reports whether the block ran. On false nothing was written,
        // and the caller gets a CancellationException below.
        val applied = accountManager.runIfCurrentAccountEpoch(userId, epoch) {
            _bindingsSnapshot.value = data
            _phoneBindingStatus.value = data.phone
            // 已绑定时同步本地手机号
            if (data.phone.is_bound) {
                // Only a bound status with a non-null number overwrites the profile phone; an
                // unbound status leaves the stored phone unchanged.
                data.phone.phone?.let { accountManager.updateProfile(phone = it) }
            }
        }
        if (!applied) {
            throw CancellationException("Bindings snapshot account generation changed before apply")
        }
        L.d("AUTH: Bindings snapshot fetched, phone_bound=${data.phone.is_bound}")
    }

    /**
     * 拉取绑定聚合
     */
    fun getBindings(): Flow<Resource<BindingsResponse>> = flow {
        emit(Resource.Loading())
        try {
            // The epoch snapshot is taken before the request. A reply that arrives after an
            // account change is still emitted to the collector but not written to the shared
            // StateFlows. With no active account (null snapshot) nothing is cached, and, unlike
            // fetchBindingsSnapshot, the profile phone is never updated here.
            val snapshot = accountManager.getAccountEpochSnapshot()
            val response = api.getBindings()
            if (response.code == 0 && response.data != null) {
                val data = response.data
                if (snapshot != null) {
                    accountManager.runIfCurrentAccountEpoch(snapshot.userId, snapshot.epoch) {
                        // 更新绑定聚合快照
                        _bindingsSnapshot.value = data
                        // 同步更新手机号绑定状态
                        _phoneBindingStatus.value = data.phone
                    }
                }
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: getBindings error", e)
            emit(e.toResourceError())
        }
    }

    /** 获取手机号绑定状态 */
    fun getPhoneBindingStatus(): Flow<Resource<PhoneBindingStatus>> = flow {
        emit(Resource.Loading())
        try {
            val response = api.getPhoneBindingStatus()
            if (response.code == 0 && response.data != null) {
                // This writer has no epoch check and updates only phoneBindingStatus, so
                // bindingsSnapshot.phone can differ from it until the next bindings fetch.
                _phoneBindingStatus.value = response.data
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: getPhoneBindingStatus error", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 处理手机号绑定变更事件
     */
    fun handlePhoneBindingEvent(
        action: String,
        isBound: Boolean,
        countryCode: String?,
        phone: String?,
        expectedUserId: Int,
        expectedEpoch: Long
    ) {
        // The expected user id and epoch identify the account the event belongs to; an event for
        // an account that is no longer current changes nothing.
        L.d("AUTH: Received phone binding event, action=$action, is_bound=$isBound, country_code=$countryCode, phone=$phone")
        val status = PhoneBindingStatus(
            is_bound = isBound,
            country_code = countryCode,
            phone = phone
        )
        val applied = accountManager.runIfCurrentAccountEpoch(expectedUserId, expectedEpoch) {
            // 手机号绑定状态
            _phoneBindingStatus.value = status
            // 同步更新绑定聚合中的 phone 字段，
            // 使 phoneBindingStatus 与 bindingsSnapshot 保持一致
            val currentBindings = _bindingsSnapshot.value
            // Without a loaded snapshot only phoneBindingStatus is set; the snapshot stays null
            // rather than being built from this single event.
            if (currentBindings != null) {
                _bindingsSnapshot.value = currentBindings.copy(phone = status)
            }
            // An unbind event (isBound false) does not clear the phone stored in the profile.
            if (isBound && phone != null) {
                accountManager.updateProfile(phone = phone)
            }
        }
        // The event is rejected by throwing, even though this function is not suspend, so the
        // caller receives a CancellationException for a stale account.
        if (!applied) {
            throw CancellationException("Phone binding event account generation changed")
        }
    }

    /** 清空绑定状态 */
    fun clearBindingStatus() {
        // Resets all three shared StateFlows, including real-name status, without any epoch check.
        // saveLoginInfo calls this before storing a new account.
        _phoneBindingStatus.value = null
        _bindingsSnapshot.value = null
        _realNameStatus.value = null
    }

    // ==================== 实名认证状态 ====================

    private val _realNameStatus = MutableStateFlow<RealNameStatusResponse?>(null)
    /**
     * getRealNameStatus writes this without an epoch check, while refreshRealNameStatus writes it
     * only under the epoch guard.
     */
    val realNameStatus: StateFlow<RealNameStatusResponse?> = _realNameStatus.asStateFlow()

    /** 获取实名认证状态 */
    fun getRealNameStatus(): Flow<Resource<RealNameStatusResponse>> = flow {
        emit(Resource.Loading())
        try {
            val response = api.getRealNameStatus()
            if (response.code == 0 && response.data != null) {
                _realNameStatus.value = response.data
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: getRealNameStatus error", e)
            emit(e.toResourceError())
        }
    }

    /**
     * This uses the same three-point epoch check as fetchBindingsSnapshot, and a failed response
     * throws IllegalStateException instead of emitting an Error.
     */
    suspend fun refreshRealNameStatus(expectedUserId: Int, expectedEpoch: Long) {
        if (!accountManager.isCurrentAccountEpoch(expectedUserId, expectedEpoch)) {
            throw CancellationException("Real-name refresh account generation changed")
        }
        val response = api.getRealNameStatus()
        if (!accountManager.isCurrentAccountEpoch(expectedUserId, expectedEpoch)) {
            throw CancellationException("Real-name refresh account generation changed")
        }
        if (response.code != 0 || response.data == null) {
            throw IllegalStateException("refreshRealNameStatus failed: code=${response.code} msg=${response.msg}")
        }
        val applied = accountManager.runIfCurrentAccountEpoch(expectedUserId, expectedEpoch) {
            _realNameStatus.value = response.data
        }
        if (!applied) {
            throw CancellationException("Real-name refresh account generation changed before apply")
        }
        L.d("AUTH: Real name status refreshed, verified=${response.data.verified}")
    }

    /** 实名认证 */
    fun verifyRealName(
        realName: String,
        idCard: String
    ): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading())
        try {
            val response = api.verifyRealName(
                RealNameVerifyRequest(
                    real_name = realName,
                    id_card = idCard
                )
            )
            // Success does not refresh realNameStatus, so a caller that needs the new verified
            // state has to call getRealNameStatus or refreshRealNameStatus afterwards.
            if (response.code == 0) {
                L.d("AUTH: verifyRealName success")
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("AUTH: verifyRealName error", e)
            emit(e.toResourceError())
        }
    }

    // ==================== 私有工具 ====================

    /**
     * 保存登录信息（登录/注册成功后调用）
     */
    private suspend fun saveLoginInfo(data: LoginResponse) {
        // Because of this early return, loginWithSms and completeRegister can emit Success for a
        // challenge reply without storing anything.
        if (!data.isSuccess) return  // challenge 中间态不保存

        // 多账号上限保护
        val newUserId = data.id
        // The account limit is checked before any old state is torn down. Hitting the limit
        // therefore leaves the current session intact, and the thrown exception becomes an Error
        // resource in the caller's catch (login's and loginWithSms's reconnect the WS they dropped).
        if (newUserId != null && !accountManager.canAddAccount(newUserId)) {
            // The limit check only runs when the response carries an id. Throwing here leaves the
            // current session intact, because no teardown has happened yet.
            throw Exception("\u5df2\u8fbe\u6700\u5927\u767b\u5f55\u8d26\u6237\u6570\uff0810\uff09\uff0c\u8bf7\u5148\u79fb\u9664\u4e00\u4e2a\u8d26\u6237\u540e\u518d\u6dfb\u52a0\u65b0\u8d26\u6237")
        }

        // 切换账号前清理旧连接与缓存状态
        withContext(Dispatchers.IO) {
            // Order matters in this block. The old connection, the shared binding and real-name
            // state and the factory cache are cleared before the new credentials are written, so
            // the next `api` read resolves through an emptied cache.
            wsManager.disconnect()
            clearBindingStatus()
            dynamicRetrofitFactory.clearCache()

            // access_token, id and username must be present; a null nickname is stored as an empty
            // string.
            accountManager.saveLoginInfo(
                data.access_token!!,
                data.id!!,
                data.username!!,
                data.nickname ?: "",
                0L,
                data.avatar_storage_key,
                dynamicPostEnabled = data.dynamic_post_enabled
            )
            // 通知 WsManager 新凭证已保存
            wsManager.onLoginCredentialsSaved(data.id!!)
            // 重置登出事件标志
            accountManager.resetLogoutEvent()
            // 强制上报极光推送 token
            try {
                // The forced device-token upload runs after the credentials are saved. Its failure
                // is only logged and does not fail the login.
                DeviceTokenManager.uploadIfLoggedIn(context, force = true)
            } catch (e: Exception) {
                L.w("AUTH: \u6781\u5149 token \u4e0a\u62a5\u5f02\u5e38: $e")
            }

            // Logs the number of accounts AccountManager holds after the save.
            L.d("AUTH: Account saved, total accounts: ${accountManager.getAllAccounts().size}")
        }
    }

    /**
     * challenge 二级验证通过后保存登录态。
     */
    suspend fun handleChallengeLoginSuccess(data: LoginResponse) {
        // This completes the second step of a challenge login. Since saveLoginInfo ignores
        // responses whose isSuccess is false, the caller must pass the final successful reply.
        saveLoginInfo(data)
    }
}
