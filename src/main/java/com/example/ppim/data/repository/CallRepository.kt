/*
 * Wraps the call endpoints as suspend functions that return Resource values. Each method builds a
 * request, calls the current ApiService, and treats response code 0 (plus data, where required) as
 * success. A nonzero code, missing data or a thrown exception becomes Resource.Error, carrying the
 * server message or a fixed fallback text. Coroutine cancellation is rethrown rather than reported
 * as an error. fetchActive, fetchState and act first wait on BackendRouteHolder.awaitReady and
 * fail early on false, while precheck, fetchToken and heartbeat call straight through.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.CallActionRequest
import com.example.ppim.data.remote.dto.CallActiveResponse
import com.example.ppim.data.remote.dto.CallPrecheckRequest
import com.example.ppim.data.remote.dto.CallStateResponse
import com.example.ppim.data.remote.dto.CallTokenRequest
import com.example.ppim.data.remote.dto.CallTokenResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 通话 REST Repository：调用通话相关接口，把响应转成 [Resource]。
 */
@Singleton
class CallRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager
) {
    /**
     * Resolved on every access rather than cached, so each request uses whatever ApiService the
     * factory returns at that moment.
     */
    private val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()

    /**
     * Reduces the precheck reply to a yes/no: success needs both code 0 and data.enabled true.
     */
    suspend fun precheck(callType: Int): Resource<Boolean> {
        return try {
            val resp = api.callPrecheck(CallPrecheckRequest(callType))
            // A code-0 reply with null data or enabled false still counts as unavailable and
            // yields the error branch.
            if (resp.code == 0 && resp.data?.enabled == true) {
                Resource.Success(true)
            } else {
                Resource.Error(resp.msg ?: "该通话功能暂不可用")
            }
        } catch (e: CancellationException) {
            // 保留结构化并发取消语义
            throw e
        } catch (e: Exception) {
            L.e("CALL: precheck error", e)
            Resource.Error(e.message ?: "网络错误")
        }
    }

    suspend fun fetchToken(callId: String): Resource<CallTokenResponse> {
        return try {
            val resp = api.callToken(CallTokenRequest(callId))
            // Both conditions are required, so a code-0 reply without a token body is reported as
            // a failure.
            if (resp.code == 0 && resp.data != null) {
                Resource.Success(resp.data, resp.msg)
            } else {
                Resource.Error(resp.msg ?: "获取通话凭证失败")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CALL: fetchToken error", e)
            Resource.Error(e.message ?: "网络错误")
        }
    }

    suspend fun heartbeat(callId: String): Resource<Boolean> {
        return try {
            val resp = api.callHeartbeat(CallTokenRequest(callId))
            // Only the code is checked and any body is ignored; a nonzero code is passed on as
            // errorCode so callers can react to specific server codes.
            if (resp.code == 0) Resource.Success(true)
            else Resource.Error(resp.msg ?: "通话心跳失败", errorCode = resp.code)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logged as a warning with just the message, without the stack trace the other methods
            // log.
            L.w("CALL: heartbeat error: ${e.message}")
            Resource.Error(e.message ?: "网络错误")
        }
    }

    suspend fun fetchActive(): Resource<CallActiveResponse> {
        return try {
            // When awaitReady returns false, the method returns before any request is sent.
            if (!BackendRouteHolder.awaitReady()) {
                return Resource.Error("服务器线路尚未就绪")
            }
            val resp = api.callActive()
            // Unlike fetchState and act, success here needs only code 0, so resp.data is passed to
            // Success even when it is null.
            if (resp.code == 0) {
                Resource.Success(resp.data, resp.msg)
            } else {
                Resource.Error(resp.msg ?: "查询失败")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CALL: fetchActive error", e)
            Resource.Error(e.message ?: "网络错误")
        }
    }

    suspend fun fetchState(callId: String): Resource<CallStateResponse> {
        return try {
            if (!BackendRouteHolder.awaitReady()) {
                return Resource.Error("服务器线路尚未就绪")
            }
            val resp = api.callState(callId)
            if (resp.code == 0 && resp.data != null) {
                Resource.Success(resp.data, resp.msg)
            } else {
                Resource.Error(resp.msg ?: "查询通话状态失败", errorCode = resp.code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CALL: fetchState error", e)
            Resource.Error(e.message ?: "网络错误")
        }
    }

    suspend fun act(callId: String, action: String): Resource<CallStateResponse> {
        return try {
            if (!BackendRouteHolder.awaitReady()) {
                return Resource.Error("服务器线路尚未就绪")
            }
            // The action string is forwarded unchanged; the returned CallStateResponse is the call
            // state after the action.
            val resp = api.callAction(CallActionRequest(callId, action))
            if (resp.code == 0 && resp.data != null) {
                Resource.Success(resp.data, resp.msg)
            } else {
                Resource.Error(resp.msg ?: "通话操作失败", errorCode = resp.code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CALL: action=$action error", e)
            Resource.Error(e.message ?: "网络错误")
        }
    }
}
