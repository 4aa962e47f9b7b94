/*
 * Turns a push-notification target into navigation for the signed-in account. It first checks that
 * someone is logged in and that the target was recorded for that same account, then branches on
 * the target kind. Call kinds go to the call view model or are only acknowledged, request kinds
 * open a fixed list screen, and conversation kinds wait on a database flow until the conversation
 * row can be resolved. Before each navigate call it waits on awaitCurrentEntryResumed and then
 * rereads the user id. Most exits, errors included, consume the request id on PushDeeplinkBus.
 */
package com.example.ppim

import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.push.PushDeeplinkBus
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.CallViewModel
import com.example.ppim.util.L
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun handlePushDeeplink(
    target: PushDeeplinkBus.Target,
    accountManager: AccountManager,
    callViewModel: CallViewModel,
    navController: NavHostController,
    databaseProvider: DatabaseProvider
) {
    try {
        // This exit does not consume the target, so it stays on the bus unconsumed.
        if (accountManager.token == null) {
            L.d("PUSH-DEEPLINK: 未登录,推迟到登录后再跳(目标已 replay 缓存)")
            return
        }
        val currentOwner = accountManager.userId
        // A null user id counts as a mismatch, so a target recorded for another account is dropped
        // rather than opened under the current one.
        if (currentOwner == null || target.ownerAccountId != currentOwner) {
            L.w("PUSH-DEEPLINK: 账号已变化,丢弃旧通知目标")
            PushDeeplinkBus.consume(target.navigationRequestId)
            return
        }
        when (target.kind) {
            PushDeeplinkBus.Kind.CALL_INVITE -> {
                L.d("PUSH-DEEPLINK: 通话邀请 callId=${target.callId}")
                // No navigation happens here; the call view model is asked to restore the active
                // call, and then the target is consumed.
                callViewModel.restoreActiveCallWithRetry(true)
                PushDeeplinkBus.consume(target.navigationRequestId)
            }
            PushDeeplinkBus.Kind.CALL_MISSED -> {
                // A missed call only logs and consumes the target; nothing is opened.
                L.d("PUSH-DEEPLINK: 未接来电 callId=${target.callId} callerId=${target.callerId}")
                PushDeeplinkBus.consume(target.navigationRequestId)
            }
            PushDeeplinkBus.Kind.FRIEND_REQUEST -> {
                L.d("PUSH-DEEPLINK: 好友申请 requestId=${target.requestId} → 新的朋友")
                // awaitCurrentEntryResumed can suspend, so the user id is compared again once it
                // returns, in case the account changed meanwhile.
                awaitCurrentEntryResumed(navController)
                if (accountManager.userId != currentOwner) {
                    PushDeeplinkBus.consume(target.navigationRequestId)
                    return
                }
                // launchSingleTop keeps a second copy of the screen from stacking when it is
                // already on top.
                navController.navigate(Screen.NewFriends.createRoute(0)) {
                    launchSingleTop = true
                }
                PushDeeplinkBus.consume(target.navigationRequestId)
            }
            PushDeeplinkBus.Kind.GROUP_INVITE -> {
                L.d("PUSH-DEEPLINK: 群邀请 requestId=${target.requestId} → 群请求")
                awaitCurrentEntryResumed(navController)
                if (accountManager.userId != currentOwner) {
                    PushDeeplinkBus.consume(target.navigationRequestId)
                    return
                }
                navController.navigate(Screen.GroupRequests.route) {
                    launchSingleTop = true
                }
                PushDeeplinkBus.consume(target.navigationRequestId)
            }
            // Opens the same group-requests screen as GROUP_INVITE.
            PushDeeplinkBus.Kind.GROUP_APPLY_PENDING -> {
                L.d("PUSH-DEEPLINK: 入群审批待办 requestId=${target.requestId} → 群请求")
                awaitCurrentEntryResumed(navController)
                if (accountManager.userId != currentOwner) {
                    PushDeeplinkBus.consume(target.navigationRequestId)
                    return
                }
                navController.navigate(Screen.GroupRequests.route) {
                    launchSingleTop = true
                }
                PushDeeplinkBus.consume(target.navigationRequestId)
            }
            PushDeeplinkBus.Kind.SYSTEM,
            PushDeeplinkBus.Kind.CONVERSATION,
            PushDeeplinkBus.Kind.GROUP_INVITE_ACCEPTED -> {
                val conversationDao = databaseProvider.conversationDao()
                // Picks a flow filtered by currentOwner: SYSTEM uses the owner's system
                // conversation, convType 1 needs a positive numeric groupId, and convType 0 or 2
                // needs a positive numeric convId. For example, convId "42" with convType 0
                // observes conversation 42, while "0", "-3" or "abc" leave the flow null.
                val conversationFlow = when {
                    target.kind == PushDeeplinkBus.Kind.SYSTEM ->
                        conversationDao.observeOwnedSystemConversation(currentOwner)
                    target.convType == 1 -> {
                        val groupId = target.groupId?.toIntOrNull()
                        if (groupId == null || groupId <= 0) null
                        else conversationDao.observeOwnedGroupConversation(groupId, currentOwner)
                    }
                    target.convType == 0 || target.convType == 2 -> {
                        val convId = target.convId.toIntOrNull()?.takeIf { it > 0 }
                        convId?.let {
                            conversationDao.observeOwnedConversation(
                                it,
                                target.convType,
                                currentOwner
                            )
                        }
                    }
                    else -> null
                }
                // A null flow means the target names no usable conversation, so it is consumed and
                // dropped.
                if (conversationFlow == null) {
                    L.w("PUSH-DEEPLINK: 拒绝非法会话目标 convType=${target.convType}")
                    PushDeeplinkBus.consume(target.navigationRequestId)
                    return
                }
                // A null result, for example once 30 seconds (30_000 ms) pass, consumes the target
                // and tells the user to open the conversation from the list.
                val resolution = withTimeoutOrNull(30_000) {
                    resolvePushConversation(conversationFlow, accountManager, currentOwner)
                } ?: run {
                    L.w("PUSH-DEEPLINK: 等待目标会话超时，停止迟到跳转")
                    PushDeeplinkBus.consume(target.navigationRequestId)
                    PPToastManager.showWarning("会话尚未同步，请稍后从会话列表打开")
                    return
                }
                if (resolution.accountChanged) {
                    L.w("PUSH-DEEPLINK: 等待会话期间账号已变化,丢弃旧通知目标")
                    PushDeeplinkBus.consume(target.navigationRequestId)
                    return
                }
                // A resolution without a conversation returns here without consuming the target.
                val conversation = resolution.conversation ?: return
                awaitCurrentEntryResumed(navController)
                if (accountManager.userId != currentOwner) {
                    PushDeeplinkBus.consume(target.navigationRequestId)
                    return
                }
                // 备注优先，其次会话名；都为空白时不传标题
                val displayName = conversation.remark.takeUnless { it.isNullOrBlank() } ?: conversation.name
                // navigateToChat reports whether the navigator accepted the request; the target is
                // consumed either way, and only a rejection shows an error toast.
                val navigated = navController.navigateToChat(
                    conversation.id.toString(),
                    conversation.type,
                    displayName.takeUnless { it.isNullOrBlank() },
                    target.msgId
                )
                PushDeeplinkBus.consume(target.navigationRequestId)
                if (!navigated) {
                    L.w("PUSH-DEEPLINK: 导航器未接受通知跳转")
                    PPToastManager.showError("无法打开通知，请稍后重试")
                }
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the general handler, so a cancelled coroutine is not
        // reported as a failure and does not consume its target.
        throw error
    } catch (error: Exception) {
        // Any other exception consumes the target like the normal exits and shows a generic error
        // toast.
        L.e("PUSH-DEEPLINK: 处理通知跳转失败", error)
        PushDeeplinkBus.consume(target.navigationRequestId)
        PPToastManager.showError("无法打开通知，请稍后重试")
    }
}
