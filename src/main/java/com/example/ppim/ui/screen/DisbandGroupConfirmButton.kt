/*
 * Renders the confirm action of the disband-group dialog as an error-coloured text button.
 * Pressing it asks the view model to disband the group. On success it shows any returned message,
 * clears the shared dialog flag and navigates back; on failure it only shows an error toast.
 */
package com.example.ppim.ui.screen

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.GroupViewModel

internal class DisbandGroupConfirmButton(
    private val viewModel: GroupViewModel,
    private val groupId: String,
    private val onBack: () -> Unit,
    private val showDisbandDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered so recompositions reuse it until the view model, id or
        // back callback changes.
        val onClick =
            remember(this.viewModel, this.groupId, this.onBack) {
                {
                    // The id is stored as a string and converted with toInt, so a non-numeric id
                    // throws when the button is clicked.
                    this.viewModel.disbandGroup(
                        this.groupId.toInt(),
                        { successMessage: String? ->
                            if (successMessage != null) {
                                PPToastManager.showSuccess(successMessage)
                            }
                            // The dialog flag is cleared before navigating back. The error
                            // callback leaves it set, so the dialog stays open after a failure.
                            this.showDisbandDialog.value = false
                            this.onBack()
                        },
                        { msg: String ->
                            PPToastManager.showError(msg)
                        },
                    )
                }
            }
        TextButton(
            onClick = onClick,
            colors =
                ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            content = { Text("解散") },
        )
    }
}
