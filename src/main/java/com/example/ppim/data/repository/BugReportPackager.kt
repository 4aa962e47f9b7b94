/*
 * Builds a zip bug-report archive from a metadata JSON string, at most one crash report and the
 * app's .log files, and keeps it under a byte limit. packageReport picks the input files, using
 * readCrashType and parseCrashType to sort crash files by the type recorded inside them. It then
 * calls writeArchive repeatedly, rebuilding the whole zip each time and dropping the oldest log
 * before each retry. On any failure the partly written destination is deleted and the original
 * error is rethrown.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.crash.CrashType
import com.google.gson.JsonParser
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object BugReportPackager {
    /**
     * Default limit is 10 MiB (10,485,760 bytes), checked against the finished compressed zip
     * rather than the raw input size.
     */
    const val MAX_ARCHIVE_BYTES: Long = 10L * 1024L * 1024L

    fun packageReport(
        destination: File,
        logsDir: File?,
        crashReportsDir: File,
        metadata: String,
        includeLocalDiagnostics: Boolean = true,
        maxArchiveBytes: Long = MAX_ARCHIVE_BYTES
    ): File {
        // Without this check, a zero or negative limit could never be met, so the loop would strip
        // every log and then throw.
        require(maxArchiveBytes > 0) { "maxArchiveBytes must be positive" }
        // A null logsDir, disabled diagnostics or a null listFiles result all give an empty list.
        // Files are ordered oldest first, with the name breaking ties, so index 0 is always the
        // next log to drop.
        val logFiles = logsDir
            ?.takeIf { includeLocalDiagnostics }
            ?.listFiles { f -> f.isFile && f.name.endsWith(".log") }
            ?.sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
            ?.toMutableList()
            ?: mutableListOf()
        // Only files named crash_*.json or crash_*.txt are candidates, and any file whose type
        // cannot be read is silently left out by mapNotNull.
        val typedCrashFiles = if (includeLocalDiagnostics) crashReportsDir
            .listFiles { f ->
                f.isFile &&
                    f.name.startsWith("crash_") &&
                    (f.name.endsWith(".json") || f.name.endsWith(".txt"))
            }
            .orEmpty()
            .mapNotNull { file -> readCrashType(file)?.let { file to it } }
        else emptyList()
        // Prefer uncaught crashes; fall back to non-fatal reports only when none exist.
        val crashFiles = typedCrashFiles
            .filter { it.second == CrashType.UNCAUGHT_EXCEPTION }
            .ifEmpty { typedCrashFiles.filter { it.second == CrashType.NON_FATAL } }
            .map { it.first }
        // Only one crash file goes into the archive; on equal timestamps the greater name wins, so
        // crash_b.json is chosen over crash_a.json.
        val latestCrash = crashFiles.maxWithOrNull(
            compareBy<File> { it.lastModified() }
                .thenBy { it.name }
        )
        // Example: with three logs and a 12 MB first pass, the oldest log is removed and the
        // archive is rebuilt, repeating until it is at most the limit. If the metadata and crash
        // report alone still exceed the limit once no logs remain, the method throws.
        return try {
            // Drop the oldest logs one by one until the archive fits the size limit.
            while (true) {
                writeArchive(destination, metadata, latestCrash, logFiles)
                if (destination.length() <= maxArchiveBytes) break
                if (logFiles.isEmpty()) {
                    throw IllegalStateException("最新崩溃报告超过 10MB 上传上限")
                }
                logFiles.removeAt(0)
            }
            destination
        } catch (throwable: Throwable) {
            // runCatching keeps a failed delete from hiding the original error, so callers never
            // receive an oversized or half-written file.
            runCatching { destination.delete() }
            throw throwable
        }
    }

    private fun writeArchive(
        destination: File,
        metadata: String,
        latestCrash: File?,
        logFiles: List<File>
    ) {
        destination.parentFile?.mkdirs()
        ZipOutputStream(BufferedOutputStream(FileOutputStream(destination, false))).use { zip ->
            zip.putNextEntry(ZipEntry("metadata.json"))
            zip.write(metadata.toByteArray())
            zip.closeEntry()
            latestCrash?.let { crash ->
                zip.putNextEntry(ZipEntry("crash_reports/latest.${crash.extension}"))
                // use closes only the source stream; the zip stays open for the entries that
                // follow.
                crash.inputStream().buffered().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            logFiles.forEach { log ->
                zip.putNextEntry(ZipEntry("logs/${log.name}"))
                log.inputStream().buffered().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /**
     * A JSON file supplies its top-level crashType string. A text file supplies the text after the
     * first trimmed line that starts with "type:". Any read or parse error gives null, which
     * leaves the file out.
     */
    private fun readCrashType(file: File): CrashType? = when (file.extension) {
        "json" -> runCatching {
            parseCrashType(
                JsonParser.parseString(file.readText())
                    .asJsonObject
                    .get("crashType")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
            )
        }.getOrNull()
        "txt" -> runCatching {
            file.useLines { lines ->
                val line = lines.map { it.trim() }.firstOrNull { it.startsWith("type:") }
                parseCrashType(line?.substringAfter("type:")?.trim())
            }
        }.getOrNull()
        else -> null
    }

    /**
     * The match is exact and case-sensitive against the enum constant names; null or unknown text
     * gives null.
     */
    private fun parseCrashType(value: String?): CrashType? =
        CrashType.values().firstOrNull { it.name == value }
}
