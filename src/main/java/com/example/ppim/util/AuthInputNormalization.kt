/*
 * Normalizes auth input by keeping only the text before the first line break of any listed kind
 * and then trimming it, e.g. " abc\r\nx" gives "abc".
 */
package com.example.ppim.util

fun normalizedAuthInput(value: String): String =
    firstInputLine(value).trim()

fun firstInputLine(value: String): String {
    for (index in value.indices) {
        if (value[index].isInputLineBreak()) {
            return value.substring(0, index)
        }
    }
    return value
}

private fun Char.isInputLineBreak(): Boolean =
    this == '\r' || this == '\n' || this == '\u000B' || this == '\u000C' ||
        this == '\u0085' || this == '\u2028' || this == '\u2029'
