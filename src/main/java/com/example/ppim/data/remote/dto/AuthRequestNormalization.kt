/*
 * Each extension returns a copy of one auth request with its user-entered text fields passed
 * through normalizedAuthInput, and every other field keeps its value. The receiver is left as it
 * was, so callers must use the returned request. Nullable fields are normalized only when they
 * hold a value.
 */
package com.example.ppim.data.remote.dto

import com.example.ppim.util.normalizedAuthInput

fun SmsSendRequest.withNormalizedAuthInput(): SmsSendRequest {
    return copy(
        phone = normalizedAuthInput(phone),
        captcha_code = normalizedAuthInput(captcha_code),
    )
}

fun RegisterVerifyRequest.withNormalizedAuthInput(): RegisterVerifyRequest {
    return copy(
        username = normalizedAuthInput(username),
        nickname = normalizedAuthInput(nickname),
        password = normalizedAuthInput(password),
        phone = normalizedAuthInput(phone),
        auth_code = normalizedAuthInput(auth_code),
    )
}

fun VerifyRegisterCaptchaRequest.withNormalizedAuthInput(): VerifyRegisterCaptchaRequest {
    return copy(captcha_code = normalizedAuthInput(captcha_code))
}

fun RegisterRealNameRequest.withNormalizedAuthInput(): RegisterRealNameRequest {
    return copy(
        real_name = normalizedAuthInput(real_name),
        id_card = normalizedAuthInput(id_card),
    )
}

/**
 * captcha_code is optional for password login, so a null stays null instead of reaching
 * normalizedAuthInput.
 */
fun LoginRequest.withNormalizedAuthInput(): LoginRequest {
    return copy(
        username = normalizedAuthInput(username),
        password = normalizedAuthInput(password),
        captcha_code = captcha_code?.let(::normalizedAuthInput),
    )
}

fun SmsLoginRequest.withNormalizedAuthInput(): SmsLoginRequest {
    return copy(
        phone = normalizedAuthInput(phone),
        sms_code = normalizedAuthInput(sms_code),
    )
}

fun ChallengeSmsRequest.withNormalizedAuthInput(): ChallengeSmsRequest {
    return copy(captcha_code = normalizedAuthInput(captcha_code))
}

/**
 * Only the nested answer text is normalized, and the rest of that object is copied unchanged; a
 * null answer or sms_code stays null.
 */
fun ChallengeVerifyRequest.withNormalizedAuthInput(): ChallengeVerifyRequest {
    return copy(
        sms_code = sms_code?.let(::normalizedAuthInput),
        answer = answer?.copy(answer = normalizedAuthInput(answer.answer)),
    )
}
