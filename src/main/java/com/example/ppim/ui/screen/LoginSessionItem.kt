/*
 * Draws one login-session row: the session at the given index goes to SessionRow with a revoke
 * handler, and a thin outlined divider follows every row except the last.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.ppim.data.remote.dto.LoginSessionDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.SettingsViewModel

class LoginSessionItem(
    private val items: List<LoginSessionDto>,
    private val viewModel: SettingsViewModel,
    private val sessions: State<List<LoginSessionDto>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val session = items[index]
        // The handler holds only the view model, so it is remembered per view model and shared by
        // every row.
        SessionRow(
            session = session,
            onRevoke = remember(viewModel) { RevokeSessionHandler(viewModel) }
        )
        // The last index comes from the sessions state, not from items. With 3 sessions, lastIndex
        // is 2, so indices 0 and 1 get a divider and index 2 does not.
        if (index < loginSessionsPageSessions(sessions).lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal),
                thickness = Dimensions.borderThin,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}
