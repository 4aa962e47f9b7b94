/*
 * Every callback first checks stored consent through the static PrivacyConsentManager.isAccepted
 * and returns early without it. In that case isNeedShowNotification returns false, so nothing is
 * shown either. Extras from pass-through, VoIP and notification messages go to
 * CallPushDispatcher.tryHandle. Its Boolean only affects whether a notification is displayed; the
 * other callbacks ignore it. Clicked notifications open MainActivity with the extras attached as
 * JMessageExtra when they are not blank.
 */
package com.example.ppim.push

import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.api.VoipDataMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.example.ppim.MainActivity
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.util.L

/**
 * JPush SDK 回调接收器。
 *
 * 消息语义（IM）：
 * - 透传消息、VoIP 消息与通知 extras：交给 CallPushDispatcher 尝试按来电/通话控制处理
 * - 已作为来电处理的通知消息不展示普通通知
 * - 用户点开通知后由 onNotifyMessageOpened 拉起 MainActivity
 *
 * onRegister 在 JPush SDK 成功获取 RegistrationID 后被调用，
 * 通过 DeviceTokenManager 缓存，并在已登录时上传到服务端。
 */
class PPJPushReceiver : JPushMessageReceiver() {

    /**
     * JPush Registration ID 注册回调，SDK 初始化并分配到 RegistrationID 后触发。
     * @param context 上下文
     * @param registrationId 极光 RegistrationID
     */
    override fun onRegister(context: Context, registrationId: String) {
        if (!isPrivacyReady(context, "onRegister")) return
        L.i("[JPush] onRegister: $registrationId")
        // The ID is cached whether or not the following upload actually sends it.
        DeviceTokenManager.cacheRegistrationId(context, registrationId)
        DeviceTokenManager.uploadIfLoggedIn(context)
    }

    /**
     * 别名（Alias）/ 标签操作结果回调，仅记录日志。
     */
    override fun onAliasOperatorResult(context: Context, msg: JPushMessage) {
        if (!isPrivacyReady(context, "onAliasOperatorResult")) return
        L.d("[JPush] onAliasOperator code=${msg.errorCode} alias=${msg.alias} sequence=${msg.sequence}")
    }

    /**
     * 透传消息（无通知框）到达回调：记录后交给 CallPushDispatcher 处理。
     */
    override fun onMessage(context: Context, msg: CustomMessage) {
        if (!isPrivacyReady(context, "onMessage")) return
        L.d("[JPush] onMessage: ${msg.message} extras=${msg.extra}")
        // The dispatcher result is ignored because a pass-through message displays nothing either
        // way.
        CallPushDispatcher.tryHandle(context, msg.extra)
    }

    /**
     * VoIP 数据消息回调：记录后将 extraData 交给 CallPushDispatcher 处理。
     */
    override fun onVoipMessage(context: Context, msg: VoipDataMessage) {
        if (!isPrivacyReady(context, "onVoipMessage")) return
        L.d("[JPush] onVoipMessage: id=${msg.messageId}")
        // VoIP pushes use the same dispatcher path as pass-through messages, only with extraData
        // as input.
        CallPushDispatcher.tryHandle(context, msg.extraData)
    }

    /**
     * 通知消息展示前的拦截，返回 false 阻止 SDK 展示；已作为来电推送处理的消息不展示。
     */
    override fun isNeedShowNotification(
        context: Context,
        msg: NotificationMessage,
        source: String
    ): Boolean {
        // Returning false without consent suppresses the notification as well as skipping
        // dispatch.
        if (!isPrivacyReady(context, "isNeedShowNotification")) return false
        // Negated: a push consumed as an incoming call or call control returns false and is not
        // shown. Anything else, including unparseable extras or a coordinator failure, is shown.
        return !CallPushDispatcher.tryHandle(context, msg.notificationExtras)
    }

    /**
     * 通知消息（SDK 自动展示到通知栏）到达回调。
     */
    override fun onNotifyMessageArrived(context: Context, msg: NotificationMessage) {
        if (!isPrivacyReady(context, "onNotifyMessageArrived")) return
        L.i("[JPush] onNotifyMessageArrived: ${msg.notificationTitle} extras=${msg.notificationExtras}")
    }

    /**
     * 用户点击通知栏消息时触发。
     * 拉起 MainActivity 并通过 extra（JMessageExtra）传入推送 extras。
     */
    override fun onNotifyMessageOpened(context: Context, msg: NotificationMessage) {
        if (!isPrivacyReady(context, "onNotifyMessageOpened")) return
        L.i("[JPush] onNotifyMessageOpened: ${msg.notificationTitle} extras=${msg.notificationExtras}")

        val intent = Intent(context, MainActivity::class.java).apply {
            action = "com.example.ppim.action.OPEN_PUSH"
            // NEW_TASK is needed because a receiver context is not an Activity. SINGLE_TOP reuses
            // a MainActivity already on top instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Blank extras are not attached, so MainActivity receives no JMessageExtra in that
            // case.
            msg.notificationExtras.takeIf { it.isNotBlank() }?.let { putExtra("JMessageExtra", it) }
        }

        // This only logs; the activity is started either way.
        if (msg.notificationExtras.isBlank()) {
            L.w("[JPush] 点击通知未携带 extras，仅打开 App 首页")
        }
        context.startActivity(intent)
    }

    /**
     * 指令结果回调，仅记录日志。
     */
    override fun onCommandResult(context: Context, msg: CmdMessage) {
        if (!isPrivacyReady(context, "onCommandResult")) return
        L.d("[JPush] onCommandResult: cmd=${msg.cmd} errorCode=${msg.errorCode}")
    }

    private fun isPrivacyReady(context: Context, callback: String): Boolean {
        // Consent is read statically with the callback's context, because this receiver is created
        // by the system and has no injected manager.
        if (PrivacyConsentManager.isAccepted(context)) return true

        // 阻断回调入口，防止在用户尚未同意隐私协议前处理外部推送数据。
        L.w("[JPush] 隐私协议未同意，丢弃 SDK 回调: $callback")
        return false
    }
}
