/*
 * Suspending predicate that returns true only for indices above zero.
 */
package com.example.ppim.ui.screen

class ConversationCountAboveZero : suspend (Int) -> Boolean {
    public final override suspend operator fun invoke(index: Int): Boolean {
        return index > 0
    }
}
