package com.example.ppim.ui.viewmodel

import com.example.ppim.util.normalizedAuthInput

/**
 * The shared auth input policy (util.normalizedAuthInput) applied to what a screen submits. Each
 * returns a new state; fields not listed keep their values.
 */
internal fun LoginUiState.withNormalizedAuthInput(): LoginUiState = copy(
    username = normalizedAuthInput(username),
    password = normalizedAuthInput(password),
    captchaCode = normalizedAuthInput(captchaCode),
    phone = normalizedAuthInput(phone),
    smsCode = normalizedAuthInput(smsCode),
    smsCaptchaCode = normalizedAuthInput(smsCaptchaCode),
)

internal fun RegisterUiState.withNormalizedAuthInput(): RegisterUiState = copy(
    username = normalizedAuthInput(username),
    nickname = normalizedAuthInput(nickname),
    password = normalizedAuthInput(password),
    phone = normalizedAuthInput(phone),
    authCode = normalizedAuthInput(authCode),
    smsCaptchaCode = normalizedAuthInput(smsCaptchaCode),
    captchaCode = normalizedAuthInput(captchaCode),
    realName = normalizedAuthInput(realName),
    idCard = normalizedAuthInput(idCard),
)

internal fun ChallengeVerifyUiState.withNormalizedAuthInput(): ChallengeVerifyUiState = copy(
    smsCode = normalizedAuthInput(smsCode),
    answer = normalizedAuthInput(answer),
    captchaCode = normalizedAuthInput(captchaCode),
)
