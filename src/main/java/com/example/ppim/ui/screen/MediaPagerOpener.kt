/*
 * Callback that opens the media pager by writing the item list and the start index into two
 * Compose states; anything reading those states then recomposes.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.ppim.ui.components.PPMediaItem

private class MediaPagerOpener(
    private val mediaPagerItems: MutableState<List<PPMediaItem>>,
    private val mediaPagerStartIndex: MutableIntState,
) : (List<PPMediaItem>, Int) -> Unit {

    override fun invoke(items: List<PPMediaItem>, startIndex: Int) {
        mediaPagerItems.value = items
        mediaPagerStartIndex.intValue = startIndex
    }

}
