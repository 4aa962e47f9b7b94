/*
 * Turns a call push payload into a ringing system notification and tracks which call owns the
 * ringing. show checks the remaining ring time and notification permission, then makes sure the
 * channel exists. It builds a CallStyle notification whose tap, full-screen, accept and reject
 * intents all open IncomingCallActivity carrying the payload, posts it under an id derived from
 * callUuid, and then claims SystemCallPresentation ownership. cancel clears that same id and
 * releases ownership when it is given the callId.
 */
package com.example.ppim.data.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.example.ppim.R
import com.example.ppim.ui.call.IncomingCallActivity
import com.example.ppim.util.L
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 来电全屏通知展示：以 `NotificationCompat.CallStyle` 发布来电通知，
 * 并通过 setFullScreenIntent 拉起 [IncomingCallActivity]。
 */
@Singleton
class IncomingCallNotification @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val compatManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

    /**
     * Posts the native ringing notification. Returns false when [remainingMs] is not positive,
     * notifications are not permitted, or posting is denied.
     */
    fun show(payload: CallPushPayload, remainingMs: Long): Boolean {
        // Nothing is posted or claimed when no ring time is left. For example, remainingMs = 0
        // returns false before the channel is touched, as does a disabled app switch or a missing
        // POST_NOTIFICATIONS grant.
        if (remainingMs <= 0 || !hasNotificationPermission()) return false
        // This runs on every show so the channel exists before the first post on O and above.
        // Recreating an existing channel id keeps the sound and vibration already set on it.
        ensureChannel()

        // The three intents differ only by action string, and each gets its own request code from
        // callUuid plus that action.
        val showPendingIntent = activityPendingIntent(payload, "com.example.ppim.action.SHOW_INCOMING_CALL")
        val rejectPendingIntent = activityPendingIntent(payload, "com.example.ppim.action.REJECT_INCOMING_CALL")
        val acceptPendingIntent = activityPendingIntent(payload, "com.example.ppim.action.ACCEPT_INCOMING_CALL")

        val caller = Person.Builder()
            .setName(payload.callerName)
            .setKey(payload.callerId)
            .setImportant(true)
            .build()
        // callType 1 表示视频通话
        val contentText = if (payload.callType == 1) "邀请你视频通话" else "邀请你语音通话"

        // The notification is ongoing and not auto-cancelled, so it stays until cancel or the
        // timeout. The full-screen intent reuses showPendingIntent, so a tap and a full-screen
        // launch open the activity the same way.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setContentTitle(payload.callerName)
            .setContentText(contentText)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    rejectPendingIntent,
                    acceptPendingIntent
                )
            )
            .setContentIntent(showPendingIntent)
            .setFullScreenIntent(showPendingIntent, true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            // 剩余振铃时间到期后由系统自动移除通知
            .setTimeoutAfter(remainingMs)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)

        // O 以下系统没有 channel，需在通知上显式设置提示音/震动
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before O, the builder carries the same ringtone and vibration pattern that
            // ensureChannel puts on the channel.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(VIBRATION_PATTERN)
        }

        val notification = builder.build()
        // This flag is set on the built object and makes the sound repeat until the notification
        // is cancelled or the shade is opened.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val mgr = context.getSystemService(NotificationManager::class.java)!!
                // This case is only logged. The post still goes ahead, and the system shows it as
                // a heads-up instead of launching the activity.
                if (!mgr.canUseFullScreenIntent()) {
                    // 全屏意图权限被关闭时，系统以横幅形式展示来电通知
                    L.w("CALL-PUSH: full-screen intent access disabled; using call heads-up fallback")
                }
            }
            // The id depends only on callUuid, so a second show for the same call replaces the
            // entry, and cancel(callUuid) reaches it without the payload.
            compatManager.notify(CallNotificationIdentity.notificationId(payload.callUuid), notification)
            // Record this call as the current system ring owner.
            SystemCallPresentation.claim(payload.callId)
            return true
        } catch (e: SecurityException) {
            L.w("CALL-PUSH: notification denied: ${e.message}")
            return false
        }
    }

    /**
     * 取消来电通知。`callId` 可空是因为 cancel 仅靠 `callUuid` 即可命中通知
     * 槽位（[CallNotificationIdentity.notificationId]）；`callId` 只用于释放
     * [SystemCallPresentation] 的 ring-owner 声明。
     */
    fun cancel(callUuid: String, callId: String? = null) {
        compatManager.cancel(CallNotificationIdentity.notificationId(callUuid))
        // Without a callId the notification is removed but ownership stays. A callId that is not
        // the current owner releases nothing, so cancelling an older call cannot clear a newer
        // call's claim.
        if (callId != null) {
            SystemCallPresentation.release(callId)
        }
    }

    /**
     * Starts IncomingCallActivity directly with the tap intent's action and payload, with no
     * channel, permission or ownership step. Any RuntimeException from the launch is logged and
     * returned as false.
     */
    fun openForegroundSurface(payload: CallPushPayload): Boolean = try {
        context.startActivity(
            Intent(context, IncomingCallActivity::class.java).apply {
                action = "com.example.ppim.action.SHOW_INCOMING_CALL"
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                CallPushIntentCodec.put(this, payload)
            }
        )
        true
    } catch (e: RuntimeException) {
        L.w("CALL-PUSH: foreground call surface failed: ${e.message}")
        false
    }

    // 每个 action 使用独立的 requestCode，避免三个 PendingIntent 互相覆盖。
    private fun activityPendingIntent(payload: CallPushPayload, action: String): PendingIntent {
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            this.action = action
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            CallPushIntentCodec.put(this, payload)
        }
        // UPDATE_CURRENT makes an existing matching PendingIntent carry the latest payload extras
        // instead of stale ones. IMMUTABLE stops the receiving side from changing them.
        return PendingIntent.getActivity(
            context,
            CallNotificationIdentity.requestCode(payload.callUuid, action),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun hasNotificationPermission(): Boolean {
        // The app-wide switch is checked first. Below Android 13 there is no runtime
        // POST_NOTIFICATIONS permission, so the switch alone decides.
        if (!compatManager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * 创建强提醒通道（IMPORTANCE_HIGH + 提示音 + 震动）。
     */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            CHANNEL_ID, "来电通知", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "语音和视频通话的来电提醒"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
            enableVibration(true)
            vibrationPattern = VIBRATION_PATTERN
            setSound(sound, audioAttrs)
        }
        mgr.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "ppim_incoming_calls_v1"
        /**
         * The pattern is 0 ms off, 1000 ms on, 1000 ms off, and both the channel and the pre-O
         * builder use it.
         */
        private val VIBRATION_PATTERN = longArrayOf(0L, 1000L, 1000L)
    }
}
