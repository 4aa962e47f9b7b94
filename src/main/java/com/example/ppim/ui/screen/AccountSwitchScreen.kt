package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.AccountInfo
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPConfirmDialog
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ProfileViewModel
import com.example.ppim.util.AvatarUtils

/**
 * The saved accounts: tapping one switches to it, swiping one away asks before removing it, and
 * the footer adds another account through login.
 */
@Composable
fun AccountSwitchScreen(
    onBack: () -> Unit,
    onAddAccount: () -> Unit,
    onSwitchToMain: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel()
) {
    val accounts = remember { mutableStateOf(viewModel.getAllAccounts()) }
    val accountToRemove = remember { mutableStateOf<AccountInfo?>(null) }
    Scaffold(topBar = { PPTopBar(title = "切换账号", showBack = true, onBack = onBack) }) { padding ->
        AccountSwitchContent(
            paddingValues = padding,
            currentUserId = viewModel.getCurrentUserId(),
            viewModel = viewModel,
            onAccountSwitched = onSwitchToMain,
            accounts = accounts,
            accountToRemove = accountToRemove,
            onAddAccount = onAddAccount
        )
    }
    accountToRemove.value?.let { account ->
        PPConfirmDialog(
            title = "移除账号",
            message = "确定从此设备移除账号「${account.nickname.ifBlank { account.username }}」吗？",
            onConfirm = {
                viewModel.removeNonCurrentAccount(account.userId)
                accounts.value = viewModel.getAllAccounts()
                accountToRemove.value = null
            },
            onDismiss = { accountToRemove.value = null },
            isDestructive = true
        )
    }
}

/** One saved account: avatar, nickname and account name, and a mark on the current one. */
@Composable
internal fun AccountListItem(
    account: AccountInfo,
    isCurrentAccount: Boolean,
    showDivider: Boolean,
    configManager: ConfigManager,
    onClick: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceX3),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PPAvatar(
                    avatarUrl = AvatarUtils.buildStorageUrl(configManager, account.avatarStorageKey),
                    name = account.nickname
                )
                Spacer(Modifier.width(Dimensions.spaceX3))
                Column(modifier = Modifier.weight(1f)) {
                    Text(account.nickname.ifBlank { account.username }, fontWeight = FontWeight.Medium)
                    Text(
                        account.username,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (isCurrentAccount) {
                    Text("当前", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (showDivider) HorizontalDivider()
        }
    }
}

/** A row of another account: tapping it switches to that account. */
@Composable
internal fun AccountSwitchItemContent(
    account: AccountInfo,
    index: Int,
    viewModel: ProfileViewModel,
    onAccountSwitched: () -> Unit,
    accounts: MutableState<List<AccountInfo>>
) {
    AccountListItem(
        account = account,
        isCurrentAccount = false,
        showDivider = index < accounts.value.lastIndex,
        configManager = viewModel.configManager,
        onClick = { viewModel.switchAccount(account.userId, onAccountSwitched) }
    )
}

/** The footer: adds another account through the login screen. */
@Composable
internal fun AccountSwitchFooter(
    accounts: MutableState<List<AccountInfo>>,
    onAddAccount: () -> Unit
) {
    Column(modifier = Modifier.padding(Dimensions.spaceM)) {
        Text(
            "已保存 ${accounts.value.size} 个账号",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(Dimensions.spaceS))
        PPButton(text = "添加账号", onClick = onAddAccount, type = PPButtonType.Secondary, fullWidth = true)
    }
}
