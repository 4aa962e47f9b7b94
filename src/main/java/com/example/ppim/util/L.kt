/*
 * Sends every message to logcat under one tag and, after init has set a directory, appends it to a
 * per-day file. Each level method calls write, which builds the timestamped line on the caller's
 * thread and queues the append on a single daemon thread, so file lines keep call order. Before
 * init only logcat receives messages.
 */
package com.example.ppim.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * 全局日志工具类
 * 提供异步写入日志文件以及标准追踪模板
 */
object L {

    private const val TAG = "PPIM_TRACE"
    private const val LOG_DIR_NAME = "logs"
    private const val RETAIN_DAYS = 7
    // 是否打印完整堆栈，默认关闭
    private const val PRINT_FULL_STACK = false

    /**
     * Null until init sets it; write skips file output while it is null. Volatile so a value set
     * on one thread is seen on others.
     */
    @Volatile
    private var logsDir: File? = null

    // 异步单线程串行执行器
    private val ioExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "L-FileWriter").apply { isDaemon = true }
    }

    /**
     * SimpleDateFormat is not thread-safe, so write locks each formatter while using it. The file
     * name comes from the moment of logging, not the moment of writing.
     */
    private val fileNameFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormatter = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * 初始化日志目录并异步清理旧日志
     */
    fun init(context: Context) {
        // Once a directory is set, later calls return without doing anything.
        if (logsDir != null) return
        val dir = File(context.filesDir, LOG_DIR_NAME)
        try {
            if (!dir.exists()) {
                dir.mkdirs()
            }
            logsDir = dir

            // 异步清理超过 7 天的历史日志文件
            ioExecutor.execute {
                // Queued on the writer thread, so it finishes before any line logged after this
                // point is written.
                cleanupOldFiles(dir)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "L.init failed: ${t.message}")
        }
    }

    fun getLogsDir(): File? = logsDir

    // ==========================================
    // 常规日志记录方法
    // ==========================================

    fun d(message: String) {
        Log.d(TAG, "🔍 $message")
        write("D", message, null)
    }

    fun i(message: String) {
        Log.i(TAG, "💡 $message")
        write("I", message, null)
    }

    fun w(message: String, throwable: Throwable? = null) {
        val errSuffix = if (throwable != null) ": ${throwable.message}" else ""
        Log.w(TAG, "⚠️ $message$errSuffix")
        write("W", message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        val errSuffix = if (throwable != null) ": ${throwable.message}" else ""
        Log.e(TAG, "❌ $message$errSuffix")
        write("E", message, throwable)
    }

    /**
     * 追踪模板
     * 格式：[模块名] > [动作] | STATUS: [状态] | DETAIL: [详细参数]
     */
    fun trace(
        module: String,
        action: String,
        status: String,
        detail: String = ""
    ) {
        val msg = "[$module] > $action | STATUS: $status | DETAIL: $detail"
        
        // 状态含 ERROR/FAILED 时按错误级别记录
        if (status.contains("ERROR", ignoreCase = true) || status.contains("FAILED", ignoreCase = true)) {
            // The test is a case-insensitive substring match: "upload_failed" or "Error" logs at
            // error level and anything else at debug. No throwable is passed.
            e(msg)
        } else {
            d(msg)
        }
    }

    /**
     * 异步写文件
     */
    private fun write(level: String, message: String, throwable: Throwable?) {
        val dir = logsDir ?: return
        val now = Date()
        val timeStr = synchronized(timeFormatter) { timeFormatter.format(now) }
        val dateStr = synchronized(fileNameFormatter) { fileNameFormatter.format(now) }
        val fileName = "$dateStr.log"

        val stackStr = if (throwable != null) {
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            "\n${sw.toString().trim()}"
        } else ""

        val finalLine = "$timeStr $level $message$stackStr\n"

        // 推送到串行 IO 线程写入
        ioExecutor.execute {
            try {
                val file = File(dir, fileName)
                // Creates the file on first use; any failure drops just this line.
                file.appendText(finalLine)
            } catch (ignore: Throwable) {
                // 写入失败时忽略
            }
        }
    }

    /**
     * 清理 7 天之前的老日志文件
     */
    private fun cleanupOldFiles(dir: File) {
        try {
            val currentTime = System.currentTimeMillis()
            // 7 × 24 × 3600 × 1000 = 604,800,000 ms, with the last multiply done in Long.
            val retainMs = RETAIN_DAYS * 24 * 3600 * 1000L
            
            val logFiles = dir.listFiles { file ->
                file.isFile && file.name.endsWith(".log")
            }
            logFiles?.forEach { file ->
                if ((currentTime - file.lastModified()) > retainMs) {
                    file.delete()
                }
            }
        } catch (ignore: Throwable) {}
    }
}
