/*
 * Lays out the QR screen body as a vertically scrolling, centred column: a white card showing the
 * code, and below it a row of two equal-width buttons for refresh and save. While the card draws,
 * its content is recorded into the shared graphicsLayer. The save path later hands that same layer
 * to myQrCodeSaveToGallery, so what gets saved is whatever the card last drew. Refresh goes
 * through viewModel.refreshShareCode and reports the outcome as a toast. Save first goes through
 * the album permission request and then launches in the given coroutineScope.
 */
package com.example.ppim.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionRequester
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.ui.viewmodel.MyQrCodeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 页面内容区：可滚动列，含二维码卡片（同时录制到图层以便保存）与刷新、保存按钮。
 */
@Composable
internal fun MyQrCodeScreenContent(
    innerPadding: PaddingValues,
    scrollState: ScrollState,
    graphicsLayer: GraphicsLayer,
    viewModel: MyQrCodeViewModel,
    qrBitmap: Bitmap?,
    savePermissionRequester: PermissionRequester,
    coroutineScope: CoroutineScope,
    context: Context
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(32.dp))

        // Recording the content and then drawing the layer keeps the card visible on screen while
        // leaving a copy of its pixels in graphicsLayer, and every redraw of the card re-records
        // it. Keying remember on graphicsLayer hands drawWithContent the same lambda across
        // recompositions unless the layer itself changes.
        val drawQrCard: ContentDrawScope.() -> Unit = remember(graphicsLayer) {
            drawQrCard@{
                // The label is needed because inside record the receiver is the layer's own draw
                // scope, and drawContent exists only on the outer ContentDrawScope.
                graphicsLayer.record { this@drawQrCard.drawContent() }
                drawLayer(graphicsLayer)
            }
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .drawWithContent(drawQrCard),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            MyQrCodeCardContent(viewModel, qrBitmap)
        }

        Spacer(modifier = Modifier.height(24.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            val onRefreshQr: () -> Unit = remember(viewModel) {
                {
                    // On success a fixed toast is shown; on error the message from the view model
                    // goes straight into the error toast.
                    viewModel.refreshShareCode(
                        onSuccess = { PPToastManager.showSuccess("二维码已更新") },
                        onError = { msg -> PPToastManager.showError(msg) }
                    )
                }
            }
            // The button is disabled while viewModel.isRefreshing is true, so it cannot start
            // another refresh during one already in progress.
            OutlinedButton(
                onClick = onRefreshQr,
                modifier = Modifier.weight(1f),
                enabled = !viewModel.isRefreshing
            ) {
                MyQrCodeRefreshLabel(viewModel)
            }

            // The key list matches every value the lambda captures, so a new bitmap, requester,
            // scope, layer, view model or context yields a fresh callback instead of one holding
            // stale values.
            val onSaveQr: () -> Unit = remember(
                qrBitmap,
                savePermissionRequester,
                coroutineScope,
                graphicsLayer,
                viewModel,
                context
            ) {
                {
                    // The button is already disabled when qrBitmap is null, and this warning
                    // covers the callback being invoked anyway.
                    if (qrBitmap == null) {
                        PPToastManager.showWarning("二维码尚未加载")
                    } else {
                        // The save is started from the callback passed to request for the
                        // SAVE_TO_ALBUM scene. It is then launched in coroutineScope rather than
                        // run inside the click handler.
                        savePermissionRequester.request(PermissionScene.SAVE_TO_ALBUM) {
                            coroutineScope.launch {
                                // This call receives the layer that drawQrCard fills, so its
                                // content is the card as last drawn on screen.
                                myQrCodeSaveToGallery(
                                    graphicsLayer,
                                    viewModel,
                                    context
                                )
                            }
                        }
                    }
                }
            }
            OutlinedButton(
                onClick = onSaveQr,
                modifier = Modifier.weight(1f),
                enabled = qrBitmap != null
            ) {
                MyQrCodeSaveLabel()
            }
        }

        Spacer(modifier = Modifier.height(32.dp))
    }
}
