/*
 * Shared Gson instance for both codecs, plus a length that counts a surrogate pair once.
 */
package com.example.ppim.domain.navigation

import com.google.gson.Gson

internal val navigationGson = Gson()

internal fun String.codePointLength(): Int = codePointCount(0, length)
