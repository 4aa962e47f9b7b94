package com.example.ppim.ui.screen

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.components.rememberPermissionRequester
import com.example.ppim.ui.viewmodel.MyQrCodeViewModel
import com.example.ppim.util.QrCodeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 我的二维码：由分享码画出二维码卡片，可刷新分享码、保存卡片到相册。 */
@Composable
fun MyQrCodeScreen(onNavigateBack: () -> Unit, viewModel: MyQrCodeViewModel = hiltViewModel()) {
    val qrCode by viewModel.qrCode.collectAsState()
    val shareCode = qrCode?.share_code
    val qrBitmap = remember(shareCode) { shareCode?.let { QrCodeUtils.encode(it) } }
    Scaffold(topBar = { PPTopBar(title = "我的二维码", showBack = true, onBack = onNavigateBack) }) { padding ->
        MyQrCodeScreenContent(
            padding, rememberScrollState(), rememberGraphicsLayer(), viewModel, qrBitmap,
            rememberPermissionRequester(), rememberCoroutineScope(), LocalContext.current
        )
    }
}

/** 卡片内容：头像、昵称、二维码与提示。 */
@Composable
internal fun MyQrCodeCardContent(viewModel: MyQrCodeViewModel, qrBitmap: Bitmap?) {
    val qrCode by viewModel.qrCode.collectAsState()
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        PPAvatar(name = qrCode?.nickname.orEmpty(), fileKey = qrCode?.avatar_storage_key, size = 56.dp)
        Spacer(Modifier.height(8.dp))
        Text(qrCode?.nickname.orEmpty(), color = Color.Black, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        if (qrBitmap != null) Image(qrBitmap.asImageBitmap(), contentDescription = "二维码", modifier = Modifier.size(220.dp))
        else CircularProgressIndicator(Modifier.size(32.dp))
        Spacer(Modifier.height(16.dp))
        Text("扫一扫上面的二维码，加我为好友", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun MyQrCodeRefreshLabel(viewModel: MyQrCodeViewModel) {
    if (viewModel.isRefreshing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("刷新二维码")
}

@Composable
internal fun MyQrCodeSaveLabel() {
    Text("保存到相册")
}

/** 把卡片图层存为相册里的 PNG（Pictures/PPIM），结果以提示告知。 */
internal suspend fun myQrCodeSaveToGallery(graphicsLayer: GraphicsLayer, viewModel: MyQrCodeViewModel, context: Context) {
    val bitmap = graphicsLayer.toImageBitmap().asAndroidBitmap()
    val saved = withContext(Dispatchers.IO) {
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "PPIM_QR_${viewModel.qrCode.value?.share_code}_${System.currentTimeMillis()}.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PPIM")
                }
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.getOrDefault(false)
    }
    if (saved) PPToastManager.showSuccess("已保存到相册") else PPToastManager.showError("保存失败")
}
