/*
 * Renders the storage management screen from five StateFlows exposed by StorageViewModel. While
 * the first load is running and no accounts exist, a spinner is shown. Otherwise a lazy list shows
 * an overview card, one row per account and a clear-all button. Two pieces of local state drive
 * the confirmation dialogs: a nullable account for clearing one account and a boolean for clearing
 * all of them. Confirming a dialog calls the view model and then closes the dialog. While
 * isClearing is true, a dimmed overlay covers the content and the clear buttons are disabled.
 * Transient messages appear in a snackbar and are cleared after two seconds.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.repository.AccountStorageInfo
import com.example.ppim.data.repository.StorageOverview
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.StorageViewModel
import kotlinx.coroutines.delay

/**
 * 存储管理界面
 * 显示存储占用统计、账户列表和清理功能
 */
@Composable
fun StorageManagementScreen(
    onBack: () -> Unit = {},
    viewModel: StorageViewModel = hiltViewModel()
) {
    // Each collectAsState subscribes for as long as this composable stays in composition, and any
    // emission recomposes the screen with the new value.
    val storageOverview by viewModel.storageOverview.collectAsState()
    val accountStorageList by viewModel.accountStorageList.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isClearing by viewModel.isClearing.collectAsState()
    val message by viewModel.message.collectAsState()

    // 清理确认对话框状态
    var showClearAccountDialog by remember { mutableStateOf<AccountStorageInfo?>(null) }
    // The single-account dialog state above holds the AccountStorageInfo that was tapped, so null
    // means closed. Clear-all needs no payload because it reads the list at the moment it is
    // shown.
    var showClearAllDialog by remember { mutableStateOf(false) }

    // 自动清除消息
    LaunchedEffect(message) {
        // The effect is keyed on message, so each new message restarts it and cancels any pending
        // delay, giving every message a full 2000 ms. When message goes back to null, the effect
        // runs again and skips this branch.
        if (message != null) {
            delay(2000)
            viewModel.clearMessage()
        }
    }

    // The Scaffold's snackbarHost slot draws a Snackbar directly instead of using a
    // SnackbarHostState, so the snackbar stays visible exactly as long as message is non-null.
    Scaffold(
        topBar = {
            PPTopBar(
                title = "存储管理",
                showBack = true,
                onBack = onBack
            )
        },
        snackbarHost = {
            message?.let {
                // The snackbar text is the message string itself, and the padding keeps it off the
                // screen edges inside the host slot.
                Snackbar(
                    modifier = Modifier.padding(Dimensions.spaceM)
                ) { Text(it) }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The spinner replaces the list only when a load is running and no rows exist yet. A
            // reload while rows are already showing keeps the list on screen instead of blanking
            // it.
            if (isLoading && accountStorageList.isEmpty()) {
                // 初始加载状态
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner is centered in a full-size Box, so it sits in the middle of the
                    // area below the top bar.
                    CircularProgressIndicator()
                }
            } else {
                // 主内容
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = Dimensions.spaceM)
                ) {
                    // 存储总览卡片
                    item {
                        // Until the first overview arrives, storageOverview may be null; the card
                        // substitutes zeros for every figure in that case.
                        StorageOverviewCard(
                            overview = storageOverview,
                            totalAccountSize = accountStorageList.sumOf { it.storageSizeBytes }
                        )
                    }

                    // 分隔
                    item { androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(Dimensions.spaceM)) }

                    item {
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(Dimensions.spaceM))
                    }

                    // 账户列表
                    if (accountStorageList.isEmpty()) {
                        // This branch can only be reached when isLoading is false, because loading
                        // with an empty list takes the spinner branch instead. It therefore shows
                        // the settled "no accounts" state.
                        item {
                            Text(
                                text = "暂无账户数据",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceL),
                                textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    } else {
                        // The items are keyed by position. Tapping a row's clear button stores
                        // that exact AccountStorageInfo in dialog state, so the dialog keeps the
                        // clicked snapshot even if the list re-emits afterwards.
                        items(accountStorageList) { accountInfo ->
                            AccountStorageItem(
                                accountInfo = accountInfo,
                                isClearing = isClearing,
                                onClearClick = {
                                    showClearAccountDialog = accountInfo
                                }
                            )
                        }
                    }

                    // 一键清理全部按钮
                    if (accountStorageList.isNotEmpty()) {
                        // The clear-all button exists only when there is at least one account.
                        // While a clear is running it is disabled and shows its loading state.
                        item {
                            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(Dimensions.spaceL))
                            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(Dimensions.spaceM))
                            PPButton(
                                text = "一键清理全部账户",
                                onClick = { showClearAllDialog = true },
                                enabled = !isClearing,
                                isLoading = isClearing,
                                type = PPButtonType.Danger,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = Dimensions.pagePaddingHorizontal)
                            )
                        }
                    }
                }
            }

            // 清理中的全屏加载
            if (isClearing) {
                // This overlay is declared after the list inside the same Box, so it is drawn on
                // top of it. It appears for both single-account and clear-all runs.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The full-size surface uses the theme scrim at 30% alpha to dim everything
                    // under the centered progress card.
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f)
                    ) {}
                    // The progress card is centered by the Box's contentAlignment and stacks above
                    // the scrim because it is declared after it.
                    Card {
                        Row(
                            modifier = Modifier.padding(Dimensions.spaceL),
                            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(Dimensions.iconS))
                            Text("正在清理...")
                        }
                    }
                }
            }
        }
    }

    // 单个账户清理对话框
    showClearAccountDialog?.let { accountInfo ->
        AlertDialog(
            onDismissRequest = { showClearAccountDialog = null },
            icon = {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error
                )
            },
            title = { Text("确认清理") },
            text = {
                Column {
                    // The account name below falls back from nickname to username to userId,
                    // matching the avatar name used in the list row.
                    Text("确定要清理以下账户的数据吗？")
                    Spacer(modifier = Modifier.height(Dimensions.spaceS))
                    Text(
                        accountInfo.nickname ?: accountInfo.username ?: accountInfo.userId,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(Dimensions.spaceXS))
                    // The estimate is the storageSizeBytes of the snapshot captured at click time,
                    // formatted by formatStorageSize; for example, 2,621,440 bytes shows "2.50
                    // MB".
                    Text(
                        "预计释放 ${formatStorageSize(accountInfo.storageSizeBytes)}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(Dimensions.spaceS))
                    Text(
                        "清理后将删除该账户的所有消息和会话记录，但登录状态会保留。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = {
                PPButton(
                    text = "清理",
                    onClick = {
                        viewModel.clearAccountData(accountInfo.userId.toInt())
                        showClearAccountDialog = null
                    },
                    type = PPButtonType.Danger
                )
            },
            dismissButton = {
                PPButton(
                    text = "取消",
                    onClick = { showClearAccountDialog = null },
                    type = PPButtonType.Secondary
                )
            }
        )
    }

    // 一键清理全部对话框
    if (showClearAllDialog) {
        // The total is recomputed from the current list each time the dialog recomposes, so it
        // always matches the sum of the per-row sizes shown behind it.
        val totalSize = accountStorageList.sumOf { it.storageSizeBytes }
        AlertDialog(
            onDismissRequest = { showClearAllDialog = false },
            icon = {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error
                )
            },
            title = { Text("确认清理全部") },
            text = {
                Column {
                    // The clear-all text names no accounts and gives only the summed estimate and
                    // the note that login state is kept.
                    Text("确定要清理所有账户的数据吗？")
                    Spacer(modifier = Modifier.height(Dimensions.spaceXS))
                    Text(
                        "预计释放 ${formatStorageSize(totalSize)}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(Dimensions.spaceS))
                    Text(
                        "此操作将删除所有账户的消息和会话记录，但登录状态会保留。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = {
                PPButton(
                    text = "清理全部",
                    onClick = {
                        viewModel.clearAllAccountsData()
                        showClearAllDialog = false
                    },
                    type = PPButtonType.Danger
                )
            },
            dismissButton = {
                PPButton(
                    text = "取消",
                    onClick = { showClearAllDialog = false },
                    type = PPButtonType.Secondary
                )
            }
        )
    }
}

/**
 * 存储总览卡片
 */
@Composable
private fun StorageOverviewCard(
    overview: StorageOverview?,
    totalAccountSize: Long
) {
    // The card spans the page width minus the horizontal page padding and uses primaryContainer,
    // which the onPrimaryContainer text colors below are paired with.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.pagePaddingHorizontal),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Column(modifier = Modifier.padding(Dimensions.spaceL)) {
            // 标题
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Storage,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = "存储总览",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }

            // totalSize, computed just below, adds database bytes and file cache bytes, each
            // defaulting to 0 when overview is null. For example, 3,145,728 + 1,048,576 bytes
            // shows "4.00 MB", and a null overview shows "0 B".
            Spacer(modifier = Modifier.height(Dimensions.spaceM))

            // 总占用
            val totalSize = (overview?.totalDatabaseSizeBytes ?: 0L) + (overview?.fileCacheSizeBytes ?: 0L)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The headline figure uses the largest type in the card so that total usage
                    // stands out above the three detailed stats.
                    Text(
                        text = formatStorageSize(totalSize),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Text(
                        text = "总占用空间",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                    )
                }
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceM))
            // The divider and stat labels use reduced alpha of onPrimaryContainer, so they read as
            // secondary on the container color.
            HorizontalDivider(color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.2f))
            // The three stats below share one row with SpaceEvenly. Each falls back to 0 when
            // overview is null, so the card renders before any data arrives.
            Spacer(modifier = Modifier.height(Dimensions.spaceM))

            // 详细统计
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // 账户数量
                StorageStatItem(
                    label = "账户数",
                    value = "${overview?.accountCount ?: 0}"
                )

                // 数据库大小
                StorageStatItem(
                    label = "数据库",
                    value = formatStorageSize(overview?.totalDatabaseSizeBytes ?: 0L)
                )

                // 文件缓存
                StorageStatItem(
                    label = "文件缓存",
                    value = formatStorageSize(overview?.fileCacheSizeBytes ?: 0L)
                )
            }
        }
    }
}

