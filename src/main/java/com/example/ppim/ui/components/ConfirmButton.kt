/*
 * Renders the confirm text button inside a row. A click passes the shared isCropping state and
 * true to setCropping, and the label comes from a DoneLabelContent built on that same state.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConfirmButton(
    private val isCropping: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        val state = isCropping
        // The button is disabled whenever croppingOf returns true, so further clicks are ignored
        // until isCropping is cleared elsewhere.
        TextButton(
            onClick = remember { { setCropping(state, true) } },
            enabled = !croppingOf(isCropping),
            content = {
                val rowScope = this
                with(DoneLabelContent(isCropping)) { rowScope.invoke() }
            },
        )
    }
}
