/*
 * Wraps repository results for the UI as Loading, Success or Error, and converts API envelopes and
 * thrown exceptions into them. It also unpacks a Flow of them into one callback per state.
 * collectResource is built on collectResourceWithCode and drops the code before calling onError.
 */
package com.example.ppim.util

import com.example.ppim.data.remote.dto.ApiResponse
import kotlinx.coroutines.flow.Flow

/**
 * 仓库层返回给界面的结果：加载中 / 成功 / 失败。
 * Error 可带服务端 code，调用方据此区分服务端拒绝与网络失败（网络失败没有 code）。
 */
sealed class Resource<T>(val data: T? = null, val message: String? = null) {
    class Success<T>(data: T?, message: String? = null) : Resource<T>(data, message)

    class Error<T>(message: String, data: T? = null, val code: Int? = null) : Resource<T>(data, message) {
        /**
         * Lets a caller pass a code positionally without data; for example, Error("失败", 401) has
         * null data and code 401.
         */
        constructor(message: String, errorCode: Int?) : this(message, null, errorCode)
    }

    class Loading<T>(data: T? = null) : Resource<T>(data)
}

/** code 0 且有 data 为成功，其余为带服务端 code 的失败。 */
fun <T> ApiResponse<T>.toResource(): Resource<T> =
    if (code == 0 && data != null) Resource.Success(data, msg)
    else Resource.Error(msg ?: "操作失败", code = code)

/** 异常（网络、解析）转为不带 code 的失败。 */
fun <T> Throwable.toResourceError(): Resource<T> = Resource.Error(message ?: "网络错误")

/**
 * The extension toResourceError compiles to a static method that takes the Throwable as its first
 * parameter, which is the same JVM signature as this function, so the distinct JvmName is needed
 * to avoid a clash.
 */
@JvmName("toResourceErrorOf")
fun <T> toResourceError(e: Throwable): Resource<T> = e.toResourceError()

/** 按状态分发到三个回调（可挂起，回调里可再收集下一个请求）；失败只给出文案。 */
suspend fun <T> Flow<Resource<T>>.collectResource(
    onLoading: suspend () -> Unit = {},
    onSuccess: suspend (T) -> Unit = {},
    onError: suspend (String) -> Unit = {},
) = collectResourceWithCode(onLoading, onSuccess) { message, _ -> onError(message) }

/**
 * Needed for the same reason: the extension collectResource compiles to a static method with the
 * Flow as its first parameter, matching this overload's signature.
 */
@JvmName("collectResourceOf")
suspend fun <T> collectResource(
    flow: Flow<Resource<T>>,
    onLoading: suspend () -> Unit = {},
    onSuccess: suspend (T) -> Unit = {},
    onError: suspend (String) -> Unit = {},
) = flow.collectResource(onLoading, onSuccess, onError)

/** 同 collectResource，失败时一并给出服务端 code（网络失败为 null）。 */
suspend fun <T> Flow<Resource<T>>.collectResourceWithCode(
    onLoading: suspend () -> Unit = {},
    onSuccess: suspend (T) -> Unit = {},
    onError: suspend (String, Int?) -> Unit = { _, _ -> },
) {
    // Resources are handled in emission order, and collection suspends while a callback runs, so
    // the next emitted resource waits until the current callback returns.
    collect { resource ->
        when (resource) {
            is Resource.Loading -> onLoading()
            is Resource.Success -> @Suppress("UNCHECKED_CAST") onSuccess(resource.data as T)
            is Resource.Error -> onError(resource.message.orEmpty(), resource.code)
        }
    }
}
