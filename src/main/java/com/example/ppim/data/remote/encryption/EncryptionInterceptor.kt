/*
 * Uses one cipher snapshot for both the outgoing body and the incoming response, so the same
 * session id and key cover the whole exchange. The policy check runs first, and a request it marks
 * plain, or one sent with no session, goes out unchanged. A marked request gets the session
 * headers and a sealed body. The response is decrypted only when the server flags it.
 */
package com.example.ppim.data.remote.encryption

import java.security.GeneralSecurityException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * HTTP 会话加密拦截器，位于 [SessionRetryInterceptor] 之后（重试时按新会话重新加密）。
 *
 * 对 [HttpEncryptionPolicy] 判定为 [HttpEncryptionAction.ENCRYPT] 的请求：
 *  - 带上 `X-Session-Id` 与 `X-Encrypted: 1`，请求体（若有）换成 [SessionCipher.encrypt] 的密文；
 *  - 响应带 `X-Encrypted: 1` 时用同一会话快照解密，交还上游的是 JSON 明文；
 *    不带该头的响应（如会话失效的 101001）原样返回。
 * 会话未就绪（惰性握手失败）时请求原样发出，由服务端回 101001 触发重试。
 */
@Singleton
class EncryptionInterceptor @Inject constructor(
    private val cipher: SessionCipher
) : Interceptor {
    companion object {
        const val HEADER_SESSION_ID = "X-Session-Id"
        const val HEADER_ENCRYPTED = "X-Encrypted"
        /**
         * Content type of the sealed body, which is base64 text rather than JSON.
         */
        private val CIPHER_TEXT = "text/plain; charset=utf-8".toMediaType()
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        val path = request.url.encodedPath
        // The policy sees the path and the original body's content type, so multipart uploads and
        // unprefixed paths pass through unchanged.
        if (HttpEncryptionPolicy.action(path, body?.contentType()) != HttpEncryptionAction.ENCRYPT) {
            return chain.proceed(request)
        }
        // No session: the request goes out in plaintext without the session headers.
        val snapshot = cipher.snapshot() ?: return chain.proceed(request)

        val builder = request.newBuilder()
            .header(HEADER_SESSION_ID, snapshot.sessionId)
            .header(HEADER_ENCRYPTED, "1")
        if (body != null) {
            // The whole body is read into memory before sealing.
            val plain = Buffer().also { body.writeTo(it) }.readByteArray()
            val sealed = cipher.encrypt(plain, snapshot.encKey)
            // Keeps the original HTTP method and swaps only the body.
            builder.method(request.method, sealed.toRequestBody(CIPHER_TEXT))
        }
        val response = chain.proceed(builder.build())
        // An unflagged response is passed up unchanged, with its body still unread.
        if (response.header(HEADER_ENCRYPTED) != "1") return response

        // string() consumes the body, so the response is rebuilt with the decrypted plaintext
        // below.
        val sealed = response.body?.string() ?: return response
        val plain = try {
            cipher.decrypt(sealed, snapshot.encKey)
        } catch (e: GeneralSecurityException) {
            // Rethrown as SecurityViolation, an IOException, with the request path as its detail.
            throw SecurityViolation.decryptFailed(path, e)
        }
        return response.newBuilder().body(plain.toResponseBody(JSON)).build()
    }
}
