/*
 * Turns each Unit emission into a call to the view model's refreshAuthoritative and ignores the
 * value.
 */
package com.example.ppim.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class AuthoritativeRefreshCollector(
    private val viewModel: DynamicPostViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshAuthoritative()
    }
}
