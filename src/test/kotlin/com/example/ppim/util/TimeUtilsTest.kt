/*
 * Checks TimeUtils' conversation, message, short-date and last-seen texts against a fixed now,
 * with the default time zone forced to UTC so calendar-day boundaries are the same on every
 * machine.
 */
package com.example.ppim.util

import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class TimeUtilsTest {
    /**
     * Captured when the instance is built, before utc() runs, so restore() puts back the machine's
     * own zone.
     */
    private val saved = TimeZone.getDefault()
    // Wednesday 2024-06-12 10:00 UTC
    private val now = 1_718_186_400_000L
    private val hour = 3_600_000L
    private val day = 24 * hour

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restore() = TimeZone.setDefault(saved)

    @Test
    fun conversationAndMessageTimesFollowCalendarDays() {
        // 90 minutes earlier falls on the same day and shows the clock time.
        assertEquals("08:30", TimeUtils.formatConversationTime(now - 90 * 60_000L, now))
        // 23:00 yesterday is "yesterday" although under 24 hours ago
        assertEquals("昨天", TimeUtils.formatConversationTime(now - 11 * hour, now))
        // Three days before Wednesday is Sunday, which shows as a weekday name.
        assertEquals("周日", TimeUtils.formatConversationTime(now - 3 * day, now))
        // 13 days back shows as month and day. 1_701_388_800_000 is in an earlier year and shows
        // the full date.
        assertEquals("05-30", TimeUtils.formatConversationTime(now - 13 * day, now))
        assertEquals("2023-12-01", TimeUtils.formatConversationTime(1_701_388_800_000L, now))

        assertEquals("昨天 23:00", TimeUtils.formatMessageTime(now - 11 * hour, now))
        assertEquals("周日 10:00", TimeUtils.formatMessageTime(now - 3 * day, now))
        assertEquals("2023-12-01 00:00", TimeUtils.formatMessageTime(1_701_388_800_000L, now))
        assertEquals("06-12", TimeUtils.formatShortDate(now, now))
    }

    @Test
    fun lastSeenIsRelativeAndFallsBackToTheDefault() {
        assertEquals("刚刚在线", TimeUtils.formatLastSeen("2024-06-12T09:59:30Z", "离线", now))
        assertEquals("5分钟前在线", TimeUtils.formatLastSeen("2024-06-12T09:55:00.123Z", "离线", now))
        // +07:00 is converted: 15:00 there is 08:00 UTC, two hours before now.
        assertEquals("2小时前在线", TimeUtils.formatLastSeen("2024-06-12T15:00:00+07:00", "离线", now))
        // A plain epoch-millisecond string is accepted as well as ISO text.
        assertEquals("3天前在线", TimeUtils.formatLastSeen((now - 3 * day).toString(), "离线", now))
        assertEquals("05-01在线", TimeUtils.formatLastSeen("2024-05-01T10:00:00Z", "离线", now))
        // Text that parses neither way returns the given default unchanged.
        assertEquals("离线", TimeUtils.formatLastSeen("yesterday", "离线", now))
    }
}
