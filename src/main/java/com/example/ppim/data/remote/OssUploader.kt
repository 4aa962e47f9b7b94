/*
 * Uploads a local file or a content Uri to an OSS bucket using STS temporary credentials supplied
 * by the caller. Both put overloads switch to the IO dispatcher, build a PutObjectRequest whose
 * Content-Type comes from uploadObjectMetadata, and get their client from ossClient, which keeps
 * one OSSClient and rebuilds it only when the security_token changes. A ServiceException whose
 * code canCommitAfterOSSServiceError accepts is logged and swallowed so the caller can continue to
 * the commit step, while any other ServiceException propagates. Storage keys reach the log only
 * through LogRedact.
 */
package com.example.ppim.data.remote

import android.content.Context
import android.net.Uri
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.example.ppim.data.remote.dto.FileStsResponse
import com.example.ppim.util.L
import com.example.ppim.util.LogRedact
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 使用 STS 临时凭证将文件上传到 OSS；同一 security_token 复用同一个客户端。 */
@Singleton
class OssUploader
@Inject
constructor(
    @ApplicationContext private val context: Context,
) {
    // The client built for cachedToken; ossClient writes both fields together under its lock, so
    // they stay a matching pair there.
    @Volatile private var cachedOss: OSS? = null

    @Volatile private var cachedToken: String? = null

    // Synchronized so concurrent uploads that arrive with a new token build one client instead of
    // racing to build several.
    @Synchronized
    private fun ossClient(sts: FileStsResponse): OSS {
        val existing = cachedOss
        // Only the token is compared, so an STS response with the same security_token but a
        // different endpoint or key id gets the cached client.
        if (existing != null && sts.security_token == cachedToken) {
            return existing
        }
        val credentialProvider =
            OSSStsTokenCredentialProvider(
                sts.access_key_id,
                sts.access_key_secret,
                sts.security_token,
            )
        val config =
            ClientConfiguration().apply {
                // Values are in milliseconds: 15 s to connect and 60 s per socket read, with up to
                // 2 retries and 3 parallel requests per client.
                connectionTimeout = 15_000
                socketTimeout = 60_000
                maxConcurrentRequest = 3
                maxErrorRetry = 2
            }
        val endpoint =
            if (sts.endpoint.startsWith("http", ignoreCase = true)) {
                sts.endpoint
            } else {
                "https://${sts.endpoint}"
            }
        val client =
            OSSClient(
                context.applicationContext,
                endpoint,
                credentialProvider,
                config,
            )
        // The cache is updated only after the client is built, so a failing constructor leaves the
        // previous client and token in place.
        cachedOss = client
        cachedToken = sts.security_token
        return client
    }

    // Uploads from a filesystem path; the logged size is read from file.length() after the upload.
    suspend fun put(
        file: File,
        storageKey: String,
        sts: FileStsResponse,
        mimeType: String,
    ) = withContext(Dispatchers.IO) {
        val request = PutObjectRequest(sts.bucket, storageKey, file.absolutePath, uploadObjectMetadata(mimeType))
        try {
            ossClient(sts).putObject(request)
            L.d("OSS: put ok key_ref=${LogRedact.storageKey(storageKey)} size=${file.length()}")
        } catch (e: ServiceException) {
            // Only the error codes accepted by canCommitAfterOSSServiceError are treated as
            // success; every other service error reaches the caller.
            if (!canCommitAfterOSSServiceError(e.errorCode)) {
                throw e
            }
            L.w("OSS: object already exists, continue commit key_ref=${LogRedact.storageKey(storageKey)}")
        }
    }

    // Uploads by streaming the Uri; sizeBytes is used only in the log line, shown as -1 when
    // unknown.
    suspend fun put(
        uri: Uri,
        storageKey: String,
        sts: FileStsResponse,
        sizeBytes: Long?,
        mimeType: String,
    ) = withContext(Dispatchers.IO) {
        val request = PutObjectRequest(sts.bucket, storageKey, uri, uploadObjectMetadata(mimeType))
        try {
            ossClient(sts).putObject(request)
            L.d("OSS: uri put ok key_ref=${LogRedact.storageKey(storageKey)} size=${sizeBytes ?: -1}")
        } catch (e: ServiceException) {
            if (!canCommitAfterOSSServiceError(e.errorCode)) {
                throw e
            }
            L.w("OSS: object already exists, continue commit key_ref=${LogRedact.storageKey(storageKey)}")
        }
    }
}
