/*
 * Shows three sex choices as radio rows. Tapping a row or its radio writes that option's integer
 * code into the caller's sex state, then clears showSexSelector so the selector closes. The caller
 * owns both states and reads them to show the choice and hide this content.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.ppim.ui.theme.Dimensions

@Composable
internal fun SexSelectorContent(
    sex: MutableState<Int>,
    showSexSelector: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Codes 0, 1 and 2 map to labels in list order. A state holding 0 selects the first row,
        // and a value outside 0..2 leaves every radio unselected.
        val options = listOf(
            0 to "未设置",
            1 to "男",
            2 to "女",
        )
        for ((value, label) in options) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        sex.value = value
                        showSexSelector.value = false
                    }
                    .padding(Dimensions.spaceM),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio repeats the row's click action, so tapping either one stores the code
                // and dismisses the same way.
                RadioButton(
                    selected = sex.value == value,
                    onClick = {
                        sex.value = value
                        showSexSelector.value = false
                    },
                )
                Spacer(modifier = Modifier.width(Dimensions.spaceS))
                Text(label)
            }
        }
    }
}
