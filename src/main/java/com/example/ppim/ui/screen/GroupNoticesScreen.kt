/*
 * Shows a group's notice list and lets users open, delete and preview notices, and open or
 * download the files attached to them. The screen collects its list, paging, group and detail
 * state from GroupViewModel, and keeps local flags for the detail sheet, delete dialog and image
 * preview. NoticeCard draws each entry and reports clicks back through callbacks that set those
 * flags. Tapping a file in the sheet calls openNoticeFile, which checks FileDownloadManager's
 * state by storage key and then either opens the file, reports a download in progress, or asks for
 * permission and starts a download.
 */
package com.example.ppim.ui.screen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.data.remote.dto.GroupNoticeFileDto
import com.example.ppim.data.remote.dto.NoticeFileInfo
import com.example.ppim.ui.components.PPConfirmDialog
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPImagePreview
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionRequester
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.ui.components.rememberPermissionRequester
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel
import com.example.ppim.util.DownloadState
import com.example.ppim.util.FileDownloadManager
import com.example.ppim.util.TimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 通知文件点击处理
 * 已下载 → 调系统打开；未下载 → 下载中提示 / 申请权限后派发下载
 */
private suspend fun openNoticeFile(
    fileInfo: NoticeFileInfo,
    context: Context,
    configManager: ConfigManager,
    permissionRequester: PermissionRequester,
    scope: CoroutineScope,
    file: GroupNoticeFileDto
) {
    // The storage key is used both to look up the download state here and as the download's key in
    // startDownload below, so one key tracks a file from download to open.
    val state = FileDownloadManager.getDownloadState(fileInfo.storage_key)
    if (state is DownloadState.Downloaded) {
        // Each OpenFileResult case gets its own toast except Success, where the system has already
        // taken over the file.
        when (val result = FileDownloadManager.openFile(context, fileInfo.storage_key, state)) {
            FileDownloadManager.OpenFileResult.Success -> {}
            FileDownloadManager.OpenFileResult.NoAppAvailable ->
                PPToastManager.showWarning("未找到可打开此文件的应用")
            FileDownloadManager.OpenFileResult.FileNotFound ->
                PPToastManager.showError("文件已删除，请重新下载")
            is FileDownloadManager.OpenFileResult.Error ->
                PPToastManager.showError("打开失败：${result.message}")
        }
        // Returning here keeps an already downloaded file from being fetched again.
        return
    }
    // A second tap while a download is running only shows a notice, so the same key is never
    // started twice from here.
    if (state is DownloadState.Downloading) {
        PPToastManager.showInfo("正在下载中...")
        return
    }
    // An empty URL means no usable address could be built from the key, and the else branch
    // reports it instead of downloading.
    val fullUrl = configManager.getFullUrl(fileInfo.storage_key)
    if (fullUrl.isNotEmpty()) {
        // The download is started from the callback handed to request, so it waits on the
        // permission flow for the attachment-download scene.
        permissionRequester.request(PermissionScene.DOWNLOAD_ATTACHMENT) {
            scope.launch {
                // The saved name prefers the notice's display_name and falls back to the stored
                // file name when it is blank, so a file with display_name " " is saved under
                // fileInfo.name.
                FileDownloadManager.startDownload(
                    fullUrl,
                    fileInfo.storage_key,
                    file.display_name.ifBlank { fileInfo.name }
                )
            }
        }
    } else {
        PPToastManager.showError("无效的文件地址")
    }
}

/**
 * 群公告列表：owner and admins (my_role >= 1) publish, edit and delete; a tap opens the notice in
 * a sheet whose files open or download through openNoticeFile.
 */
