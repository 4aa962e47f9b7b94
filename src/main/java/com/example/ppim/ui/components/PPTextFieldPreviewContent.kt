/*
 * Lays out a username field and a password field in a padded column. Each field is bound to its
 * own remembered string state and updated through onValueChange. It has no @Preview annotation, so
 * it appears only when another composable calls it.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PPTextFieldPreviewContent() {
    // remember keeps both values across recompositions, and both start empty.
    val text = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        PPTextField(
            value = text.value,
            onValueChange = { text.value = it },
            label = "用户名",
            placeholder = "请输入用户名"
        )

        // This field differs from the username field only by isPassword and its texts.
        PPTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = "密码",
            placeholder = "请输入密码",
            isPassword = true
        )
    }
}
