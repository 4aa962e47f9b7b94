/*
 * Click handler that selects one group and opens the apply dialog.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import com.example.ppim.data.remote.dto.GroupSearchDto

internal class SelectGroupAction(
    private val group: GroupSearchDto,
    private val selectedGroup: MutableState<GroupSearchDto?>,
    private val applyMessage: MutableState<String>,
    private val showApplyDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        this.selectedGroup.value = this.group;
        // The message is reset before the dialog opens, so text typed for an earlier group does
        // not carry over.
        this.applyMessage.value = "";
        this.showApplyDialog.value = true;
    }
}
