/*
 * Turns a recorded audio file into a 30-bar waveform. decodePeaks feeds the first audio track
 * through a MediaCodec decoder and keeps one peak for each non-empty output buffer. bars then
 * groups those peaks by index and divides each group's maximum by the loudest peak. extract is the
 * entry point and maps any exception from either step to an empty list.
 */
package com.example.ppim.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * 语音消息波形：把录音解码成 PCM，按时间均分成 [BAR_COUNT] 段，每段取峰值并归一到 0..1。
 * 读取或解码失败时返回空列表（气泡按无波形显示）。
 */
object WaveformExtractor {
    private const val BAR_COUNT = 30
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps alternating between feeding input and
     * draining output instead of blocking on one side.
     */
    private const val TIMEOUT_US = 10_000L

    fun extract(audioFile: File): List<Float> =
        try {
            bars(decodePeaks(audioFile))
        } catch (e: Exception) {
            L.e("WAVEFORM: extract failed", e)
            emptyList()
        }

    /** Splits the per-buffer peaks into [BAR_COUNT] equal groups, scaled by the loudest one. */
    internal fun bars(peaks: List<Int>): List<Float> {
        if (peaks.isEmpty()) return emptyList()
        // The floor of 1 avoids dividing by zero when every peak is 0, as in a silent recording,
        // which then yields 30 zeros.
        val max = peaks.max().coerceAtLeast(1)
        return List(BAR_COUNT) { bar ->
            val from = bar * peaks.size / BAR_COUNT
            val to = ((bar + 1) * peaks.size / BAR_COUNT).coerceAtLeast(from + 1).coerceAtMost(peaks.size)
            peaks.subList(from.coerceAtMost(peaks.size - 1), to).max().toFloat() / max
        }
    }

    /** Peak absolute 16-bit sample of each decoded output buffer, in order. */
    private fun decodePeaks(audioFile: File): List<Int> {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(audioFile.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return emptyList()
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            val peaks = mutableListOf<Int>()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                        if (size < 0) {
                            // A negative size means the extractor has no more samples, so an empty
                            // buffer flagged end-of-stream tells the decoder to flush what it
                            // holds.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex >= 0) {
                    // The decoded PCM is read as 16-bit samples in the device's byte order, and
                    // the largest absolute value becomes the buffer's peak.
                    val samples = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                    var peak = 0
                    while (samples.hasRemaining()) peak = maxOf(peak, abs(samples.get().toInt()))
                    // Buffers with no payload, such as a bare end-of-stream buffer, are scanned
                    // but add no peak.
                    if (info.size > 0) peaks += peak
                    codec.releaseOutputBuffer(outIndex, false)
                    // The loop exits only once the end-of-stream flag comes back out of the
                    // decoder, after all queued input has been decoded.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            return peaks
        } finally {
            // codec is still null if setup failed before the decoder was created, and then only
            // the extractor is released.
            codec?.stop()
            codec?.release()
            extractor.release()
        }
    }
}
