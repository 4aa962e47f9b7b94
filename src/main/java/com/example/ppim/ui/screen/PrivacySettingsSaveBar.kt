/*
 * Shows a full-width save button that sends only the privacy fields the user changed. On tap it
 * compares three editable states with the loaded PrivacySettingsDto, builds a map keyed by the DTO
 * field names, and passes it to SettingsViewModel.savePrivacySettings. isSaving is set before that
 * call and cleared in both callbacks, and it drives the button's label, spinner and disabled
 * state. A success with a null message clears isSaving without showing a toast.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.ppim.R
import com.example.ppim.data.remote.dto.PrivacySettingsDto
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.SettingsViewModel

/**
 * hasChanges and noChangesText are plain values fixed when this bar is built, while the states are
 * read at tap time.
 */
internal class PrivacySettingsSaveBar(
    private val privacySettings: State<PrivacySettingsDto?>,
    private val viewModel: SettingsViewModel,
    private val isSaving: MutableState<Boolean>,
    private val findMeMethod: MutableState<Int>,
    private val allowGroupInvite: MutableState<Int>,
    private val allowMultiDevice: MutableState<Boolean>,
    private val hasChanges: Boolean,
    private val noChangesText: String,
) {
    @Composable
    operator fun invoke() {
            // navigationBarsPadding is applied after the 16/12.dp padding, so the system inset is
            // added on top of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .navigationBarsPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                PPButton(
                    text = if (isSaving.value) "保存中..." else stringResource(R.string.save),
                    onClick = {
                        // Only fields that differ from the loaded settings are sent
                        val updates = mutableMapOf<String, Any>()
                        privacySettings.value?.let { settings ->
                            if (findMeMethod.value != settings.find_me_method) {
                                // For example, if the loaded find_me_method is 1 and the user
                                // picks 2, the map becomes {find_me_method=2}, and unchanged
                                // fields stay out of it.
                                updates["find_me_method"] = findMeMethod.value
                            }
                            if (allowGroupInvite.value != settings.allow_group_invite_from_friends) {
                                updates["allow_group_invite_from_friends"] = allowGroupInvite.value
                            }
                            if (allowMultiDevice.value != settings.allow_multi_device_online) {
                                updates["allow_multi_device_online"] = allowMultiDevice.value
                            }
                        }
                        if (updates.isEmpty()) {
                            // When privacySettings.value is null, no comparison runs and the map
                            // stays empty. The tap then only shows this toast, even if hasChanges
                            // was true.
                            PPToastManager.showInfo(noChangesText)
                            // This leaves only the click lambda, so isSaving stays false and no
                            // request is made.
                            return@PPButton
                        }
                        isSaving.value = true
                        viewModel.savePrivacySettings(
                            updates = updates,
                            onSuccess = { message ->
                                isSaving.value = false
                                message?.let { PPToastManager.showSuccess(it) }
                            },
                            onError = { error ->
                                isSaving.value = false
                                PPToastManager.showError(error)
                            },
                        )
                    },
                    type = PPButtonType.Primary,
                    enabled = hasChanges && !isSaving.value,
                    isLoading = isSaving.value,
                    fullWidth = true,
                )
            }
    }
}
