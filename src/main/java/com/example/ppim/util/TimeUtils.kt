package com.example.ppim.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 时间显示。时间戳为毫秒；按日历日（本地时区）分今天、昨天、一周内、今年、更早。
 */
object TimeUtils {
    private const val MINUTE_MS = 60_000L
    private const val HOUR_MS = 60 * MINUTE_MS
    private const val DAY_MS = 24 * HOUR_MS

    /** 会话列表：今天 "HH:mm"，昨天 "昨天"，一周内 "周X"，今年 "MM-dd"，更早 "yyyy-MM-dd"。 */
    fun formatConversationTime(timestamp: Long, now: Long = System.currentTimeMillis()): String =
        when (val days = daysBetween(timestamp, now)) {
            0 -> format("HH:mm", timestamp)
            1 -> "昨天"
            in 2..6 -> weekday(timestamp)
            else -> if (days > 0 && sameYear(timestamp, now)) format("MM-dd", timestamp) else format("yyyy-MM-dd", timestamp)
        }

    /** 消息时间：与会话列表同样分段，但每段都带 "HH:mm"。 */
    fun formatMessageTime(timestamp: Long, now: Long): String {
        val time = format("HH:mm", timestamp)
        return when (val days = daysBetween(timestamp, now)) {
            0 -> time
            1 -> "昨天 $time"
            in 2..6 -> "${weekday(timestamp)} $time"
            else -> if (days > 0 && sameYear(timestamp, now)) format("MM-dd HH:mm", timestamp) else format("yyyy-MM-dd HH:mm", timestamp)
        }
    }

    /** 今年 "MM-dd"，其他年份 "yyyy-MM-dd"。 */
    fun formatShortDate(timestamp: Long, now: Long = System.currentTimeMillis()): String =
        if (sameYear(timestamp, now)) format("MM-dd", timestamp) else format("yyyy-MM-dd", timestamp)

    /**
     * lastSeen is an ISO 8601 time or epoch milliseconds. Under a minute "刚刚在线", then minutes,
     * hours and days ago; a week or more shows the date. Unparseable input gives [default].
     */
    fun formatLastSeen(lastSeen: String, default: String, now: Long = System.currentTimeMillis()): String {
        val time = parseTime(lastSeen) ?: return default
        val elapsed = (now - time).coerceAtLeast(0L)
        return when {
            elapsed < MINUTE_MS -> "刚刚在线"
            elapsed < HOUR_MS -> "${elapsed / MINUTE_MS}分钟前在线"
            elapsed < DAY_MS -> "${elapsed / HOUR_MS}小时前在线"
            elapsed < 7 * DAY_MS -> "${elapsed / DAY_MS}天前在线"
            else -> "${formatShortDate(time, now)}在线"
        }
    }

    private fun parseTime(value: String): Long? {
        val text = value.trim()
        if (text.isEmpty()) return null
        text.toLongOrNull()?.let { return it }
        // Fractions of a second are dropped and a trailing Z becomes +0000 for the Z pattern.
        val normalized = text.replace(Regex("\\.\\d+"), "").replace(Regex("Z$"), "+0000")
            .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized)?.time
        } catch (e: Exception) {
            null
        }
    }

    /** Calendar days from [timestamp] to [now] in the local zone; negative for the future. */
    private fun daysBetween(timestamp: Long, now: Long): Int {
        val zone = TimeZone.getDefault()
        val dayOf = { ms: Long -> Math.floorDiv(ms + zone.getOffset(ms), DAY_MS) }
        return (dayOf(now) - dayOf(timestamp)).toInt()
    }

    private fun sameYear(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
    }

    private fun weekday(timestamp: Long): String =
        SimpleDateFormat("EEE", Locale.CHINA).format(Date(timestamp))

    private fun format(pattern: String, timestamp: Long): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}
