package com.example.ppim.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPCard
import com.example.ppim.ui.components.PPManagedCaptchaDialog
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.SettingsViewModel

/**
 * 账号与安全。One screen with inner pages: null the menu, 1 login sessions, 2 auth log, 3 login
 * devices, 4 change password, 5 deactivate, 6 trusted devices (numbers as AccountSecurityTopBarActions reads them).
 */
@Composable
fun AccountSecurityScreen(
    onBack: () -> Unit,
    onBindPhone: () -> Unit,
    onChangePhone: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    val page = remember { mutableStateOf<Int?>(null) }
    BackHandler(enabled = page.value != null) { page.value = null }
    LaunchedEffect(page.value) {
        when (page.value) {
            1 -> viewModel.loadSessions()
            2 -> viewModel.loadAuthLogs()
            3 -> viewModel.loadDevices()
            6 -> viewModel.loadTrustedDevices()
        }
    }
    val titles = mapOf(1 to "登录会话", 2 to "登录日志", 3 to "登录设备", 4 to "修改密码", 5 to "注销账号", 6 to "信任设备")
    val actions = remember(viewModel) { AccountSecurityTopBarActions(viewModel, page) }
    Scaffold(
        topBar = {
            PPTopBar(
                title = titles[page.value] ?: "账号与安全",
                showBack = true,
                onBack = { if (page.value == null) onBack() else page.value = null },
                actions = { with(actions) { invoke() } }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            when (page.value) {
                null -> SecurityMenu(viewModel, onOpen = { page.value = it }, onBindPhone, onChangePhone)
                1 -> SessionsPage(viewModel)
                2 -> AuthLogsPage(viewModel)
                3 -> DevicesPage(viewModel)
                4 -> ChangePasswordPage(viewModel, onDone = { page.value = null })
                5 -> DeactivatePage(viewModel)
                6 -> TrustedDevicesPage(viewModel)
            }
        }
    }
}

@Composable
private fun SecurityMenu(viewModel: SettingsViewModel, onOpen: (Int) -> Unit, onBindPhone: () -> Unit, onChangePhone: () -> Unit) {
    val phone by viewModel.phoneBindingStatus.collectAsState()
    val bound = phone?.is_bound == true
    PPCard(Modifier.padding(Dimensions.pagePaddingHorizontal)) {
        MenuRow("修改密码") { onOpen(4) }
        MenuRow(if (bound) "更换手机号" else "绑定手机号", if (bound) maskPhone(phone?.phone) else "未绑定") {
            if (bound) onChangePhone() else onBindPhone()
        }
        MenuRow("登录会话") { onOpen(1) }
        MenuRow("登录日志") { onOpen(2) }
        MenuRow("登录设备") { onOpen(3) }
        MenuRow("信任设备") { onOpen(6) }
        MenuRow("注销账号", color = MaterialTheme.colorScheme.error) { onOpen(5) }
    }
}

private fun maskPhone(phone: String?): String =
    phone?.let { if (it.length >= 7) it.take(3) + "****" + it.takeLast(4) else it }.orEmpty()

@Composable
private fun MenuRow(title: String, value: String = "", color: Color = Color.Unspecified, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(Dimensions.cardPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodyLarge)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    HorizontalDivider(thickness = Dimensions.borderThin, color = MaterialTheme.colorScheme.outline)
}

private val listPadding = PaddingValues(vertical = Dimensions.spaceM)

@Composable
private fun SessionsPage(viewModel: SettingsViewModel) {
    val sessions = viewModel.sessions.collectAsState()
    val list = sessions.value
    LazyColumn(contentPadding = listPadding) {
        items(list.size, key = { list[it].token }) { LoginSessionItem(list, viewModel, sessions)(this, it) }
        item {
            TextButton(
                onClick = { viewModel.revokeAllOtherSessions(RevokeSuccessHandler(viewModel), RevokeErrorHandler) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("下线其他所有设备", color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun DevicesPage(viewModel: SettingsViewModel) {
    val devices by viewModel.devices.collectAsState()
    val hasMore by viewModel.devicesHasMore.collectAsState()
    val loading = viewModel.devicesLoading.collectAsState()
    LazyColumn(contentPadding = listPadding) {
        items(devices.size, key = { devices[it].device_key }) { LoginDeviceItem(devices, viewModel)(this, it) }
        if (hasMore && devices.isNotEmpty()) item { LoginDevicesLoadMoreButton(viewModel, loading)(this) }
    }
}

@Composable
private fun TrustedDevicesPage(viewModel: SettingsViewModel) {
    val devices by viewModel.trustedDevices.collectAsState()
    LazyColumn(contentPadding = listPadding) {
        items(devices.size, key = { devices[it].device_key }) { TrustedDevicesItemContent(devices, viewModel).invoke(this, it) }
        if (devices.isNotEmpty()) item {
            TextButton(
                onClick = { viewModel.removeAllTrustedDevices(RemoveTrustedDeviceSuccess, RemoveTrustedDeviceError) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("移除全部信任设备", color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun AuthLogsPage(viewModel: SettingsViewModel) {
    val logs by viewModel.authLogs.collectAsState()
    val hasMore by viewModel.authLogsHasMore.collectAsState()
    val loading by viewModel.authLogsLoading.collectAsState()
    LazyColumn(contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
        items(logs, key = { it.id }) { log ->
            Column(Modifier.fillMaxWidth().padding(horizontal = Dimensions.pagePaddingHorizontal)) {
                Text(
                    (if (log.result) "登录成功" else "登录失败") + (if (log.is_new_device) " · 新设备" else ""),
                    color = if (log.result) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error
                )
                Text(
                    listOfNotNull(deviceTitle(log.device_model, log.platform), log.city, securityTime(log.created_at), log.fail_reason_text)
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        if (hasMore && logs.isNotEmpty()) item {
            TextButton(onClick = { viewModel.loadAuthLogs(true) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                Text(if (loading) "加载中..." else "加载更多")
            }
        }
    }
}

@Composable
private fun ChangePasswordPage(viewModel: SettingsViewModel, onDone: () -> Unit) {
    val old = remember { mutableStateOf("") }
    val oldError = remember { mutableStateOf<String?>(null) }
    val new = remember { mutableStateOf("") }
    val newError = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf("") }
    val confirmError = remember { mutableStateOf<String?>(null) }
    val changing = remember { mutableStateOf(false) }
    ChangePasswordPageContent(old, oldError, changing, new, newError, confirm, confirmError)
    PPButton(
        text = "确认修改",
        onClick = {
            when {
                old.value.isEmpty() -> oldError.value = "请输入当前密码"
                new.value.length < 6 -> newError.value = "新密码至少6位"
                confirm.value != new.value -> confirmError.value = "两次输入的密码不一致"
                else -> {
                    changing.value = true
                    viewModel.changePassword(old.value, new.value, onSuccess = {
                        changing.value = false
                        PPToastManager.showSuccess(it)
                        onDone()
                    }, onError = {
                        changing.value = false
                        oldError.value = it
                    })
                }
            }
        },
        modifier = Modifier.padding(horizontal = Dimensions.spaceM),
        isLoading = changing.value,
        fullWidth = true
    )
}

@Composable
private fun DeactivatePage(viewModel: SettingsViewModel) {
    val verify by viewModel.securityVerifyState.collectAsState()
    val phone by viewModel.phoneBindingStatus.collectAsState()
    val bound = phone?.is_bound == true
    val captchaTrigger = remember { mutableIntStateOf(0) }
    val showCaptcha = remember { mutableStateOf(false) }
    DisposableEffect(viewModel) { SecurityVerifyResetOnDispose(viewModel) }
    Text(
        "注销后账号的资料、好友与聊天记录将被删除且无法恢复。",
        Modifier.padding(horizontal = 20.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium
    )
    DeactivateAccountColumn(bound, maskPhone(phone?.phone), viewModel, verify, captchaTrigger, showCaptcha)
    PPButton(
        text = "确认注销",
        onClick = {
            when {
                bound && verify.smsCode.isBlank() -> viewModel.setSecurityVerifyError("请输入短信验证码")
                !bound && verify.password.isEmpty() -> viewModel.setSecurityVerifyError("请输入密码")
                bound -> viewModel.deactivateAccount(code = verify.smsCode)
                else -> viewModel.deactivateAccount(password = verify.password)
            }
        },
        modifier = Modifier.padding(horizontal = 20.dp),
        isLoading = verify.isSubmitting,
        fullWidth = true
    )
    key(captchaTrigger.intValue) {
        PPManagedCaptchaDialog(
            visible = showCaptcha.value,
            getCaptchaImage = { viewModel.fetchCaptchaImage() },
            onConfirm = { captchaKey, code ->
                showCaptcha.value = false
                viewModel.sendSecuritySmsWithCaptcha(captchaKey, code)
            },
            onDismiss = { showCaptcha.value = false }
        )
    }
}