/**
 * Shows a bold value above a smaller dimmed label. The onPrimaryContainer colors assume it sits
 * inside the primaryContainer overview card.
 */
@Composable
private fun StorageStatItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
        )
    }
}

/**
 * 账户存储项
 */
@Composable
private fun AccountStorageItem(
    accountInfo: AccountStorageInfo,
    isClearing: Boolean,
    onClearClick: () -> Unit
) {
    // Each row is a full-width surface followed by a divider. The divider is inset past the avatar
    // so that it lines up with the text column.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface
    ) {
        // The info column takes weight 1f, which pushes the clear button to the trailing edge no
        // matter how long the name is.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceM
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 头像
            PPAvatar(
                avatarUrl = null,
                name = accountInfo.nickname ?: accountInfo.username ?: accountInfo.userId,
                size = Dimensions.avatarM
            )

            Spacer(modifier = Modifier.width(Dimensions.spaceM))

            // 账户信息
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                // Unlike the avatar, the visible name falls back to a fixed "unknown user" label
                // instead of userId when both nickname and username are null.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceXS),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = accountInfo.nickname ?: accountInfo.username ?: "未知用户",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium
                    )
                    // The "current" badge appears only for the row whose isCurrentAccount is true.
                    // Clearing that account is still allowed.
                    if (accountInfo.isCurrentAccount) {
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.primary
                        ) {
                            Text(
                                text = "当前",
                                modifier = Modifier.padding(horizontal = Dimensions.spaceXS, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(Dimensions.spaceXS))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The size uses the same binary-unit formatter as the overview, so the row
                    // values and the dialog estimate agree.
                    Text(
                        text = formatStorageSize(accountInfo.storageSizeBytes),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium
                    )
                    // The message count is abbreviated by formatNumber; for example, 23,400
                    // messages shows "· 2.3万 条消息".
                    Text(
                        text = "· ${formatNumber(accountInfo.messageCount)} 条消息",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // 清理按钮
            TextButton(
                onClick = onClearClick,
                enabled = !isClearing && accountInfo.storageSizeBytes > 0,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
            ) {
                // The enclosing button is disabled while any clear is running and for rows whose
                // storageSizeBytes is 0 or less, because there would be nothing to free.
                Text("清理")
            }
        }
    }

    // 分隔线与头像右侧文字对齐
    HorizontalDivider(
        modifier = Modifier.padding(
            start = Dimensions.pagePaddingHorizontal + Dimensions.avatarM + Dimensions.spaceM
        )
    )
}

