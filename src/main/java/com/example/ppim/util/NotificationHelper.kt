/*
 * Posts and cancels the app's Android notifications: chat messages, friend-request and
 * group-invite alerts, and system notices, each on one of three channels that are created once
 * when the singleton is built. Message notifications keep one MessagingStyle per conversation id
 * in one of two concurrent maps. Each new message is appended to that style, and the notification
 * under the conversation's tag is re-posted with the growing history; non-system ones also refresh
 * a shared group summary. Every tap intent passes through putValidatedPushTarget, and each posting
 * method first checks notification permission. The cancel methods clear the matching cached styles
 * along with the posted notifications.
 */
package com.example.ppim.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.example.ppim.MainActivity
import com.example.ppim.R
import com.example.ppim.push.PushIntentContract
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Notification Helper
 * - Message notifications with avatar, sender name, and message preview
 * - Message grouping by conversation
 */
@Singleton
class NotificationHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // Cache MessagingStyle per conversation so subsequent notifications only add one
    // message instead of rebuilding the whole history
    private val messagingStyleCache = ConcurrentHashMap<Int, NotificationCompat.MessagingStyle>()

    // Separate cache for system conversations
    private val systemMessagingStyleCache = ConcurrentHashMap<Int, NotificationCompat.MessagingStyle>()

    /**
     * Runs before the notificationManager property below is initialized, because Kotlin runs
     * initializers in declaration order. createNotificationChannels must therefore get the system
     * service itself and never touch notificationManager.
     */
    init {
        createNotificationChannels()
    }

    /**
     * Compat wrapper used for every notify, cancel and enabled check in this class.
     */
    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Creates the three channels on API 26+, where notifications must name a channel id; below
     * that, the builders' priority values take their place. Re-creating an existing channel id
     * does not change its importance or sound, so edits to those settings here reach only fresh
     * installs.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Default notification ringtone, shared by the message and social channels; the system
            // channel sets no sound of its own.
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // 消息通道 - high importance
            val privateChannel = NotificationChannel(
                "ppim_message",
                "消息通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "私聊和群聊消息通知"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                setSound(defaultSoundUri, audioAttr)
                // Private visibility lets the lock screen show that a message arrived while hiding
                // its content.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }

            // 社交通知通道 - friend requests etc.
            val socialChannel = NotificationChannel(
                "ppim_social",
                "社交通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "好友申请、群邀请等通知"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                setSound(defaultSoundUri, audioAttr)
            }

            // 系统通知通道
            val systemChannel = NotificationChannel(
                "ppim_system",
                "系统通知",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "系统消息和安全提醒"
                enableLights(true)
            }

            // Registers all three channels in one call; their ids are the same literals that the
            // builders below pass in.
            manager.createNotificationChannels(listOf(privateChannel, socialChannel, systemChannel))
        }
    }

    /**
     * On API 33+ this checks only the POST_NOTIFICATIONS runtime grant. On older versions it
     * checks whether the user has turned notifications off for the app.
     */
    fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            notificationManager.areNotificationsEnabled()
        }
    }

    /**
     * Show message notification with MessagingStyle
     * Each conversation has its own notification tag for proper grouping
     *
     * @param senderName Sender's name (displayed for group messages)
     * @param avatarUrl Sender's avatar URL (for notification avatar)
     * @return the result of [publishGuard] when given, otherwise true
     *         (also true when skipped for missing permission).
     */
    suspend fun showMessageNotification(
        ownerAccountId: Int,
        convId: Int,
        convType: Int,
        groupId: Int?,
        msgId: String,
        title: String,
        content: String,
        senderName: String? = null,
        avatarUrl: String? = null,
        publishGuard: ((() -> Unit) -> Boolean)? = null
    ): Boolean {
        // Missing permission returns true rather than false, so callers treat the message as
        // handled and do not retry.
        if (!hasNotificationPermission()) {
            L.d("NotificationHelper: No notification permission")
            return true
        }

        // A convType of 1 is treated as a group chat, both here and when the tap target is built
        // below.
        val isGroup = convType == 1
        val isSystemMessage = NotificationConstants.isSystemConversation(convType)

        // Load sender avatar (must complete before publishGuard / lifecycle check)
        val largeIcon = avatarUrl?.let { loadBitmapFromUrl(it) }
        // A failed or undecodable avatar leaves both largeIcon and iconCompat null, and the
        // notification is then posted without an avatar.
        val iconCompat = largeIcon?.let { IconCompat.createWithBitmap(it) }

        // The local user's Person; MessagingStyle requires one, even though only incoming messages
        // are added here.
        val me = Person.Builder().setName("我").build()
        // Group chats show the real sender, falling back to title when senderName is null; private
        // chats use the conversation title. For example, a group "Team" with sender "Ann" shows
        // Ann.
        val senderPerson = Person.Builder()
            .setName(if (isGroup && senderName != null) senderName else title)
            .apply {
                if (iconCompat != null) {
                    setIcon(iconCompat)
                }
            }
            .build()

        // Plain, non-suspending function, so a publishGuard can invoke it synchronously. For that
        // reason the suspending avatar load above must finish before this point.
        val buildAndPublish =
            fun() {
                // Get or create MessagingStyle for this conversation
                // System conversations use a separate cache
                val cache = if (isSystemMessage) systemMessagingStyleCache else messagingStyleCache
                // Keyed by convId, with system and regular conversations in separate maps so equal
                // ids never share a history. The title and group flag are set only when an entry
                // is first created, and stay until cancelMessageNotification or
                // cancelAllNotifications removes it.
                val messagingStyle = cache.getOrPut(convId) {
                    // also, not apply: MessagingStyle has a member apply(builder) that a lambda
                    // would resolve to.
                    NotificationCompat.MessagingStyle(me).also { style ->
                        // Set conversation title for group chats
                        if (isGroup) {
                            // Only groups get a conversation title; private chats show the sender
                            // Person's name instead.
                            style.setConversationTitle(title)
                            style.setGroupConversation(true)
                        }
                    }
                }

                // Add only the current incoming message to the style
                messagingStyle.addMessage(content, System.currentTimeMillis(), senderPerson)

                // Create intent to open the conversation
                val intent = Intent(context, MainActivity::class.java).apply {
                    // Brings MainActivity to the front of its task, clearing activities above it,
                    // instead of stacking a new copy.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    val message: MutableMap<String, Any?> = mutableMapOf(
                        "type" to "msg",
                        "conv_type" to convType,
                        "msg_id" to msgId
                    )
                    // Groups are addressed by group_id and all other types by conv_id. For
                    // example, convType 1 with groupId 42 yields group_id=42.
                    if (convType == 1) {
                        message["group_id"] = groupId
                    } else {
                        message["conv_id"] = convId
                    }
                    // If the raw map fails validation, the intent keeps only its flags, so a tap
                    // just opens MainActivity.
                    putValidatedPushTarget(this, message, ownerAccountId)
                }
                // convId as request code, together with the per-target data URI, keeps each
                // conversation's PendingIntent separate. FLAG_UPDATE_CURRENT refreshes the extras
                // when the same conversation posts again.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    convId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // The channel is picked from convType by NotificationConstants, so system
                // conversations can land on a different channel than chats.
                val builder = NotificationCompat.Builder(
                    context, NotificationConstants.conversationChannelId(convType)
                )
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setStyle(messagingStyle)  // Group messages by conversation
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(if (isSystemMessage) NotificationCompat.CATEGORY_SYSTEM else NotificationCompat.CATEGORY_MESSAGE)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)

                // Use group for notification stacking (system messages stay separate)
                if (!isSystemMessage) {
                    // Only regular chats join the stack under the summary posted by
                    // showGroupSummary; system messages stay ungrouped.
                    builder.setGroup("ppim_message_group")
                }

                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon)
                }

                try {
                    // Use conversation-specific tag to allow grouping by conv_id
                    notificationManager.notify(NotificationConstants.messageNotificationTag(convId), 0, builder.build())
                    // The summary is refreshed after every regular message, because a group
                    // without a summary would not stack on most launchers.
                    if (!isSystemMessage) {
                        showGroupSummary()
                    }
                    L.d("NotificationHelper: Showed message notification for conv $convId")
                } catch (e: SecurityException) {
                    L.e("NotificationHelper: Failed to show notification", e)
                }
            }
        // The guard receives the publish action and decides whether to run it; its Boolean becomes
        // this method's result.
        return if (publishGuard != null) {
            publishGuard(buildAndPublish)
        } else {
            buildAndPublish()
            // Without a guard, the notification is published and the method always reports true,
            // even if notify threw a SecurityException that was only logged.
            true
        }
    }

    /**
     * Show group summary notification aggregating all message conversations
     */
    private fun showGroupSummary() {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A fixed data URI keeps this PendingIntent distinct from the conversation ones, which
            // also go to MainActivity and one of which could share request code 0.
            data = Uri.parse("ppim-internal://notification/message-summary")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Posted on the message channel with the same group key as the chat notifications, and
        // marked as that group's summary.
        val notification = NotificationCompat.Builder(context, "ppim_message")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("你有新消息")
            .setStyle(NotificationCompat.InboxStyle().setSummaryText("新消息"))
            .setGroup("ppim_message_group")
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()

        try {
            // A fixed tag with id 0, so every call replaces the one summary, and
            // cancelMessageNotification can remove it by the same pair.
            notificationManager.notify("ppim_message_summary", 0, notification)
        } catch (e: SecurityException) {
            L.e("NotificationHelper: Failed to show group summary", e)
        }
    }

    /**
     * Show friend request notification
     */
    fun showFriendRequestNotification(
        ownerAccountId: Int,
        requestId: Int,
        senderName: String,
        message: String?
    ) {
        if (!hasNotificationPermission()) return

        // A null, empty or whitespace-only message falls back to the default request text.
        val text = if (!message.isNullOrBlank()) message else "请求添加你为好友"

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putValidatedPushTarget(
                this,
                mapOf("type" to "friend_request", "request_id" to requestId),
                ownerAccountId
            )
        }
        // The fixed request code 20001 is paired with the fixed notification id 20001 below, so a
        // newer friend request replaces the previously shown one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            20001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "ppim_social")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setContentTitle(senderName)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .build()

        try {
            // Posted without a tag; ids 20001–20003 separate the three social notification kinds
            // from one another.
            notificationManager.notify(20001, notification)
        } catch (e: SecurityException) {
            L.e("NotificationHelper: Failed to show notification", e)
        }
    }

    /**
     * Show friend request result notification
     */
    fun showFriendRequestResultNotification(
        ownerAccountId: Int,
        requestId: Int,
        peerName: String,
        accepted: Boolean
    ) {
        if (!hasNotificationPermission()) return

        val title = "好友申请"
        // The accepted flag picks between the two fixed sentences, each prefixed with the peer
        // name.
        val text = if (accepted) "$peerName 通过了你的好友申请" else "$peerName 拒绝了你的好友申请"

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putValidatedPushTarget(
                this,
                mapOf("type" to "friend_request", "request_id" to requestId),
                ownerAccountId
            )
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            20002,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "ppim_social")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .build()

        try {
            notificationManager.notify(20002, notification)
        } catch (e: SecurityException) {
            L.e("NotificationHelper: Failed to show notification", e)
        }
    }

    /**
     * Show group invitation notification
     */
    fun showGroupInviteNotification(
        ownerAccountId: Int,
        inviteId: Int,
        groupId: Int,
        groupName: String,
        inviterName: String,
        requestDescription: String? = null
    ) {
        if (!hasNotificationPermission()) return

        // Build notification title and text
        val notificationTitle: String
        val notificationText: String
        // A non-null requestDescription switches to the generic group-notice form, in which
        // inviterName is not used.
        if (requestDescription != null) {
            // Structured request notification
            val cleaned = requestDescription.removeSuffix("此群")
            notificationTitle = "群通知"
            // The cleaned description, without its fixed trailing suffix if it had one, is
            // followed directly by the group name in corner brackets.
            notificationText = "${cleaned}群聊「$groupName」"
        } else {
            // Invite notification
            notificationTitle = "群邀请"
            notificationText = "$inviterName 邀请你加入群聊「$groupName」"
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putValidatedPushTarget(
                this,
                mapOf(
                    "type" to "group_invite",
                    "request_id" to inviteId,
                    "group_id" to groupId
                ),
                ownerAccountId
            )
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            20003,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "ppim_social")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setContentTitle(notificationTitle)
            .setContentText(notificationText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .build()

        try {
            notificationManager.notify(20003, notification)
        } catch (e: SecurityException) {
            L.e("NotificationHelper: Failed to show notification", e)
        }
    }

    /**
     * Show system notification
     */
    fun showSystemNotification(
        ownerAccountId: Int,
        notificationId: Long,
        title: String,
        content: String,
        level: Int = 0
    ) {
        if (!hasNotificationPermission()) return

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putValidatedPushTarget(
                this,
                mapOf("type" to "system", "notification_id" to notificationId),
                ownerAccountId
            )
        }
        // Long.hashCode folds the two 32-bit halves together. For example, 5L gives request code
        // 5, and the data URI still tells targets apart.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Level 1 maps to high and 2 to max; 0 and any other value use default priority. On API
        // 26+, the ppim_system channel's default importance governs instead.
        val priority = when (level) {
            1 -> NotificationCompat.PRIORITY_HIGH
            2 -> NotificationCompat.PRIORITY_MAX
            else -> NotificationCompat.PRIORITY_DEFAULT
        }

        val notification = NotificationCompat.Builder(context, "ppim_system")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(priority)
            .setCategory(NotificationCompat.CATEGORY_SYSTEM)
            .build()

        try {
            // Tagging by notification id means each system notice gets its own slot, and a
            // repeated id replaces the earlier one.
            notificationManager.notify(NotificationConstants.systemNotificationTag(notificationId), 0, notification)
        } catch (e: SecurityException) {
            L.e("NotificationHelper: Failed to show notification", e)
        }
    }

    /**
     * Clears both caches because only the id is known here, so the next message for this
     * conversation starts a fresh history.
     */
    fun cancelMessageNotification(convId: Int) {
        messagingStyleCache.remove(convId)
        systemMessagingStyleCache.remove(convId)
        notificationManager.cancel(NotificationConstants.messageNotificationTag(convId), 0)

        // Cancel summary if no more message notifications
        if (messagingStyleCache.isEmpty()) {
            // Only the regular cache is checked, since system messages never join the summary
            // group. The summary stays while any chat conversation still has a cached style.
            notificationManager.cancel("ppim_message_summary", 0)
        }
    }

    fun cancelAllNotifications() {
        // Clearing both caches keeps them in step with the emptied tray, so no stale history
        // reappears on the next message.
        messagingStyleCache.clear()
        systemMessagingStyleCache.clear()
        notificationManager.cancelAll()
    }

    private suspend fun loadBitmapFromUrl(url: String): Bitmap? {
        // Runs the blocking network read on the IO dispatcher, so the caller's thread is not
        // blocked.
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection()
                // Connect and read are each limited to 5 seconds, so a slow avatar host delays the
                // message notification by at most about 10 seconds.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()
                // The stream is closed after decoding. decodeStream returns null for data it
                // cannot decode, which leads to the same no-avatar path.
                connection.getInputStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            } catch (e: Exception) {
                L.e("NotificationHelper: Failed to load avatar", e)
                // Any exception, whether a bad URL, a network failure or a timeout, is logged and
                // turned into a null avatar.
                null
            }
        }
    }

    /**
     * Converts a raw key/value target into the contract's validated form and writes it into the
     * intent. A target that fails to parse leaves the intent untouched.
     */
    private fun putValidatedPushTarget(
        intent: Intent,
        raw: Map<String, Any?>,
        ownerAccountId: Int
    ) {
        // Returns null when the raw map does not form a valid target for this account, which the
        // check below handles.
        val target = PushIntentContract.parseRawTarget(raw, ownerAccountId)
        if (target == null) {
            L.w("NotificationHelper: Skip invalid notification navigation target")
            return
        }
        PushIntentContract.writeTo(intent, target)
        // Gives every distinct target its own data URI. Intents that differ only in extras would
        // otherwise be treated as equal and share one PendingIntent.
        intent.data = Uri.Builder()
            .scheme("ppim-internal")
            .authority("notification")
            .appendPath(PushIntentContract.pendingIntentIdentity(target))
            .build()
    }
}
