/*
 * Lays out the account switching screen as a hint line, a scrolling list of saved accounts and a
 * footer for adding another account. The account list and the account pending removal are
 * MutableState objects owned by the caller. The list reads accounts.value, and swiping a row left
 * only writes that account into accountToRemove, so confirming and deleting it is left to whoever
 * observes that state. The current user's row has a click that does nothing and no swipe. Every
 * other row is drawn by AccountSwitchItemContent, which also receives the view model, the switch
 * callback and the accounts state.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.data.local.AccountInfo
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ProfileViewModel

/**
 * 账户切换页主内容容器
 * 包含说明文字、账户列表和底部添加按钮
 */
@Composable
internal fun AccountSwitchContent(
    paddingValues: PaddingValues,
    currentUserId: Int?,
    viewModel: ProfileViewModel,
    onAccountSwitched: () -> Unit,
    accounts: MutableState<List<AccountInfo>>,
    accountToRemove: MutableState<AccountInfo?>,
    onAddAccount: () -> Unit
) {
    // The Column fills the area inside the caller's paddingValues. The list's weight(1f) gives it
    // all height not used by the hint and footer, so the footer stays pinned at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
    ) {
        // 顶部说明
        Text(
            text = "点击账户可直接切换，无需重新登录",
            modifier = Modifier.padding(
                horizontal = Dimensions.pagePaddingHorizontal,
                vertical = Dimensions.spaceM
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // 账户列表
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = Dimensions.spaceS)
        ) {
            // Rows are keyed by userId so remembered swipe state follows its account when the list
            // changes. Duplicate userIds would make LazyColumn throw. For the current row,
            // showDivider is index < lastIndex, so with three accounts only the last row has no
            // divider.
            itemsIndexed(
                items = accounts.value,
                key = { _, account -> account.userId }
            ) { index, account ->
                if (currentUserId != null && account.userId == currentUserId) {
                    // 当前登录账户（不显示滑动删除）
                    AccountListItem(
                        account = account,
                        isCurrentAccount = true,
                        showDivider = index < accounts.value.lastIndex,
                        configManager = viewModel.configManager,
                        onClick = { }
                    )
                } else {
                    // 其他账户（支持滑动删除）
                    val dismissState = rememberSwipeToDismissBoxState(
                        confirmValueChange = { dismissValue ->
                            if (dismissValue == SwipeToDismissBoxValue.EndToStart) {
                                // A right-to-left swipe only marks this account for removal and
                                // leaves the list unchanged here.
                                accountToRemove.value = account
                                // Returning false rejects the dismiss, so the row springs back
                                // instead of staying swiped off.
                                false
                            } else {
                                // Any other target value is also rejected.
                                false
                            }
                        }
                    )

                    // The background is empty, so nothing shows behind a row while it is being
                    // dragged. Only the right-to-left direction is enabled.
                    SwipeToDismissBox(
                        state = dismissState,
                        backgroundContent = { },
                        enableDismissFromStartToEnd = false,
                        enableDismissFromEndToStart = true,
                        content = {
                            AccountSwitchItemContent(
                                account = account,
                                index = index,
                                viewModel = viewModel,
                                onAccountSwitched = onAccountSwitched,
                                accounts = accounts
                            )
                        }
                    )
                }
            }
        }

        // 底部添加按钮
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp
        ) {
            // The footer also receives the accounts state and the add callback.
            AccountSwitchFooter(
                accounts = accounts,
                onAddAccount = onAddAccount
            )
        }
    }
}
