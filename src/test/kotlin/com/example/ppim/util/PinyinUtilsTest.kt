/*
 * Checks PinyinUtils: Chinese names take their pinyin initial, Latin names their uppercase first
 * letter, digits, blanks and a leading emoji give '#', and the sort keys mix both scripts in one
 * alphabetical order.
 */
package com.example.ppim.util

import org.junit.Assert.assertEquals
import org.junit.Test

class PinyinUtilsTest {
    @Test
    fun groupsByPinyinInitialAndSortsByPinyin() {
        assertEquals('Z', PinyinUtils.getFirstLetter("张三"))
        assertEquals('L', PinyinUtils.getFirstLetter("lily"))
        assertEquals('#', PinyinUtils.getFirstLetter("123"))
        assertEquals('#', PinyinUtils.getFirstLetter("  "))
        assertEquals('#', PinyinUtils.getFirstLetter("😀小明"))

        val names = listOf("张三", "bob", "阿明", "Carl", "李四")
        // 阿明 (a) sorts before bob and Carl ahead of 李四, so case does not split Latin from Chinese
        // names.
        assertEquals(listOf("阿明", "bob", "Carl", "李四", "张三"), names.sortedBy { PinyinUtils.getSortKey(it) })
    }
}
