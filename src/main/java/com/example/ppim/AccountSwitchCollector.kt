package com.example.ppim

import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.AccountSwitchEvent
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

/** 账号切换事件收集器，自动提示并跳转主页 */
class AccountSwitchCollector(
    private val accountManager: AccountManager,
    private val navController: NavHostController
) : FlowCollector<AccountSwitchEvent> {
    override suspend fun emit(event: AccountSwitchEvent) {
        L.d("AUTH: Received accountSwitchedEvent | userId=${event.userId} isAccountSwitch=${event.isAccountSwitch}")
        // Non-switch events are only logged, with no toast and no navigation. So is a switch replayed
        // to a graph rebuilt after that account was left (logged out): Main would have no account.
        if (!event.isAccountSwitch || event.userId != accountManager.getCurrentUserId()) return
        // Consuming the pending toast means it shows at most once; a null or blank message is
        // skipped.
        accountManager.consumePendingPostLogoutToast()?.takeIf { it.isNotBlank() }?.let { toastMsg ->
            PPToastManager.showSuccess(toastMsg, 3500L)
        }
        navController.navigate(Screen.Main.route) {
            // Popping Main inclusively leaves one fresh Main entry instead of stacking another.
            popUpTo(Screen.Main.route) { inclusive = true }
        }
    }
}
