/*
 * Checks WaveformExtractor.bars: the samples split into 30 groups, each bar is its group's largest
 * value divided by the largest overall, and empty input gives no bars.
 */
package com.example.ppim.util

import org.junit.Assert.assertEquals
import org.junit.Test

class WaveformExtractorTest {
    @Test
    fun barsTakeEachGroupsPeakScaledByTheLoudest() {
        // 60 values make 30 groups of two. Group 5 holds indices 10 and 11, so it gets 1000/1000 =
        // 1. Group 0 gets 250/1000 = 0.25, and group 29 gets 500/1000 = 0.5.
        val bars = WaveformExtractor.bars(List(60) { if (it == 10) 1000 else if (it < 30) 250 else 500 })
        assertEquals(30, bars.size)
        assertEquals(1f, bars[5], 0f)
        assertEquals(0.25f, bars[0], 0f)
        assertEquals(0.5f, bars[29], 0f)
        // fewer peaks than bars still fills every bar
        assertEquals(List(30) { 1f }, WaveformExtractor.bars(listOf(3)))
        assertEquals(emptyList<Float>(), WaveformExtractor.bars(emptyList()))
    }
}
