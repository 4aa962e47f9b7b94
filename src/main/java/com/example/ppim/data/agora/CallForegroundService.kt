/*
 * Promotes itself to the foreground with the type and notification text carried by each start
 * command, then confirms that command's sequence back to the session through serviceStarted. The
 * run id from the latest command is kept so onDestroy reports the same run to serviceGone. The RTC
 * channel is left only when serviceGone finds holders still registered for that run.
 */
package com.example.ppim.data.agora

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.example.ppim.R
import com.example.ppim.util.L
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * 通话期间的麦克风/摄像头前台服务，由 [CallForegroundSession] 启停。
 * 每条启动命令都重新调用 startForeground（更新通知与服务类型），成功后向会话确认；
 * 服务在会话未释放时停止，则离开 RTC 频道，会话把持有者报为丢失。
 */
@AndroidEntryPoint
class CallForegroundService : Hilt_CallForegroundService() {

    @Inject
    lateinit var callEngine: CallEngine

    @Inject
    lateinit var foregroundSession: CallForegroundSession

    /** 最近一条启动命令所属的会话运行编号 */
    private var runId = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra yields run 0, while the session numbers live runs from 1.
        runId = intent?.getLongExtra(EXTRA_RUN, 0L) ?: 0L
        val camera = intent?.getBooleanExtra(EXTRA_CAMERA, false) ?: false
        // Microphone is always requested; camera is added only when the command says a held ticket
        // is for video, e.g. camera=true gives MICROPHONE or CAMERA.
        val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            (if (camera) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        try {
            // Called on every command, not only the first, so a later command can add the camera
            // type or replace the notification text.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(intent?.getStringExtra(EXTRA_TEXT)), type)
        } catch (e: RuntimeException) {
            // 例如缺少录音/摄像头权限或后台启动受限：停止服务，由 onDestroy 通知会话
            L.e("CALL-FG: startForeground failed", e)
            // stopSelf leads to onDestroy, where serviceGone gets this command's run id and drains
            // the holders.
            stopSelf()
            return START_NOT_STICKY
        }
        // Confirmed only after startForeground succeeded; a missing sequence extra reports 0,
        // which readies no ticket because each ticket's startSeq is at least 1.
        foregroundSession.serviceStarted(runId, intent?.getLongExtra(EXTRA_SEQ, 0L) ?: 0L)
        // START_NOT_STICKY: after the process is killed the system does not restart the service on
        // its own; a new run starts only through begin.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // runId is the value from the latest start command, so a stale run is ignored by the
        // session.
        if (foregroundSession.serviceGone(runId)) callEngine.leaveChannel()
        super.onDestroy()
    }

    private fun buildNotification(text: String?): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called each time a notification is built; creating a channel that already exists
            // with the same id does not add a second one.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "通话中", NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                }
            )
        }
        // Tapping opens the app's launch intent; if the package has none, the notification has no
        // content intent.
        val contentIntent = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // FLAG_IMMUTABLE sets the required mutability flag, and FLAG_UPDATE_CURRENT with
            // request code 0 keeps reusing one PendingIntent.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    companion object {
        const val EXTRA_RUN = "com.example.ppim.extra.CALL_FG_RUN"
        const val EXTRA_SEQ = "com.example.ppim.extra.CALL_FG_SEQ"
        const val EXTRA_TEXT = "com.example.ppim.extra.CALL_FG_TEXT"
        const val EXTRA_CAMERA = "com.example.ppim.extra.CALL_FG_CAMERA"
        private const val CHANNEL_ID = "ppim_call_ongoing_v1"
        /**
         * A fixed id, so each startForeground replaces the same notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 0x6361
    }
}
