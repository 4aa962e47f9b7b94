package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.ui.components.MessageType
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPMessageBubble
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.MessageDetailViewModel
import com.example.ppim.util.MessageContentHelper
import com.example.ppim.util.TimeUtils

/** 消息详情：会话信息、消息本身，以及阅读状态或阅读者列表 */
@Composable
fun MessageDetailScreen(
    messageId: String,
    onBack: () -> Unit,
    viewModel: MessageDetailViewModel = hiltViewModel()
) {
    val message = viewModel.message.collectAsState()
    val convInfo = viewModel.convInfo.collectAsState()
    val convType = viewModel.convType.collectAsState()
    val readersState = viewModel.readersState.collectAsState()
    val readersLoadingMore = viewModel.readersLoadingMore.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = { Text("消息详情") }, navigationIcon = { MessageDetailBackButton(onBack) }) },
        containerColor = MaterialTheme.colorScheme.surfaceVariant
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item(key = "conv") { MessageDetailItem(convInfo, viewModel) }
            message.value?.let { msg ->
                item(key = "bubble") { MessageDetailBubbleItem(msg, viewModel) }
                item(key = "readers") { MessageDetailReadersItem(viewModel, convType, readersState, readersLoadingMore) }
            }
        }
    }
}

/** 消息卡片：发送者、时间与消息气泡 */
@Composable
internal fun MessageDetailBubble(msg: MessageEntity, viewModel: MessageDetailViewModel) {
    val obj = remember(msg.content) { MessageContentHelper.parseContent(msg.content) }
    val type = messageTypeOf(msg.type)
    Column(Modifier.padding(Dimensions.spaceM), verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
            val name = msg.senderCardName ?: msg.senderNickname ?: ""
            PPAvatar(name = name, size = Dimensions.avatarS, fileKey = msg.senderAvatarStorageKey, configManager = viewModel.configManager)
            Column {
                Text(name, style = MaterialTheme.typography.bodyMedium)
                Text(
                    TimeUtils.formatMessageTime(msg.timestamp, System.currentTimeMillis()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        val files = runCatching { obj?.getAsJsonArray("items") }.getOrNull()?.mapNotNull { it.asJsonObject.str("name") } ?: emptyList()
        PPMessageBubble(
            isSelf = msg.isFromMe,
            content = when (type) {
                MessageType.Text -> obj?.str("text") ?: msg.content
                MessageType.Media, MessageType.Card, MessageType.SystemNotif -> obj?.str("text").orEmpty()
                else -> MessageContentHelper.previewText(msg.type, obj)
            },
            messageType = if (type == MessageType.Call) MessageType.Text else type,
            configManager = viewModel.configManager,
            hasMentions = msg.type == 0,
            mediaItems = if (type == MessageType.Media) mediaItemsOf(obj) else emptyList(),
            mediaCaption = obj?.str("caption"),
            fileName = files.firstOrNull(),
            allFileNames = files,
            voiceDurationSec = obj?.get("duration")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
            nickname = obj?.str("nickname"),
            avatarStorageKey = obj?.str("avatar_storage_key"),
            notifTitle = obj?.str("title"),
            notifBody = obj?.str("body") ?: obj?.str("content")
        )
    }
}

/** 阅读状态：单聊的已读/未读、群聊的阅读者列表（可加载更多），或不可见/无权限/出错的说明 */
@Composable
internal fun ReadersContent(
    state: MessageDetailViewModel.ReadersState,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    configManager: ConfigManager
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    when (state) {
        MessageDetailViewModel.ReadersState.Loading -> CircularProgressIndicator(Modifier.padding(Dimensions.spaceS))
        is MessageDetailViewModel.ReadersState.PrivateStatus -> Text(
            if (state.isRead) "已读" else "未读",
            color = if (state.isRead) MaterialTheme.colorScheme.primary else muted
        )
        is MessageDetailViewModel.ReadersState.Hidden -> Text(state.reason, color = muted)
        is MessageDetailViewModel.ReadersState.Denied -> Text(state.reason, color = muted)
        is MessageDetailViewModel.ReadersState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
        is MessageDetailViewModel.ReadersState.Success -> Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
            Text("${state.total} 人已读", style = MaterialTheme.typography.bodySmall, color = muted)
            state.readers.forEach { reader ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
                    PPAvatar(name = reader.nickname, size = 32.dp, fileKey = reader.avatar_storage_key, configManager = configManager)
                    Text(reader.nickname, style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (isLoadingMore) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else if (state.hasMore) {
                TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth()) { Text("加载更多") }
            }
        }
    }
}
