/*
 * Renders the privacy settings screen as a callable object: the screen keeps the states and the
 * view model, and this class receives them and draws them when invoked with the scaffold padding.
 * While the first load is still running it shows only a spinner. Otherwise it shows a scrolling
 * column of setting cards. Each card hosts a control bound to one of the passed-in states, and
 * several controls also get the view model. The diagnostics card appears only when the view model
 * reports that diagnostics are available.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.ppim.R
import com.example.ppim.data.remote.dto.PrivacySettingsDto
import com.example.ppim.ui.components.PPLoadingIndicator
import com.example.ppim.ui.viewmodel.SettingsViewModel

/*
 * 隐私设置页面内容
 */

internal class PrivacySettingsScreenContent(
    private val isLoading: State<Boolean>,
    private val privacySettings: State<PrivacySettingsDto?>,
    private val viewModel: SettingsViewModel,
    private val findMeMethod: MutableState<Int>,
    private val allowGroupInvite: MutableState<Int>,
    private val allowMultiDevice: MutableState<Boolean>,
    private val buglyDiagnosticsEnabled: State<Boolean>,
    private val teenModeLoading: State<Boolean>,
    private val teenMode: State<Boolean>,
    private val showTeenModeDisableDialog: MutableState<Boolean>
) {
/**
 * Builds the whole body from the held states, so a change to any of them recomposes this call.
 */
@Composable
operator fun invoke(paddingValues: PaddingValues) {
    // The spinner appears only when loading and no settings exist yet. During a reload with
    // settings already loaded (isLoading true, settings non-null), the cards stay visible.
    if (isLoading.value && privacySettings.value == null) {
        PPLoadingIndicator()
    } else {
        // The scaffold padding sits outside the scroll container and stays fixed, while the inner
        // 16dp padding scrolls with the cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PrivacySettingCard(
                icon = Icons.Outlined.Search,
                iconTint = MaterialTheme.colorScheme.primary,
                title = stringResource(R.string.search_method),
                description = "设置他人可以通过哪些方式搜索到你"
            ) {
                // Gets the MutableState itself rather than its value, so it can read and write the
                // selection.
                SearchMethodOptions(findMeMethod)
            }

            PrivacySettingCard(
                icon = Icons.Outlined.Groups,
                iconTint = Color(0xFF4CAF50),
                title = stringResource(R.string.group_invite_permission),
                description = "设置好友邀请你入群时的处理方式"
            ) {
                // A new options object is built on each recomposition and its invoke draws the
                // control.
                with(PrivacyGroupInviteOptions(allowGroupInvite)) { invoke() }
            }

            PrivacySettingCard(
                icon = Icons.Outlined.Devices,
                iconTint = Color(0xFF9C27B0),
                title = stringResource(R.string.multi_device_online),
                description = "允许同时在多个设备上登录"
            ) {
                // This control takes a Boolean state, while the two above use Int states.
                MultiDeviceOptions(allowMultiDevice)
            }

            // If the view model reports diagnostics as unavailable, the card is left out and the
            // spacing closes up with no gap.
            if (viewModel.isBuglyDiagnosticsAvailable()) {
                PrivacySettingCard(
                    icon = Icons.Filled.BugReport,
                    iconTint = Color(0xFFE53935),
                    title = "异常诊断上报",
                    description = "允许将崩溃和异常诊断信息发送至 Bugly"
                ) {
                    // The content receives the view model together with the current enabled flag,
                    // which it displays.
                    with(PrivacySettingCardContent(viewModel, buglyDiagnosticsEnabled)) { Content() }
                }
            }

            PrivacySettingCard(
                icon = Icons.Outlined.ChildCare,
                iconTint = Color(0xFFFF9800),
                title = "青少年模式",
                description = "开启后将限制部分内容访问"
            ) {
                // The dialog flag is passed as MutableState so the teen-mode content can open the
                // disable dialog.
                with(PrivacySettingsTeenModeContent(viewModel, teenModeLoading, teenMode, showTeenModeDisableDialog)) { invoke() }
            }

            // Because spacedBy adds 20dp before this spacer, the last card ends 36dp above the
            // inner bottom padding.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
}
