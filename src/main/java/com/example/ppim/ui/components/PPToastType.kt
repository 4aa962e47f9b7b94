/*
 * Style categories that PPToastManager attaches to each toast event.
 */
package com.example.ppim.ui.components

/** Toast 样式类型 */
enum class PPToastType {
    Success,
    Error,
    Warning,
    Info
}
