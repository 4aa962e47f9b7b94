/*
 * Runs cold initialization for the given account snapshot by delegating to the repository's
 * initializeCold.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

internal class FullInitializationBlock(
    private val repository: ChatRepository,
    private val owner: AccountEpochSnapshot,
) {
    suspend operator fun invoke() {
        repository.initializeCold(owner)
    }
}
