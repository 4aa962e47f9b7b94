/*
 * Fixed set of main tabs, each pairing a navigation route with its display title.
 */
package com.example.ppim.ui

sealed class MainTab(
    val route: String,
    val title: String
) {
    object Conversations : MainTab("conversations", "消息")
    object Contacts : MainTab("contacts", "朋友")
    object Dynamic : MainTab("dynamic", "动态")
    object Profile : MainTab("profile", "我")
}
