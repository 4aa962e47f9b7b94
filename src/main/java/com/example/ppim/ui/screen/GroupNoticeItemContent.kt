/*
 * Renders one row of a lazy notice list: the card for the notice at the given index, followed by a
 * fixed spacer. The card's actions do not act themselves. They write into MutableState holders
 * passed in by the caller, which read those values to show a detail sheet, a delete dialog or an
 * image preview.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.ui.theme.Dimensions

/** 通知列表单项：通知卡片及其下方间距。 */
@Composable
internal fun LazyItemScope.GroupNoticeItemContent(
    items: List<GroupNoticeDto>,
    index: Int,
    canManage: Boolean,
    currentUserId: Int,
    configManager: ConfigManager,
    onNavigateToEdit: (Int) -> Unit,
    selectedNoticeId: MutableState<Int?>,
    showDetailSheet: MutableState<Boolean>,
    noticeToDelete: MutableState<GroupNoticeDto?>,
    showDeleteDialog: MutableState<Boolean>,
    previewImageUrl: MutableState<String?>,
    showImagePreview: MutableState<Boolean>,
) {
    // An index outside the list's bounds throws, so callers must pass a position within
    // items.size.
    val notice = items[index]
    // Each callback is remembered per notice, so the card keeps the same lambda across
    // recompositions and gets a fresh one when the notice object changes.
    NoticeCard(
        notice,
        canManage,
        currentUserId,
        configManager,
        remember(notice) {
            {
                selectedNoticeId.value = notice.id
                showDetailSheet.value = true
            }
        },
        remember(onNavigateToEdit, notice) {
            { onNavigateToEdit(notice.id) }
        },
        remember(notice) {
            {
                // The whole notice is stored, not just its id, so the delete dialog has the full
                // object.
                noticeToDelete.value = notice
                showDeleteDialog.value = true
            }
        },
        remember {
            { url: String ->
                previewImageUrl.value = url
                // This lambda has no keys, so it keeps the state holders captured when the item
                // was first composed.
                showImagePreview.value = true
            }
        },
    )
    Spacer(Modifier.height(Dimensions.spaceM))
}