/**
 * 格式化存储大小
 */
private fun formatStorageSize(bytes: Long): String {
    // Thresholds are binary (1024-based) and checked from largest to smallest, so the first match
    // picks the unit. For example, 1536 shows "1.5 KB" and 1,073,741,824 shows "1.00 GB". Zero and
    // negative values fall to "0 B". String.format uses the default locale, so the decimal
    // separator can differ between devices.
    return when {
        bytes >= 1024L * 1024 * 1024 -> String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024L * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024))
        bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
        // From 1 to 1023 bytes the exact integer is shown with no decimals, for example "512 B".
        bytes > 0L -> "$bytes B"
        else -> "0 B"
    }
}

/**
 * 格式化数字（K / 万 缩写）
 */
private fun formatNumber(number: Int): String {
    // Counts from 10,000 upward use the 万 unit, and counts from 1,000 to 9,999 use K, each with
    // one decimal rounded by String.format. For example, 12,345 shows "1.2万", 1,500 shows "1.5K"
    // and 999 shows "999". Because of rounding, 9,999 shows "10.0K", and negative counts are
    // printed unchanged.
    return when {
        number >= 10000 -> String.format("%.1f万", number / 10000.0)
        number >= 1000 -> String.format("%.1fK", number / 1000.0)
        else -> number.toString()
    }
}
