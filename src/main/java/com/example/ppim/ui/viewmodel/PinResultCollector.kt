/*
 * Turns a flow of Resource<Unit> results into a callback taking a success flag and an optional
 * message.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

internal class PinResultCollector(
    private val onResult: (Boolean, String?) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> onResult(true, value.message)
            is Resource.Error -> onResult(false, value.message)
            // Loading produces no callback
            is Resource.Loading -> Unit
        }
    }
}
