/*
 * Chooses the confirm button's label from the shared isCropping state. It shows a small white
 * progress spinner while croppingOf returns true, and the white "完成" text otherwise, so the same
 * row slot carries either form.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DoneLabelContent(
    private val isCropping: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (croppingOf(isCropping)) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text("完成", color = Color.White)
        }
    }
}
