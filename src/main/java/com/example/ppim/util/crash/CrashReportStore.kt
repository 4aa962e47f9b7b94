/*
 * Persists crash reports, breadcrumbs and a user-context map as Gson JSON files in a crash_reports
 * directory under the app's files directory. save writes each report through a temporary file and
 * then trims old report files by count and total size, while saveEmergency writes directly and can
 * fall back to plain text without trimming. pendingReports reads back the .json reports sorted by
 * their timestamp, and callers delete each handled one with remove. Breadcrumbs and user context
 * are single files, overwritten on every save and read back as empty collections when missing or
 * unreadable.
 */
package com.example.ppim.util.crash

import android.content.Context
import com.example.ppim.util.L
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileFilter

/**
 * CrashReportStore — manages local crash report persistence.
 *
 * Reports are stored as:  `crash_reports/crash_<id>.json`
 * Breadcrumbs are stored as:  `crash_reports/breadcrumbs.json`
 * User context is stored as:  `crash_reports/user_context.json`
 */
class CrashReportStore(context: Context) {
    private val gson      = Gson()
    /**
     * The directory is created once, when the store is constructed, so every later file operation
     * assumes it exists.
     */
    private val reportDir = File(context.filesDir, "crash_reports").apply { mkdirs() }
    private val breadcrumbsFile = File(reportDir, "breadcrumbs.json")
    private val userContextFile = File(reportDir, "user_context.json")

    companion object {
        // Both limits are applied only by enforceStorageLimits and cover .json and .txt report
        // files together.
        const val MAX_REPORT_COUNT      = 20
        const val MAX_TOTAL_SIZE_BYTES  = 10L * 1024 * 1024 // 10 MB
    }

    // ──────────────────────────────────────────
    // Crash report CRUD
    // ──────────────────────────────────────────

    /** Persist a crash report to disk (writes a temp file, then renames it). */
    fun save(report: CrashReport) {
        try {
            val json = gson.toJson(report)
            val target = File(reportDir, "crash_${report.id}.json")
            // The ".tmp_" prefix keeps the partly written file out of every "crash_" filter, and
            // the nanosecond time gives each save its own name.
            val temp = File(reportDir, ".tmp_${System.nanoTime()}")
            temp.writeText(json)
            temp.renameTo(target)
            L.d("CrashStore: Saved report ${report.id} (${json.length} bytes)")
        } catch (e: Exception) {
            L.e("CrashStore: Failed to save report: ${e.message}")
        }
        // This sits outside the try, so trimming still runs when serialising or writing the report
        // failed.
        enforceStorageLimits()
    }

    /** Emergency save — writes the report directly, falling back to plain text. */
    fun saveEmergency(report: CrashReport) {
        try {
            val json = gson.toJson(report)
            val target = File(reportDir, "crash_${report.id}.json")
            // A single write with no temp file and no trimming keeps this path short.
            target.writeText(json)
        } catch (_: Exception) {
            // Last resort: write a minimal plain-text fallback
            try {
                // A .txt fallback is never returned by pendingReports, but it still counts toward
                // the storage limits.
                val fallback = File(reportDir, "crash_${report.id}.txt")
                fallback.writeText(
                    "PPIM_CRASH_V1\n" +
                    "id: ${report.id}\n" +
                    "timestamp: ${report.timestamp}\n" +
                    "type: ${report.crashType}\n" +
                    "reason: ${report.reason}\n" +
                    "thread: ${report.threadName}\n" +
                    "--- STACKTRACE ---\n" +
                    report.stackTrace + "\n" +
                    "--- END ---\n"
                )
            } catch (_: Exception) { }
        }
    }

    /**
     * Get all pending (un-uploaded) crash reports, oldest first.
     * Returns Pair of (file, report).
     */
    fun pendingReports(): List<Pair<File, CrashReport>> {
        val files = reportDir.listFiles(FileFilter { it.name.startsWith("crash_") && it.name.endsWith(".json") })
            ?: return emptyList()
        return files
            .mapNotNull { file ->
                try {
                    val json = file.readText()
                    // A file whose contents parse to null, such as an empty one, is skipped but
                    // left on disk.
                    gson.fromJson(json, CrashReport::class.java)?.let { file to it }
                } catch (e: Exception) {
                    L.e("CrashStore: Failed to read report ${file.name}: ${e.message}")
                    null
                }
            }
            .sortedBy { it.second.timestamp }
    }

    /** Delete a report file after successful upload. */
    fun remove(file: File) {
        file.delete()
    }

    // ──────────────────────────────────────────
    // Breadcrumbs
    // ──────────────────────────────────────────

    fun saveBreadcrumbs(breadcrumbs: List<Breadcrumb>) {
        try {
            breadcrumbsFile.writeText(gson.toJson(breadcrumbs))
        } catch (e: Exception) {
            L.e("CrashStore: Failed to save breadcrumbs: ${e.message}")
        }
    }

    fun loadBreadcrumbs(): List<Breadcrumb> {
        return try {
            if (!breadcrumbsFile.exists()) return emptyList()
            val json = breadcrumbsFile.readText()
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Breadcrumb objects rather than generic maps.
            val type = object : TypeToken<List<Breadcrumb>>() {}.type
            gson.fromJson<List<Breadcrumb>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    // ──────────────────────────────────────────
    // User context persistence
    // ──────────────────────────────────────────

    fun saveUserContext(context: Map<String, String>) {
        try {
            userContextFile.writeText(gson.toJson(context))
        } catch (_: Exception) { }
    }

    fun loadUserContext(): Map<String, String> {
        return try {
            if (!userContextFile.exists()) return emptyMap()
            val type = object : TypeToken<Map<String, String>>() {}.type
            gson.fromJson<Map<String, String>>(userContextFile.readText(), type) ?: emptyMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    // ──────────────────────────────────────────
    // Storage maintenance
    // ──────────────────────────────────────────

    /**
     * Enforce both count and size limits for crash report files,
     * deleting the oldest files first.
     */
    private fun enforceStorageLimits() {
        val files = reportDir.listFiles(FileFilter {
            it.name.startsWith("crash_") && (it.name.endsWith(".json") || it.name.endsWith(".txt"))
        })?.sortedBy { it.lastModified() }?.toMutableList() ?: return

        // Count limit
        while (files.size > MAX_REPORT_COUNT) {
            files.removeAt(0).delete()
        }

        // Size limit
        var totalSize = files.sumOf { it.length() }
        while (totalSize > MAX_TOTAL_SIZE_BYTES && files.isNotEmpty()) {
            val oldest = files.removeAt(0)
            // The length is read before deletion because a deleted file reports a length of 0.
            val length = oldest.length()
            oldest.delete()
            totalSize -= length
        }
    }

    // ──────────────────────────────────────────
    // Stats
    // ──────────────────────────────────────────

    /** Get storage usage statistics: (report count, size in MB). */
    fun storageStats(): Pair<Int, Double> {
        // Only .json reports are counted here, so the figures can be lower than what the storage
        // limits measure.
        val files = reportDir.listFiles(FileFilter { it.name.startsWith("crash_") && it.name.endsWith(".json") })
            ?: return 0 to 0.0
        val totalBytes = files.sumOf { it.length() }
        // For example, 1,572,864 bytes in total gives 1.5 MB.
        return files.size to totalBytes / 1024.0 / 1024.0
    }
}
