/*
 * Shows a post's media in DetailMediaPager. The file domain and thumbnail style and formats come
 * from the view model's configManager. The page reports the previewed index by writing it into the
 * caller-owned previewIndex state.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

@Composable
fun LazyItemScope.DynamicPostMediaPage(
    item: DynamicPostDetailItem,
    viewModel: DynamicPostViewModel,
    previewIndex: MutableIntState
) {
    val media = item.media
    // These three settings are read again on every recomposition, so config changes apply the next
    // time this page redraws.
    val fileDomain = viewModel.configManager.fileDomain
    val thumbStyle = viewModel.configManager.getThumbStyle()
    val thumbFormats = viewModel.configManager.getThumbFormats()
    DetailMediaPager(
        media = media,
        fileDomain = fileDomain,
        thumbStyle = thumbStyle,
        thumbFormats = thumbFormats,
        onPreviewIndexChange = remember { { previewIndex.intValue = it } }
    )
}
