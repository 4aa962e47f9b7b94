/*
 * Records microphone audio to an AAC/MPEG-4 file in the app cache and measures its length by
 * wall-clock time. start creates the file and the recorder. stop finalizes the recording and
 * returns the file with its length in whole seconds. cancel tears everything down and deletes the
 * file. One instance tracks a single recording at a time through its mutable fields.
 */
package com.example.ppim.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTimeMs: Long = 0L

    fun start(): File? {
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        outputFile = file

        try {
            // The recorder is stored via also before any configuration, so the catch block can
            // release it if a setter, prepare or start throws. The outer assignment then stores
            // the same instance.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.also { recorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(file.absolutePath)
                // 最大录制时长 300 秒（5分钟）
                setMaxDuration(300_000)
                prepare()
                start()
            }

            // Timing starts only after start has succeeded; both stop and getElapsedSeconds
            // measure from this point.
            startTimeMs = System.currentTimeMillis()
            return file
        } catch (e: Exception) {
            L.e("AudioRecorder: Start failed", e)
            recorder?.release()
            recorder = null
            outputFile?.delete()
            outputFile = null
            return null
        }
    }

    fun stop(): Pair<File, Int>? {
        return try {
            recorder?.stop()
            recorder?.release()
            recorder = null

            // The duration is truncated to whole seconds, e.g. 2999 ms gives 2, and it is not
            // clamped to the 300 s limit.
            val durationSec = ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
            val file = outputFile

            if (file != null) {
                Pair(file, durationSec)
            } else null
        } catch (e: Exception) {
            L.e("AudioRecorder: Stop failed", e)
            // cancel releases the recorder and deletes the partial file, so the caller gets null
            // and no file is left behind.
            cancel()
            null
        }
    }

    fun cancel() {
        try {
            // MediaRecorder.stop throws when nothing valid was recorded, so the error is swallowed
            // to still reach release and delete.
            recorder?.stop()
        } catch (_: Exception) {}
        recorder?.release()
        recorder = null
        outputFile?.delete()
        outputFile = null
    }

    fun getElapsedSeconds(): Int {
        return ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
    }
}
