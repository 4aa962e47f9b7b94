/*
 * Submits user bug reports in two phases, upload then confirm, and keeps a persisted pending
 * record per user and device so an unfinished confirmation can be retried later. submitBugReport
 * checks the signed-in account, takes a per-owner mutex and hands off to submitBugReportLocked.
 * That method first settles any earlier pending record, then saves a new record, packages the zip
 * with BugReportPackager, uploads it and confirms it. startPendingConfirmationRecovery watches
 * account changes and runs recoverPendingConfirmation under the same mutex. confirmPending checks
 * the account before and after its network call and turns the server reply into a ConfirmAttempt.
 */
package com.example.ppim.data.repository

import android.content.Context
import android.os.Build
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.PublicApiService
import com.example.ppim.data.remote.dto.ClientLogConfirmRequest
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Example: (5, "t", 5, "t") is true, (5, "t", 5, "u") is false, and any expected id of 0 or less,
 * or a blank expected token, is false whatever the current values are.
 */
fun isBugReportOwnerUnchanged(
    expectedUserId: Int,
    expectedToken: String,
    actualUserId: Int?,
    actualToken: String?
): Boolean =
    expectedUserId > 0 &&
        expectedToken.isNotBlank() &&
        actualUserId == expectedUserId &&
        actualToken == expectedToken

/**
 * The lock map and recovery flag are instance fields, so mutual exclusion only holds between calls
 * on the same instance.
 */
