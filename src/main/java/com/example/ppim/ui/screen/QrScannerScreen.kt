package com.example.ppim.ui.screen

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.viewmodel.QrScannerViewModel
import com.example.ppim.util.QrCodeUtils

/**
 * 扫一扫。相机是设备，这里只有一块说明用的取景框；相册中的二维码图片由 ZXing 识别，
 * 读出的分享码交给 QrScannerViewModel.scanQrCode。
 */
@Composable
fun QrScannerScreen(
    onNavigateBack: () -> Unit,
    onNavigateToMyQrCode: () -> Unit,
    onOpenUserProfile: (ProfileNavigationRequest) -> Unit,
    viewModel: QrScannerViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val onShareCode: (String) -> Unit = { code ->
        viewModel.scanQrCode(
            code,
            onSuccess = { profile -> viewModel.createProfileRequest(profile)?.let(onOpenUserProfile) },
            onSelfScan = { PPToastManager.showInfo("这是你自己的二维码") },
            onExpired = { PPToastManager.showWarning("二维码已过期") },
            onError = { PPToastManager.showError(it) }
        )
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bitmap = runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        bitmap?.let(QrCodeUtils::decode)?.let(onShareCode) ?: PPToastManager.showWarning("未识别到二维码")
    }
    Scaffold(topBar = { PPTopBar(title = "扫一扫", showBack = true, onBack = onNavigateBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Color.Black), contentAlignment = Alignment.Center) {
                Text("相机不可用", color = Color.White)
            }
            Button(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.fillMaxWidth()) {
                Text("从相册识别二维码")
            }
            OutlinedButton(onClick = onNavigateToMyQrCode, Modifier.fillMaxWidth()) { Text("我的二维码") }
        }
    }
}
