/*
 * Models the states of loading the public config: idle, loading, ready with a config, or failed
 * with a message and an optional cached config.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.PublicConfigResponse

sealed interface PublicConfigLoadState {
    data object Idle : PublicConfigLoadState
    data object Loading : PublicConfigLoadState
    data class Ready(val config: PublicConfigResponse) : PublicConfigLoadState
    data class Error(val message: String, val cached: PublicConfigResponse?) : PublicConfigLoadState
}
