/*
 * Renders a design-time preview of PPTextField in four configurations: an empty plain field, an
 * empty password field, an error field with a message, and a disabled field. Each field reads from
 * its own remembered string state and writes edits back through onValueChange. Because the states
 * are separate, typing in an interactive preview changes only that one field.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.theme.PPIMTheme

// 创建一个Compose文本输入框预览方法，展示普通输入框、密码输入框、错误状态和禁用状态
@Preview
@Composable
fun PPTextFieldPreview() {
    // PPIMTheme supplies the app's colors and typography, so the preview matches the app rather than
    // plain Material defaults.
    PPIMTheme {
        // 创建Compose动态状态包装器
        val text1 = remember { mutableStateOf("") }
        val text2 = remember { mutableStateOf("") }
        // The error and disabled samples start with text already in them so those states are shown
        // holding content; neither call passes a placeholder.
        val text3 = remember { mutableStateOf("错误示例") }
        val text4 = remember { mutableStateOf("禁用状态") }

        // The Surface paints the theme's background color behind the column so the fields are
        // previewed against app colors.
        Surface(color = MaterialTheme.colorScheme.background) {
            // The fields are stacked vertically with 16dp of padding around the group and a 16dp
            // gap between each one.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("输入框样式预览", style = MaterialTheme.typography.titleMedium)

                // 在预览方法中使用定义的Compose文本输入框组件
                PPTextField(
                    value = text1.value,
                    onValueChange = { text1.value = it },
                    label = "用户名",
                    placeholder = "请输入用户名"
                )

                // This call matches the username field except that isPassword is set.
                PPTextField(
                    value = text2.value,
                    onValueChange = { text2.value = it },
                    label = "密码",
                    placeholder = "请输入密码",
                    isPassword = true
                )

                // isError is paired with errorMessage here, and the field stays editable through
                // its callback.
                PPTextField(
                    value = text3.value,
                    onValueChange = { text3.value = it },
                    label = "错误状态",
                    isError = true,
                    errorMessage = "输入格式不正确"
                )

                // This is the only sample with enabled = false, though its callback is still wired
                // to text4.
                PPTextField(
                    value = text4.value,
                    onValueChange = { text4.value = it },
                    label = "禁用状态",
                    enabled = false
                )
            }
        }
    }
}
