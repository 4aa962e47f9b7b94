/*
 * Selects which post feed is shown: friends or favorites.
 */
package com.example.ppim.ui.viewmodel

/** 动态流标签：好友 / 收藏 */
enum class DynamicPostFeedTab {
    FRIENDS,
    FAVORITES
}
