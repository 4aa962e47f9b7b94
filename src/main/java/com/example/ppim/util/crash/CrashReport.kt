/*
 * Builds an immutable CrashReport for one failure from a Throwable, the caller's breadcrumbs and
 * its context map. The uncaught factory uses the given thread, the fully qualified class name and
 * a dump of every live thread. The non-fatal factory uses the calling thread and the simple class
 * name, leaves allThreads null, and merges context over userContext, so context wins on a shared
 * key. Both assign a random UUID and the current wall-clock time.
 */
package com.example.ppim.util.crash

import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

/**
 * Complete crash report.
 */
data class CrashReport(
    val id: String,
    val timestamp: Long,
    val crashType: CrashType,
    val reason: String,
    val stackTrace: String,
    val device: DeviceSnapshot,
    val app: AppSnapshot,
    val breadcrumbs: List<Breadcrumb>,
    val userContext: Map<String, String>,  // custom context
    val threadName: String?,
    val allThreads: Map<String, String>? = null  // optional: all thread stacktraces
) {
    companion object {
        /**
         * Builds a CrashReport from an uncaught exception.
         */
        fun fromUncaughtException(
            thread: Thread,
            throwable: Throwable,
            breadcrumbs: List<Breadcrumb>,
            userContext: Map<String, String>
        ) = CrashReport(
            id = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            crashType = CrashType.UNCAUGHT_EXCEPTION,
            reason = "${throwable::class.java.name}: ${throwable.message ?: "unknown"}",
            stackTrace = throwable.stackTraceString(),
            device = DeviceSnapshot.capture(),
            app = AppSnapshot.capture(),
            breadcrumbs = breadcrumbs,
            userContext = userContext,
            threadName = thread.name,
            allThreads = captureAllThreads()
        )

        /**
         * Builds a non-fatal error report.
         */
        fun nonFatal(
            error: Throwable,
            context: Map<String, String>?,
            breadcrumbs: List<Breadcrumb>,
            userContext: Map<String, String>
        ) = CrashReport(
            id = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            crashType = CrashType.NON_FATAL,
            reason = "${error::class.java.simpleName}: ${error.message ?: "unknown"}",
            stackTrace = error.stackTraceString(),
            device = DeviceSnapshot.capture(),
            app = AppSnapshot.capture(),
            breadcrumbs = breadcrumbs,
            userContext = userContext + (context ?: emptyMap()),
            threadName = Thread.currentThread().name,
            allThreads = null
        )

        /**
         * Captures all threads' stacktraces.
         * Only called for crashes, not non-fatal errors.
         */
        private fun captureAllThreads(): Map<String, String> {
            // Thread.getAllStackTraces can throw a SecurityException; catching it keeps the crash
            // report buildable.
            return try {
                // mapKeys keeps one entry per thread name, so threads that share a name collapse
                // into the last one seen, and each frame becomes an indented "at" line.
                Thread.getAllStackTraces().mapKeys { (thread, _) ->
                    thread.name
                }.mapValues { (_, stackTrace) ->
                    stackTrace.joinToString("\n") { "    at $it" }
                }
            } catch (e: Exception) {
                // An empty map, not null, marks a failed dump.
                emptyMap()
            }
        }
    }
}

/**
 * Extension to convert Throwable to a complete stacktrace string.
 */
fun Throwable.stackTraceString(): String {
    val sw = StringWriter()
    // printStackTrace writes the cause and suppressed exceptions too, not just the top frames.
    this.printStackTrace(PrintWriter(sw))
    return sw.toString()
}
