/*
 * Three choices for which side, if any, goes fullscreen: None, Peer or MySelf.
 */
package com.example.ppim.ui.screen

enum class FullscreenSide {
    None,
    Peer,
    MySelf,
}
