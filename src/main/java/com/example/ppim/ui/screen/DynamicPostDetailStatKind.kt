/*
 * Lists the two kinds a stat can have: Like and Comment.
 */
package com.example.ppim.ui.screen

enum class DynamicPostDetailStatKind {
    Like,
    Comment,
}