@Singleton
class BugReportRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val publicApi: PublicApiService,
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager,
    private val applicationScope: CoroutineScope
) {
    /**
     * Records are looked up by user id and device id; save and clear report success as a Boolean,
     * and each caller checks it.
     */
    private val pendingStore = PendingBugReportConfirmationStore(context)
    /**
     * One mutex per user and device pair, created on first use and never removed. Submission and
     * recovery share it, so they never confirm the same record at once.
     */
    private val ownerLocks = ConcurrentHashMap<SubmissionOwner, Mutex>()
    /**
     * Makes sure the recovery collector is launched at most once per instance.
     */
    private val recoveryStarted = AtomicBoolean(false)

    /** 将日志与崩溃报告打包为 zip 上传，成功后确认该故障报告，返回服务端的日志 ID。
     *  同一账号与设备的提交互斥执行；账号在提交期间变化时不会继续上传或确认。 */
    suspend fun submitBugReport(description: String): Result<String> = withContext(Dispatchers.IO) {
        // On the JVM the coroutine cancellation exception is
        // java.util.concurrent.CancellationException, so the rethrow in getOrElse keeps
        // cancellation working instead of turning it into a failed Result.
        runCatching {
            // return@withContext leaves from inside runCatching, so a signed-out user gets a
            // failure before any lock is taken.
            val account = accountManager.currentAccount
                ?.takeIf { it.userId > 0 && it.token.isNotBlank() }
                ?: return@withContext Result.failure(IllegalStateException("请先登录后再提交故障报告"))
            // The user id and token are captured before waiting on the lock, because the account
            // may change while the caller waits.
            val submissionUserId = account.userId
            val submissionToken = account.token
            val deviceId = DeviceUtils.getDeviceId(context)
            val lock = ownerLock(submissionUserId, deviceId)
            lock.withLock {
                // Checked again after the lock is taken, because another submission may have held
                // it for a long time.
                if (!isBugReportOwnerUnchanged(
                        expectedUserId = submissionUserId,
                        expectedToken = submissionToken,
                        actualUserId = accountManager.userId,
                        actualToken = accountManager.token
                    )
                ) {
                    return@withContext Result.failure(accountChangedBeforeSubmission())
                }
                submitBugReportLocked(
                    description = description,
                    submissionUserId = submissionUserId,
                    submissionToken = submissionToken,
                    deviceId = deviceId
                )
            }
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            L.e("[BugReport] 提交失败", e)
            Result.failure(e)
        }
    }

    /**
     * The caller must hold the owner lock for this user and device.
     */
    private suspend fun submitBugReportLocked(
        description: String,
        submissionUserId: Int,
        submissionToken: String,
        deviceId: String
    ): Result<String> {
        // The hash lets a retry with identical text be recognised through the stored
        // descriptionFingerprint.
        val descriptionHash = sha256Hex(description)

        var pending = pendingStore.get(submissionUserId, deviceId)

        // An earlier pending confirmation for this account/device is confirmed first.
        // It is reused only when it belongs to the same description; otherwise it is
        // cleared and a new report is created.
        pending?.let { existing ->
            when (val attempt = confirmPending(existing, submissionToken)) {
                is ConfirmAttempt.Confirmed -> {
                    // The record must be cleared before returning, or a later call would try to
                    // confirm it again.
                    if (!pendingStore.clear(existing)) {
                        return Result.failure(pendingCleanupFailed())
                    }
                    if (isSameBugReportSubmission(existing, descriptionHash)) {
                        // Identical content is already confirmed; do not upload it again.
                        return Result.success(attempt.uploadId)
                    }
                    pending = null
                }
                ConfirmAttempt.Discard -> {
                    // When the server discards a record for the same description, the record is
                    // kept, so the new upload reuses its clientLogId.
                    if (!isSameBugReportSubmission(existing, descriptionHash)) {
                        if (!pendingStore.clear(existing)) {
                            return Result.failure(pendingCleanupFailed())
                        }
                        pending = null
                    }
                }
                is ConfirmAttempt.RetryableFailure -> {
                    // The old record stays stored, and no new upload happens until it is confirmed
                    // or discarded.
                    return Result.failure(attempt.error)
                }
            }
        }

        // The record is saved before the upload, so if the process dies afterwards the clientLogId
        // is still there to confirm. If saving fails, nothing is uploaded.
        val submission = pending ?: PendingBugReportConfirmation(
            clientLogId = UUID.randomUUID().toString(),
            userId = submissionUserId,
            deviceId = deviceId,
            descriptionFingerprint = descriptionHash
        ).also {
            if (!pendingStore.save(it)) return Result.failure(pendingSaveFailed())
        }
        val clientLogId = submission.clientLogId
        // If packaging throws, for example at the size limit, the error reaches runCatching in
        // submitBugReport and the saved record stays for a later retry.
        val zipFile = packageLogs(
            description = description,
            deviceId = deviceId,
            userId = submissionUserId.toLong(),
            clientLogId = clientLogId
        )
        try {
            val fileBody = zipFile.asRequestBody("application/zip".toMediaTypeOrNull())
                .let { body -> MultipartBody.Part.createFormData("file", zipFile.name, body) }
            // The server receives compact metadata as its own part, while the zip holds a
            // pretty-printed copy.
            val metaJson = buildMetaJson(description, deviceId, submissionUserId.toLong(), clientLogId, prettyPrint = false)
            val metaBody = metaJson.toRequestBody("application/json".toMediaTypeOrNull())
            val resp = publicApi.uploadClientLog(fileBody, metaBody)
            // Code 0 means success; the upload must also return a non-blank id, although the
            // Result carries the id from the confirmation.
            return if (resp.code == 0) {
                resp.data?.id?.takeIf { it.isNotBlank() }
                    ?: return Result.failure(IllegalStateException("上传失败：服务端未返回日志 ID"))
                when (val confirmation = confirmPending(submission, submissionToken)) {
                    is ConfirmAttempt.Confirmed -> {
                        if (!pendingStore.clear(submission)) {
                            Result.failure(pendingCleanupFailed())
                        } else {
                            Result.success(confirmation.uploadId)
                        }
                    }
                    // After a discard the record is cleared, so the next attempt creates a fresh
                    // clientLogId.
                    ConfirmAttempt.Discard -> {
                        if (!pendingStore.clear(submission)) {
                            Result.failure(pendingCleanupFailed())
                        } else {
                            Result.failure(IllegalStateException("日志已上传，但故障报告不可确认，请重新提交"))
                        }
                    }
                    is ConfirmAttempt.RetryableFailure -> Result.failure(confirmation.error)
                }
            } else {
                // A failed upload keeps the record, so the next submission first tries to confirm
                // it.
                Result.failure(IllegalStateException(resp.msg ?: "上传失败"))
            }
        } finally {
            // Runs on every exit, including exceptions; runCatching keeps a failed delete from
            // replacing the result.
            runCatching { zipFile.delete() }
        }
    }

    fun startPendingConfirmationRecovery() {
        if (!recoveryStarted.compareAndSet(false, true)) return
        applicationScope.launch(Dispatchers.IO) {
            // distinctUntilChanged runs before filterNotNull, so the sequence A, signed out, A
            // triggers recovery twice, while repeated emissions of A trigger it once.
            accountManager.currentAccountFlow
                .map { account -> account?.takeIf { it.userId > 0 && it.token.isNotBlank() }?.let { RecoveryAccount(it.userId, it.token) } }
                .distinctUntilChanged()
                .filterNotNull()
                .collect { account ->
                    if (!BackendRouteHolder.awaitReady()) {
                        L.w("[BugReport] 后端线路未就绪，跳过本次待确认项自动恢复")
                        return@collect
                    }
                    recoverPendingConfirmation(account)
                }
        }
    }

    /**
     * Errors are logged rather than thrown, except cancellation. A retryable failure leaves the
     * record in place for the next account emission or submission.
     */
    internal suspend fun recoverPendingConfirmation(account: RecoveryAccount) {
        val deviceId = DeviceUtils.getDeviceId(context)
        val lock = ownerLock(account.userId, deviceId)
        lock.withLock {
            try {
                // Without a pending record no network call is made.
                val pending = pendingStore.get(account.userId, deviceId) ?: return@withLock
                // Confirms with the token of the account emitted by the account flow.
                when (val result = confirmPending(pending, account.token)) {
                    is ConfirmAttempt.Confirmed -> {
                        if (pendingStore.clear(pending)) {
                            L.i(
                                "[BugReport] 待确认故障报告已自动确认: clientLogId=${pending.clientLogId}, uploadId=${result.uploadId}"
                            )
                        } else {
                            L.e("[BugReport] 自动确认成功，但本地待确认状态清理失败")
                        }
                    }
                    ConfirmAttempt.Discard -> {
                        if (pendingStore.clear(pending)) {
                            L.i("[BugReport] 服务端判定待确认故障报告无效，已清理: clientLogId=${pending.clientLogId}")
                        } else {
                            L.e("[BugReport] 无效待确认故障报告清理失败")
                        }
                    }
                    is ConfirmAttempt.RetryableFailure -> {
                        L.w("[BugReport] 待确认故障报告自动确认失败，保留后续重试", result.error)
                    }
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                L.e("[BugReport] 待确认故障报告自动恢复失败，已保留本地状态", e)
            }
        }
    }

    /**
     * Kotlin's getOrPut on a ConcurrentMap inserts with putIfAbsent, so concurrent callers receive
     * the same Mutex.
     */
    private fun ownerLock(userId: Int, deviceId: String): Mutex =
        ownerLocks.getOrPut(SubmissionOwner(userId, deviceId)) { Mutex() }

    /**
     * The first check stops a request from being sent once another account is active. The second
     * check stops a reply from being applied if the account changed during the call. Network
     * errors become retryable failures, except cancellation.
     */
    private suspend fun confirmPending(
        pending: PendingBugReportConfirmation,
        expectedToken: String
    ): ConfirmAttempt {
        if (!isBugReportOwnerUnchanged(
                expectedUserId = pending.userId,
                expectedToken = expectedToken,
                actualUserId = accountManager.userId,
                actualToken = accountManager.token
            )
        ) {
            return ConfirmAttempt.RetryableFailure(accountChangedBeforeConfirmation())
        }
        val confirmResp = try {
            dynamicRetrofitFactory.resolveApiService()
                .confirmClientLog(ClientLogConfirmRequest(pending.clientLogId))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return ConfirmAttempt.RetryableFailure(
                IllegalStateException("日志已上传，但故障报告未完整确认，请稍后重试", e)
            )
        }
        if (!isBugReportOwnerUnchanged(
                expectedUserId = pending.userId,
                expectedToken = expectedToken,
                actualUserId = accountManager.userId,
                actualToken = accountManager.token
            )
        ) {
            return ConfirmAttempt.RetryableFailure(accountChangedAfterConfirmation())
        }
        // A confirmed reply still needs a non-blank id; otherwise the record is kept as retryable.
        return when (bugReportConfirmationDisposition(confirmResp.code, confirmResp.reason)) {
            BugReportConfirmationDisposition.CONFIRMED -> {
                val id = confirmResp.data?.id?.takeIf { it.isNotBlank() }
                    ?: return ConfirmAttempt.RetryableFailure(
                        IllegalStateException("故障报告已确认，但服务端未返回日志 ID")
                    )
                ConfirmAttempt.Confirmed(id)
            }
            BugReportConfirmationDisposition.DISCARD_PENDING -> ConfirmAttempt.Discard
            BugReportConfirmationDisposition.RETAIN_PENDING -> {
                ConfirmAttempt.RetryableFailure(
                    IllegalStateException(
                        "日志已上传，但故障报告未完整确认：${confirmResp.msg?.takeIf { it.isNotBlank() } ?: "请稍后重试"}"
                    )
                )
            }
        }
    }

    private fun packageLogs(
        description: String,
        deviceId: String,
        userId: Long?,
        clientLogId: String
    ): File {
        // The temporary zip goes in the cache directory under a name built from the current
        // milliseconds. The packager then applies its default 10 MiB limit with local diagnostics
        // included.
        val zipFile = File(context.cacheDir, "bug-report-${System.currentTimeMillis()}.zip")
        val bugReportJson = buildMetaJson(description, deviceId, userId, clientLogId, prettyPrint = true)
        return BugReportPackager.packageReport(
            destination = zipFile,
            logsDir = L.getLogsDir(),
            crashReportsDir = File(context.filesDir, "crash_reports"),
            metadata = bugReportJson
        )
    }

    /**
     * user_id is left out when it is null or not positive; prettyPrint uses an indent of 2.
     */
    private fun buildMetaJson(
        description: String,
        deviceId: String,
        userId: Long?,
        clientLogId: String,
        prettyPrint: Boolean = false
    ): String {
        val obj = JSONObject().apply {
            put("device_id", deviceId)
            put("client_type", 0)
            put("app_version", "1.0.13")
            put("os_version", "Android ${Build.VERSION.RELEASE}")
            put("device_model", Build.MODEL)
            put("severity", 2)
            put("category", "user_report")
            put("description", description)
            put("client_log_id", clientLogId)
            if (userId != null && userId > 0) put("user_id", userId)
        }
        return if (prettyPrint) obj.toString(2) else obj.toString()
    }

    private fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        // Gives 64 lowercase hex characters. Formatter adds 256 to negative bytes, so byte -1
        // becomes "ff" and 10 becomes "0a".
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Confirmed clears the record, Discard clears or reuses it depending on the description, and
     * RetryableFailure always keeps it.
     */
    private sealed interface ConfirmAttempt {
        data class Confirmed(val uploadId: String) : ConfirmAttempt
        data object Discard : ConfirmAttempt
        data class RetryableFailure(val error: Throwable) : ConfirmAttempt
    }

    /**
     * Value equality lets distinctUntilChanged compare accounts by user id and token.
     */
    internal data class RecoveryAccount(val userId: Int, val token: String)

    private data class SubmissionOwner(
        val userId: Int,
        val deviceId: String
    )

    /**
     * The error messages record whether a failure happened before the upload, after the upload but
     * before confirmation, or after confirmation.
     */
    private fun accountChangedBeforeConfirmation(): IllegalStateException =
        IllegalStateException("日志已上传，但提交期间账号状态已变化，故障报告未完整确认，请切回原账号后重新提交")

    private fun accountChangedAfterConfirmation(): IllegalStateException =
        IllegalStateException("故障报告已提交，但提交期间账号状态已变化，确认结果属于原账号，请切回原账号查看")

    private fun accountChangedBeforeSubmission(): IllegalStateException =
        IllegalStateException("提交期间账号状态已变化，尚未开始上传，请重试")

    private fun pendingSaveFailed(): IllegalStateException =
        IllegalStateException("故障报告状态保存失败，尚未开始上传，请稍后重试")

    private fun pendingCleanupFailed(): IllegalStateException =
        IllegalStateException("故障报告已确认，但本地待确认状态清理失败，请稍后重试")
}
