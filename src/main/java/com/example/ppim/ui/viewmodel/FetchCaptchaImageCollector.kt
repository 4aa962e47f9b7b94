/*
 * Stores the captcha response from a flow in a shared Ref so it can be read after collection. Only
 * Success writes it, so Loading and Error leave it unchanged.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse
import com.example.ppim.util.Resource

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class FetchCaptchaImageCollector(
    private val result: Ref.ObjectRef<ImageCaptchaResponse?>
) : FlowCollector<Resource<ImageCaptchaResponse>> {
    override suspend fun emit(value: Resource<ImageCaptchaResponse>) {
        if (value is Resource.Success) {
            result.element = value.data
        }
    }
}
