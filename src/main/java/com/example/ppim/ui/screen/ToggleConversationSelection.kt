/*
 * Toggles one conversation in the selection: removes its id if isSelected, otherwise adds it
 * unless atLimit. Both flags are fixed when the lambda is built, not read again when it runs.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.ppim.data.local.entity.ConversationEntity

/**
 * 切换会话选中状态的 lambda 实现。
 */
internal class ToggleConversationSelection(
    private val isSelected: Boolean,
    private val atLimit: Boolean,
    private val selectedConvIds: SnapshotStateList<Int>,
    private val conversation: ConversationEntity
) : () -> Unit {
    override fun invoke() {
        if (isSelected) {
            selectedConvIds.remove(conversation.id)
        } else {
            // 限制最多选择10个会话
            if (!atLimit) {
                selectedConvIds.add(conversation.id)
            }
        }
    }
}
