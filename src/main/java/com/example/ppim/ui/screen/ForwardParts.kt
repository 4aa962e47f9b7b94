/*
 * Holds small pieces of the message-forward screen: the close icon for a selected-conversation
 * chip, a function object that toggles one conversation in the shared selectedConvIds list, and
 * the send button's content. The toggle reads its selected and full flags from constructor values,
 * so they describe the state when the object was built.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.entity.ConversationEntity

/** 已选会话 chip 的移除图标 */
internal val forwardMessageScreenLambda2: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(InputChipDefaults.IconSize))
}

/** 转发目标的勾选切换：已选则移除；未选且未满 10 个时加入 */
internal class ForwardConversationToggle(
    private val isSelected: Boolean,
    private val selectedConvIds: SnapshotStateList<Int>,
    private val conversation: ConversationEntity,
    private val isMax: Boolean
) : () -> Unit {
    /**
     * isSelected and isMax are not recomputed from selectedConvIds, so a stale object acts on the
     * state it was built with.
     */
    override fun invoke() {
        // Kotlin's remove here removes the Int element, not an index. When the list is full, an
        // unselected conversation is ignored.
        if (isSelected) selectedConvIds.remove(conversation.id)
        else if (!isMax) selectedConvIds.add(conversation.id)
    }
}

/** 发送按钮内容：转发中显示进度，否则显示所选会话数 */
@Composable
internal fun ForwardMessageSendButtonContent(selectedCount: Int, isForwarding: Boolean) {
    // The 18.dp spinner replaces the text while forwarding, so the count is hidden until
    // forwarding ends.
    if (isForwarding) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text("发送 ($selectedCount)")
}