@Composable
fun GroupNoticesScreen(
    groupId: String,
    onBack: () -> Unit,
    onCreateNotice: () -> Unit,
    onOpenNotice: (Int) -> Unit,
    viewModel: GroupViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val permissionRequester = rememberPermissionRequester()
    val notices = viewModel.notices.collectAsState()
    val noticesLoading = viewModel.noticesLoading.collectAsState()
    val noticesHasMore = viewModel.noticesHasMore.collectAsState()
    val groupInfo = viewModel.groupInfo.collectAsState()
    val detail = viewModel.selectedNoticeDetail.collectAsState()
    // A missing group info counts as role 0, so management is off until it loads; roles 1 and up
    // enable it.
    val canManage = (groupInfo.value?.my_role ?: 0) >= 1
    val selectedNoticeId = remember { mutableStateOf<Int?>(null) }
    val showDetailSheet = remember { mutableStateOf(false) }
    val noticeToDelete = remember { mutableStateOf<GroupNoticeDto?>(null) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val previewImageUrl = remember { mutableStateOf<String?>(null) }
    val showImagePreview = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keyed on groupId, this reloads group info only when the cached group has a different id,
    // then always reloads notices. groupId must parse as an Int, since toInt() throws otherwise.
    LaunchedEffect(groupId) {
        if (groupInfo.value?.id?.toString() != groupId) viewModel.loadGroupInfo(groupId.toInt())
        viewModel.loadNotices(groupId.toInt())
    }
    // snapshotFlow emits the index of the last visible row, or null when nothing is laid out, each
    // time that index changes. The collector also gets the list, has-more and loading states to
    // decide on loading the next page.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(NoticesLoadMoreCollector(viewModel, groupId, notices, noticesHasMore, noticesLoading))
    }
    // The sheet shows the full detail (with its files) once loaded, the list entry until then.
    LaunchedEffect(selectedNoticeId.value) {
        // A null id loads nothing. Dismissing the sheet resets the id to null, so reopening the
        // same notice changes the key again and reloads its detail.
        selectedNoticeId.value?.let { viewModel.loadNoticeDetail(groupId.toInt(), it) }
    }

    Scaffold(
        topBar = { NoticesTopBarContent(onBack, canManage, onCreateNotice)() },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (notices.value.isEmpty() && !noticesLoading.value) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                PPEmptyState(title = "暂无群公告", icon = "📢")
            }
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(Dimensions.spaceM)
            ) {
                // Rows are keyed by notice id, so per-row state such as a card's open menu stays
                // with its notice when items are inserted or removed. Ids must be unique, as
                // LazyColumn rejects duplicate keys.
                items(notices.value.size, key = { notices.value[it].id }) { index ->
                    GroupNoticeItemContent(
                        notices.value, index, canManage, viewModel.myUserId, viewModel.configManager, onOpenNotice,
                        selectedNoticeId, showDetailSheet, noticeToDelete, showDeleteDialog, previewImageUrl, showImagePreview
                    )
                }
                // The footer always follows the notices, so with 20 notices it sits at index 20
                // and is the last index the scroll collector can see.
                item { with(NoticesFooterItem(noticesHasMore)) { invoke() } }
            }
        }
    }

    // The sheet reads the notice from the current list. If that notice has left the list, shown is
    // null and no sheet is drawn even though showDetailSheet is still true.
    val shown = notices.value.firstOrNull { it.id == selectedNoticeId.value }
    if (showDetailSheet.value && shown != null) {
        // The loaded detail is used only if its id matches. For example, with detail 7 still
        // cached and notice 9 tapped, the sheet shows list entry 9 until detail 9 arrives.
        val notice = detail.value?.takeIf { it.id == shown.id } ?: shown
        ModalBottomSheet(onDismissRequest = { showDetailSheet.value = false; selectedNoticeId.value = null }) {
            Column(Modifier.fillMaxWidth().padding(Dimensions.spaceM)) {
                Text(notice.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(notice.content, modifier = Modifier.padding(vertical = Dimensions.spaceS))
                // A notice without files shows no attachment rows.
                notice.files.orEmpty().forEach { file ->
                    Text(
                        "📎 ${file.display_name.ifBlank { file.file_info.name }}",
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The same screen scope is passed on for the download launch, so both
                            // coroutines are cancelled when this screen leaves composition.
                            scope.launch { openNoticeFile(file.file_info, context, viewModel.configManager, permissionRequester, scope, file) }
                        }.padding(vertical = Dimensions.spaceS)
                    )
                }
            }
        }
    }

    // Keeping the notice in a local value lets onConfirm use its id after the dialog state is
    // cleared.
    val target = noticeToDelete.value
    if (showDeleteDialog.value && target != null) {
        PPConfirmDialog(
            title = "删除公告",
            message = "确定要删除「${target.title}」吗？",
            confirmText = "删除",
            isDestructive = true,
            onConfirm = {
                showDeleteDialog.value = false
                noticeToDelete.value = null
                viewModel.deleteNotice(groupId.toInt(), target.id,
                    onSuccess = { msg -> PPToastManager.showSuccess(msg ?: "公告已删除") },
                    onError = { msg -> PPToastManager.showError(msg) }
                )
            },
            onDismiss = { showDeleteDialog.value = false; noticeToDelete.value = null }
        )
    }

    // The preview is composed whenever a URL is set, and showImagePreview controls its visibility
    // separately. Dismissing it clears both values.
    previewImageUrl.value?.let { url ->
        PPImagePreview(
            imageUrl = url,
            visible = showImagePreview.value,
            onDismiss = { showImagePreview.value = false; previewImageUrl.value = null }
        )
    }
}

/** One notice: publisher, title, three lines of text, image and file count; the menu is for editors. */
@Composable
internal fun NoticeCard(
    notice: GroupNoticeDto,
    canManage: Boolean,
    currentUserId: Int,
    configManager: ConfigManager,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onImageClick: (String) -> Unit,
) {
    // Each card keeps its own menu state, which stays with its notice because rows are keyed by
    // id.
    val menuExpanded = remember { mutableStateOf(false) }
    // The notice's publisher can edit it without a management role. With publisher_id 5,
    // currentUserId 5 and canManage false, canEdit is true.
    val canEdit = canManage || notice.publisher_id == currentUserId
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(Dimensions.cornerM),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(Dimensions.spaceM)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(notice.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${notice.publisher_info.nickname} · ${TimeUtils.formatShortDate(notice.created_at)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // canEdit already covers canManage, so the menu appears exactly when canEdit is
                // true. NoticeMenuItems still receives both flags to choose which actions to show.
                if (canEdit || canManage) {
                    Box {
                        IconButton(onClick = { menuExpanded.value = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                            NoticeMenuItems(canEdit, onEdit, canManage, onDelete, menuExpanded)
                        }
                    }
                }
            }
            // Only a three-line preview is shown here; the full text is in the detail sheet.
            Text(
                notice.content,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = Dimensions.spaceS)
            )
            // Tapping the image passes a full URL built from its storage key, not the key itself.
            notice.image?.let { image ->
                Text(
                    "🖼 ${image.name}",
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = Dimensions.spaceS)
                        .clickable { onImageClick(configManager.getFullUrl(image.storage_key)) }
                )
            }
            // A count of zero hides the line; a count of 2 shows "📎 2 个附件".
            if (notice.file_count > 0) {
                Text(
                    "📎 ${notice.file_count} 个附件",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = Dimensions.spaceS)
                )
            }
        }
    }
}
