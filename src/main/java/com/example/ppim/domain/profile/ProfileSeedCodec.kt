package com.example.ppim.domain.profile

import com.google.gson.Gson

/** JSON codec for [ProfileSeed]; decoding yields null for absent or malformed input. */
object ProfileSeedCodec {
    private val gson = Gson()
    fun encode(seed: ProfileSeed): String = gson.toJson(seed)
    /**
     * Parse exceptions are caught here, so callers only ever see null.
     */
    fun decode(value: String?): ProfileSeed? = value?.let { runCatching { gson.fromJson(it, ProfileSeed::class.java) }.getOrNull() }
}
