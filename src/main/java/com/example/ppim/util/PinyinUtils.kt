package com.example.ppim.util

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * 通讯录按拼音排序与分组：汉字取第一个读音（大写、无声调），字母转大写，
 * 首字不是字母也不是汉字的归入 '#'。
 */
object PinyinUtils {
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    /** 'A'..'Z' from the first character's pinyin or letter, otherwise '#'. */
    fun getFirstLetter(name: String): Char {
        val first = getSortKey(name.trim()).firstOrNull() ?: return '#'
        return if (first in 'A'..'Z') first else '#'
    }

    /** Each Chinese character becomes its pinyin, letters are upper-cased, the rest stays. */
    fun getSortKey(name: String): String = buildString {
        name.forEach { c ->
            val pinyin = if (c.code >= 0x4E00) PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull() else null
            append(pinyin ?: c.uppercaseChar())
        }
    }
}
