/*
 * Handles the signed-in account's lifecycle (logout, deactivation, forced local logout) and its
 * profile calls against the remote API. Each lifecycle path takes the current account as a
 * userId/epoch snapshot and stops that account's sync or socket work. It then clears the shared
 * in-memory caches of the chat, security and auth repositories and asks the account manager to
 * remove or log out that account. Last, it passes the snapshot to a deferred background job that
 * deletes the account's database. The epoch lets each step notice that the same user was activated
 * again in the meantime and skip work meant for the older session. Profile methods either wrap
 * results in Resource or log and rethrow failures.
 */
package com.example.ppim.data.repository

import android.content.Context
import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.AvatarSetRequest
import com.example.ppim.data.remote.dto.DeactivateResponse
import com.example.ppim.data.remote.dto.UserDto
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.domain.model.User
import com.example.ppim.push.DeviceTokenManager
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

@Singleton
class UserRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager,
    private val databaseProvider: DatabaseProvider,
    private val wsManager: WsManager,
    private val chatRepository: dagger.Lazy<ChatRepository>,
    private val securityRepository: dagger.Lazy<SecurityRepository>,
    private val authRepository: dagger.Lazy<com.example.ppim.data.repository.AuthRepository>,
    private val applicationScope: CoroutineScope
     ){
    /**
     * Resolved through the factory on every access rather than cached, so each call uses whatever
     * service the factory returns at that moment.
     */
    private val api: ApiService get() = dynamicRetrofitFactory.resolveApiService()

    /**
     * Runs on applicationScope, so the deletion outlives the caller's coroutine; the ticket's
     * epoch decides whether deletion still applies when the job finally runs.
     */
    private fun scheduleRemovedAccountDatabaseDeletion(
        ticket: AccountEpochSnapshot,
        logLabel: String
    ) {
        applicationScope.launch(Dispatchers.IO) {
            try {
                // 短暂延迟后再删除已移除账户的数据库
                delay(500)
                // Pending send timeouts for this ticket are cancelled and awaited before the
                // database is touched, keeping that work ordered ahead of the delete.
                chatRepository.get().cancelMessageSendTimeoutsForRemovalAndJoin(ticket)
                // False means the ticket no longer matches, which the log below reports as the
                // account having been activated again.
                val deleted = databaseProvider.deleteUserDatabaseIfRemovalTicketCurrent(ticket)
                if (deleted) {
                    L.d("USER: DB deleted for $logLabel ${ticket.userId} (deferred)")
                } else {
                    L.d(
                        "USER: Skip stale DB deletion for $logLabel " +
                            "${ticket.userId}/${ticket.epoch} because the account was activated again"
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so scope cancellation propagates instead of being logged as a failed
                // deletion by the generic catch.
                throw e
            } catch (e: Exception) {
                L.e("USER: Failed to delete DB for $logLabel ${ticket.userId}", e)
            }
        }
    }

    fun removeNonCurrentAccount(userId: Int): Boolean {
        // When the account manager yields no ticket, nothing is scheduled and false is returned.
        val ticket = accountManager.removeNonCurrentAccountAndGetTicket(userId) ?: return false
        scheduleRemovedAccountDatabaseDeletion(ticket, "removed account")
        return true
    }

    /**
     * NonCancellable keeps a cancelled caller from stopping halfway, for example with sync stopped
     * but the account still stored. The result is true only when the account was removed as the
     * current epoch; it is false when there is no session.
     */
    suspend fun logout(): Boolean = withContext(NonCancellable) {
        L.trace("USER", "Logout", "START")
        val session = accountManager.getAuthSessionSnapshot()
        if (session == null) {
            L.d("USER: Logout skipped - no current account")
            return@withContext false
        }
        // Every later step targets this snapshot, so an account switch during the suspending calls
        // below cannot redirect them.
        val owner = AccountEpochSnapshot(session.userId, session.epoch)

        val chatRepo = chatRepository.get()
        // Sync is stopped and joined before the socket and caches are dropped.
        chatRepo.stopSyncForLogoutAndJoin(owner)
        wsManager.disconnectIfCurrentOwner(owner.userId, owner.epoch)

        // 仅当该账户仍是当前 epoch 时才清理内存缓存
        val securityRepo = securityRepository.get()
        val authRepo = authRepository.get()
        // The caches are shared in memory, so clearing them after another account became current
        // would wipe that account's state.
        accountManager.runIfCurrentAccountEpoch(owner.userId, owner.epoch) {
            chatRepo.clearMemoryCache()
            securityRepo.clearPrivacyCache()
            authRepo.clearTeenModeCache()
        }

        L.d("USER: Logout local stop complete | owner=${owner.userId}/${owner.epoch}")

        // 以下步骤失败仅 warn，保证后面的 removeAccount 总能执行
        runCatching {
            DeviceTokenManager.deleteOnLogout(context, session)
        }.onFailure {
            L.w("USER: 极光 token 注销异常 (R4 兜底): $it")
        }

        runCatching {
            // The captured session is passed explicitly rather than relying on whichever account
            // is current by now.
            val resp = api.logout(session)
            if (resp.code != 0) {
                L.w("USER: /user/logout 业务失败 code=${resp.code} msg=${resp.msg} (R4 兜底)")
            }
        }.onFailure {
            L.w("USER: /user/logout 网络异常 (R4 兜底): $it")
        }

        // If the owner stopped being current during the awaits, removal falls back to the
        // non-current path, which still requires the activation epoch to match.
        val removed = accountManager.removeAccountIfCurrentEpoch(owner, false, false)
        if (!removed) {
            val removedNonCurrent =
                accountManager.removeNonCurrentAccountIfActivationEpoch(owner)
            L.d(
                "USER: Logout owner was no longer current for ${owner.userId}/${owner.epoch}; " +
                    "removedNonCurrent=$removedNonCurrent"
            )
        }

        // DB 物理删除在后台延迟执行
        scheduleRemovedAccountDatabaseDeletion(owner, "user")

        L.trace("USER", "Logout", "SUCCESS")
        removed
    }

    /**
     * Pending logout state is set before the request and cleared on every failure path.
     */
    suspend fun deactivateAccount(
        code: String? = null,
        password: String? = null
    ): Result<DeactivateResponse> {
        val session = accountManager.getAuthSessionSnapshot()
            ?: return Result.failure(Exception("无当前账户"))
        val owner = AccountEpochSnapshot(session.userId, session.epoch)

        val userId = owner.userId
        // Two stored accounts give hasNext true and the "switched to another account" message; one
        // account gives the plain "deactivated" message.
        val hasNext = accountManager.getAllAccounts().size > 1
        val nextMessage = if (hasNext) {
            "账户注销完成，已切换至其他账户"
        } else {
            "账户已注销"
        }
        accountManager.preparePendingLogoutState(owner, nextMessage, hasNext)

        return withContext(NonCancellable) {
            try {
                // Only non-null arguments are sent; with both null the body is an empty map.
                val body = buildMap {
                    code?.let { put("code", it) }
                    password?.let { put("password", it) }
                }
                val resp = api.deactivateAccount(body, session)

                // A zero code with no data is still treated as failure.
                if (resp.code != 0 || resp.data == null) {
                    accountManager.clearPendingLogoutState(owner)
                    return@withContext Result.failure(Exception(resp.msg ?: "注销失败"))
                }

                if (accountManager.isCurrentAccountEpoch(owner.userId, owner.epoch)) {
                    chatRepository.get().clearMemoryCache()
                    securityRepository.get().clearPrivacyCache()
                    authRepository.get().clearTeenModeCache()
                }
                // keepLocalData false asks for local data to be discarded along with the logout.
                val eventPublished = accountManager.emitLogoutEvent(
                    reason = "账号已注销",
                    expectedUserId = userId,
                    expectedEpoch = owner.epoch,
                    keepLocalData = false
                )
                // When no event was published but the owner could still be removed as a
                // non-current account, the pending state prepared above is cleared because nothing
                // was published for it.
                if (!eventPublished &&
                    accountManager.removeNonCurrentAccountIfActivationEpoch(owner)
                ) {
                    accountManager.clearPendingLogoutState(owner)
                }
                scheduleRemovedAccountDatabaseDeletion(owner, "deactivated user")
                // Lets other coroutines run before the success result is returned.
                yield()

                L.d("USER: Account deactivated successfully")
            Result.success(resp.data)
        } catch (e: Exception) {
                // Any exception, including one thrown after the request succeeded, rolls back the
                // pending state.
                accountManager.clearPendingLogoutState(owner)
                L.e("USER: Deactivate account error", e)
                Result.failure(e)
            }
        }
    }

    // 强制登出后清理当前账户的本地状态
    suspend fun forceLogoutLocal(reason: String) {
        L.trace("USER", "ForceLogoutLocal", "START reason=$reason")
        // Unlike logout, no server calls are made, and the socket and caches are cleared without
        // an epoch comparison.
        val snapshot = accountManager.getAccountEpochSnapshot()
        if (snapshot == null) {
            L.w("USER: ForceLogoutLocal aborted - no current user")
            return
        }

        val uid = snapshot.userId
        wsManager.disconnect()
        chatRepository.get().clearMemoryCache()
        securityRepository.get().clearPrivacyCache()
        authRepository.get().clearTeenModeCache()

        // Positional arguments: reason, expected user, expected epoch, then two false flags.
        accountManager.emitLogoutEvent(reason, uid, snapshot.epoch, false, false)
        scheduleRemovedAccountDatabaseDeletion(snapshot, "force-logged-out user")

        L.trace("USER", "ForceLogoutLocal", "SUCCESS")
    }

    /**
     * Cold flow: every collection repeats the request and emits Loading followed by exactly one
     * Success or Error.
     */
    fun getMyProfile(): Flow<Resource<User>> = flow {
        L.d("PROFILE: loadProfile start")
        emit(Resource.Loading())
        // 异常时 emit Error
        val result: Resource<User> = try {
            val resp = api.getMyProfile()
            // A non-zero code or missing data takes the Error branch, which uses the server
            // message.
            if (resp.code == 0 && resp.data != null) {
                val user = resp.data.toDomain()
                L.d("PROFILE: loadProfile success id=${user.id} nickname=${com.example.ppim.util.LogRedact.preview(user.nickname, 20)}")
                Resource.Success(user, resp.msg)
            } else {
                L.e("PROFILE: loadProfile failed code=${resp.code} msg=${resp.msg}")
                Resource.Error(resp.msg!!)
            }
        } catch (e: Exception) {
            L.e("USER: getMyProfile Exception", e)
            e.toResourceError()
        }
        emit(result)
    }

    /**
     * A non-zero code becomes an exception carrying the server message. On success the nested
     * data.msg is preferred over the top-level msg. Every exception is logged and rethrown to the
     * caller.
     */
    suspend fun setAvatar(fileId: Int): String? {
        try {
            L.d("USER: Setting avatar with file_id=$fileId")
            val response = api.setAvatar(AvatarSetRequest(fileId))
            
            if (response.code != 0) {
                L.e("USER: Set avatar failed: ${response.msg}")
                throw Exception(response.msg!!)
            }
            
            L.d("USER: Avatar set successfully")
            return response.data?.msg ?: response.msg
        } catch (e: Exception) {
            L.e("USER: Set avatar exception", e)
            throw e
        }
    }

    /**
     * The map is sent unchanged and logged in full; a non-zero code is thrown as an exception with
     * the server message.
     */
    suspend fun updateProfile(profile: Map<String, Any>): String? {
        try {
            L.d("USER: Updating profile: $profile")
            val response = api.updateProfile(profile)
            
            if (response.code != 0) {
                L.e("USER: Update profile failed: ${response.msg}")
                throw Exception(response.msg!!)
            }
            
            L.d("USER: Profile updated successfully")
            return response.msg
        } catch (e: Exception) {
            L.e("USER: Update profile exception", e)
            throw e
        }
    }

    /**
     * Arguments are positional, so their order must match the User constructor; the numeric id
     * becomes a string.
     */
    private fun UserDto.toDomain(): User = User(
        id.toString(),
        username,
        nickname,
        avatar_storage_key,
        sex,
        birthday,
        description
    )
}
