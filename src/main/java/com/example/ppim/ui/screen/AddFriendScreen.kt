/*
 * Lets the user search for other users by the text they type and open a found user's profile. The
 * query text lives only in this composable, while the results and the loading flag come from flows
 * on FriendViewModel that searchUser updates. A when block shows one of four states: loading, the
 * result list, an initial prompt, or a not-found message. Tapping a result card asks the view
 * model for a ProfileNavigationRequest and passes it to the caller only when one is returned.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel

import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.UserSearchItemDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPLoadingIndicator
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * Builds the add-friend page. onNavigateToProfile defaults to a no-op, so a caller that omits it
 * gets cards that do nothing when tapped.
 */
@Composable
fun AddFriendScreen(
    onBack: () -> Unit,
    onNavigateToProfile: (ProfileNavigationRequest) -> Unit = {},
    viewModel: FriendViewModel = hiltViewModel()
) {
    // Kept with remember, so the text survives recomposition but is reset whenever this composable
    // leaves the composition.
    var searchQuery by remember { mutableStateOf("") }
    // collectAsState recomposes the screen on each new emission, so the list and the spinner
    // follow the view model without any manual refresh.
    val searchResults by viewModel.searchResults.collectAsState()
    val isSearching by viewModel.searchLoading.collectAsState()

    Scaffold(
        topBar = {
            PPTopBar(
                title = "添加好友",
                showBack = true,
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(Dimensions.pagePaddingHorizontal)
                .padding(top = Dimensions.spaceL)
        ) {
            // Search Bar
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The keyboard search action and the button run the same check, so a blank or
                // whitespace-only query never reaches searchUser.
                PPSearchBar(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    placeholder = "输入用户名或手机号",
                    onSearch = {
                        if (searchQuery.isNotBlank()) {
                            viewModel.searchUser(searchQuery)
                        }
                    },
                    modifier = Modifier.weight(1f)
                )

                // The button is disabled while a search runs, and also for blank input, so it
                // cannot start overlapping searches. The keyboard action checks only for blank
                // input.
                PPButton(
                    text = "搜索",
                    onClick = {
                        if (searchQuery.isNotBlank()) {
                            viewModel.searchUser(searchQuery)
                        }
                    },
                    type = PPButtonType.Primary,
                    enabled = searchQuery.isNotBlank() && !isSearching,
                    isLoading = isSearching
                )
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // Search Results
            when {
                // Branch order matters. Loading is tested first, so a running search hides the
                // previous results instead of showing stale cards under a spinner.
                isSearching -> {
                    PPLoadingIndicator()
                }

                // The query is not checked here. If a search for "abc" returned 2 users and the
                // box is then cleared, the 2 cards stay on screen because this branch wins before
                // the blank-query branch.
                searchResults.isNotEmpty() -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
                    ) {
                        // Each card's tap handler calls createSearchProfileRequest. A null result
                        // is dropped by the safe call, so the tap then does nothing.
                        items(searchResults) { user ->
                            UserSearchResultCard(
                                user = user,
                                configManager = viewModel.configManager,
                                onClick = {
                                    viewModel.createSearchProfileRequest(user)?.let { request ->
                                        onNavigateToProfile(request)
                                    }
                                }
                            )
                        }
                    }
                }

                // Reached only when nothing is loading and the result list is empty, so this
                // prompt is the first thing the user sees before any search.
                searchQuery.isBlank() -> {
                    PPEmptyState(
                        title = "搜索添加好友",
                        subtitle = "输入用户名或手机号搜索",
                        icon = "🔍"
                    )
                }

                else -> {
                    // Covers a non-blank query with no results. This also shows while the user is
                    // typing a new query that has not been searched yet, not only after a search
                    // that found nothing.
                    PPEmptyState(
                        title = "未找到用户",
                        subtitle = "换个关键词试试",
                        icon = "😕"
                    )
                }
            }
        }
    }
}

/**
 * Renders one search hit. It receives the view model's configManager so that PPAvatar can resolve
 * the avatar storage key itself.
 */
@Composable
private fun UserSearchResultCard(
    user: UserSearchItemDto,
    configManager: ConfigManager,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole card is the tap target through Card's onClick, so the text and the arrow need no
    // click handlers of their own.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        ),
        shape = PPIMShapes.Card
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
        ) {
            // Avatar
            PPAvatar(
                name = user.nickname ?: "",
                size = Dimensions.avatarL,
                fileKey = user.avatar_storage_key,
                configManager = configManager
            )

            // User Info
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
            ) {
                // A null nickname becomes an empty string. The bold line then renders empty, and
                // the avatar gets the same empty name.
                Text(
                    text = user.nickname ?: "",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold
                )

                // The username is shown after a fixed label, without the null fallback used for
                // the nickname.
                Text(
                    text = "用户名: ${user.username}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // The description line is added only when the value is non-null. An empty string
                // still produces a blank Text.
                user.description?.let { description ->
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Arrow leading to the profile
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Wraps nothing in PPIMTheme, so the preview shows only the themed background and none of this
 * screen's content.
 */
@Preview(showBackground = true)
@Composable
private fun AddFriendScreenPreview() {
    PPIMTheme {
    }
}
