/*
 * Names three sheet positions, and only Hidden counts as hidden.
 */
package com.example.ppim.ui.screen

internal enum class SheetAnchor {
    Hidden,
    Partial,
    Expanded
}

internal object SheetAnchors {
    fun isHidden(anchor: SheetAnchor): Boolean = anchor == SheetAnchor.Hidden
}
