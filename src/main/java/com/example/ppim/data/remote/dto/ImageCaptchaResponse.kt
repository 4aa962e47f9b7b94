/*
 * Pairs the key identifying an image captcha with its image string.
 */
package com.example.ppim.data.remote.dto

data class ImageCaptchaResponse(
    val captcha_key: String,
    val image: String,
)
