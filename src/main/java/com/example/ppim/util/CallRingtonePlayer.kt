/*
 * Plays the device's default ringtone together with a repeating vibration for a call, and stops
 * both. The single injected instance keeps the current Ringtone and Vibrator in fields. start and
 * stop must go through that instance, and stop undoes whatever start set up.
 */
package com.example.ppim.util

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CallRingtonePlayer @Inject constructor() {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    fun start(context: Context) {
        // Stopping first means a second start never leaves an earlier ringtone or vibration
        // running.
        stop()
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // getRingtone can return null, which leaves no sound while the vibration still starts.
            ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                play()
            }
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService("vibrator_manager") as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService("vibrator") as? Vibrator
            }
            // Wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 0 loops this pattern until
            // cancel is called.
            val pattern = longArrayOf(0, 1000, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        } catch (ex: Exception) {
            // Failures are only logged; fields assigned before the exception stay set, so stop can
            // still release them.
            L.w("CALL: ringtone start failed: ${ex.message}")
        }
    }

    fun stop() {
        try {
            ringtone?.stop()
            ringtone = null
            vibrator?.cancel()
            vibrator = null
        } catch (ex: Exception) {
        }
    }
}
