package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ppim.data.local.entity.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Given a quoted message ID:
 * - scrolls the list to it if it's currently loaded, or
 * - marks it as the message to search for otherwise.
 */
internal class ScrollToQuotedMessage(
    private val scope: CoroutineScope,
    private val messages: State<List<MessageEntity>>,
    private val listState: LazyListState,
    private val searchingPinnedMessageId: MutableState<String>,
    private val isSearchingPinnedMessage: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(quotedMsgId: String) {
        // Only the currently loaded list is searched, and the first matching ID wins.
        val targetIdx = messages.value.indexOfFirst { it.id == quotedMsgId }
        if (targetIdx >= 0) {
            scope.launch {
                // A negative offset of a third of the viewport lands the item lower. With a 1200
                // px viewport the offset is -400.
                val offset = -(listState.layoutInfo.viewportSize.height / 3)
                listState.animateScrollToItem(targetIdx, scrollOffset = offset)
            }
        } else {
            // Nothing scrolls here. The ID and flag are left for the search to act on.
            searchingPinnedMessageId.value = quotedMsgId
            isSearchingPinnedMessage.value = true
        }
    }
}
