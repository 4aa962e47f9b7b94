/*
 * Draws a pill-shaped search field: a search icon, a bare BasicTextField with a placeholder laid
 * under it, and a clear button. The bar keeps no text of its own. query comes in, and each edit
 * and each clear goes out through onQueryChange, so the caller must feed the new value back or the
 * field won't change. onSearch fires only from the keyboard's search key.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes

/**
 * 搜索栏：搜索图标、单行输入、占位文字和清除按钮；键盘搜索键调用 onSearch。
 */
@Composable
fun PPSearchBar(
    modifier: Modifier = Modifier,
    query: String = "",
    onQueryChange: (String) -> Unit = {},
    placeholder: String = "搜索",
    onSearch: () -> Unit = {}
) {
    // Minimum height is buttonHeightSmall plus spaceS, and horizontal padding is spaceM minus
    // spaceXS.
    Row(
        modifier = modifier
            .heightIn(min = Dimensions.buttonHeightSmall + Dimensions.spaceS)
            .background(MaterialTheme.colorScheme.surfaceVariant, PPIMShapes.Chip)
            .padding(horizontal = Dimensions.spaceM - Dimensions.spaceXS),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
    ) {
        // Decorative, so it has no contentDescription. It is sized iconS + spaceXS, slightly
        // larger than the clear icon.
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(Dimensions.iconS + Dimensions.spaceXS)
        )
        // weight(1f) gives the input all the space between the icons. The Box lets placeholder and
        // field share it, aligned at the start.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // BasicTextField has no placeholder slot, so this Text is drawn under it in the same
            // Box and removed as soon as query is non-empty.
            if (query.isEmpty()) {
                Text(
                    placeholder,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // singleLine with ImeAction.Search gives the keyboard a search key, whose press goes
            // to onSearch. Text color and cursor are set here because BasicTextField applies no
            // Material colors.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() })
            )
        }
        // The clear button exists only while there is text. It calls onQueryChange with an empty
        // string and does not trigger onSearch.
        if (query.isNotEmpty()) {
            IconButton(onClick = { onQueryChange("") }, modifier = Modifier.size(Dimensions.iconM)) {
                Icon(
                    Icons.Default.Clear,
                    contentDescription = "清除",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(Dimensions.iconS)
                )
            }
        }
    }
}
