/*
 * Opens the in-conversation message search screen only when both the back-stack arguments and a
 * resolved search payload are present; otherwise it leaves the screen. The convId, convType and
 * requestId arguments are checked first. requestId then yields a state key, which
 * resolveNavigationPayload uses with the codec's decode function to fetch the payload.
 * ClearSearchStateAction runs once per requestId on both the missing-payload and present-payload
 * paths. A selected result navigates to the chat with the target message id and the keyword.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.domain.navigation.InConvSearchNavigationPayload
import com.example.ppim.domain.navigation.InConvSearchNavigationPayloadCodec
import com.example.ppim.domain.navigation.NavigationRequestValidator
import com.example.ppim.ui.screen.InConvSearchScreen
import com.example.ppim.ui.viewmodel.InConvSearchViewModel

/**
 * 会话内消息搜索页（InConvSearch）路由定义。
 *
 * 参数（convId / convType / requestId）无效时直接返回上一页；
 * 否则按 requestId 生成的状态键解析搜索载荷，载荷缺失时同样返回。
 * 用户点击搜索结果后跳转到对应会话，并定位到该消息、高亮关键字。
 */
class ConvSearchDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val argumentBundle = backStackEntry.arguments
        // A null bundle falls back to convId 0, which the check below rejects as non-positive.
        val convId = argumentBundle?.getInt("convId") ?: 0
        val convType = argumentBundle?.getInt("convType") ?: -1
        // 参数校验：任一参数无效时直接返回上一页
        val requestId = argumentBundle?.getString("requestId")
        if (convId <= 0 || !NavigationRequestValidator.isValidConversationType(convType) || !NavigationRequestValidator.isValidRequestId(requestId)) {
            // Popping inside LaunchedEffect keeps navigation out of composition itself, and the
            // return stops the rest of the body from using the rejected arguments.
            LaunchedEffect(Unit) { navController.popBackStack() }
            return
        }
        val stateHandleKey = InConvSearchNavigationPayload.stateKey(requestId!!)
        val decoder = remember { InConvSearchNavigationPayloadCodec::decode }
        val resolution = resolveNavigationPayload(navController, backStackEntry, stateHandleKey, decoder)
        if (resolution.payload == null) {
            // Keyed on requestId, so the clear-and-pop runs once per request rather than on every
            // recomposition.
            LaunchedEffect(requestId) {
                ClearSearchStateAction(resolution, stateHandleKey)(this)
                navController.popBackStack()
            }
            return
        }
        LaunchedEffect(requestId) {
            ClearSearchStateAction(resolution, stateHandleKey)(this)
        }
        val viewModel: InConvSearchViewModel = hiltViewModel(backStackEntry)
        val payload = resolution.payload as InConvSearchNavigationPayload
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The conversation name is read from the view model when a result is clicked, not when the
        // lambda is remembered, so the latest value is passed to navigateToChat.
        val onResultSelected: (String, String) -> Unit = remember(navController, convId, convType, viewModel) { { resultMessageId: String, keyword: String ->
            navigateToChat(
                navController,
                convId.toString(),
                convType,
                viewModel.conversationName.value,
                targetMessageId = resultMessageId,
                highlightKeyword = keyword
                )
            }
        }
        InConvSearchScreen(
            initialKeyword = payload.keyword,
            onBack = onBack,
            onMessageClick = onResultSelected,
            viewModel = viewModel
        )
    }
}
