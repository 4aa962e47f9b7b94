/*
 * Applies a successful privacy-settings save to the view model's privacy state and then to the
 * repository's privacy cache. Only keys in the saved map that have the expected type are merged,
 * errors go to onError, and loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the result of savePrivacySettings() and updates privacy settings cache.
 */
internal class SavePrivacySettingsCollector(
    private val viewModel: SettingsViewModel,
    private val settings: Map<String, Any>,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                L.d("SETTINGS: Privacy saved")
                // If no privacy settings are loaded yet, this returns early, so neither cache
                // changes and onSuccess is never called.
                val current = viewModel._privacySettings.value ?: return
                // Each field takes the map value only if it has the expected type, a Number
                // converted with toInt or a Boolean, and otherwise keeps the current value. For
                // example, {find_me_method: 2.0} sets 2 and leaves the other two fields unchanged.
                viewModel._privacySettings.value = current.copy(
                    find_me_method = (settings["find_me_method"] as? Number)?.toInt() ?: current.find_me_method,
                    allow_group_invite_from_friends = (settings["allow_group_invite_from_friends"] as? Number)?.toInt()
                        ?: current.allow_group_invite_from_friends,
                    allow_multi_device_online = settings["allow_multi_device_online"] as? Boolean
                        ?: current.allow_multi_device_online
                )
                // The state is read back after the write, so the repository cache receives the
                // merged object.
                viewModel._privacySettings.value?.let { viewModel.securityRepository.updatePrivacyCache(it) }
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("SETTINGS: Privacy save failed: ${value.message}")
                onError(value.message!!)
            }
            is Resource.Loading -> { /* no-op */ }
        }
    }
}
