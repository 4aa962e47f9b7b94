/*
 * Sends a recorded voice clip by extracting a waveform, uploading the file and then sending a
 * voice message that references the upload's id and storage key. Outcomes reach the caller only
 * through the onError and onSuccess callbacks. The local audio file is deleted after a short clip,
 * a send attempt or an upload error.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.WaveformExtractor
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun sendVoiceMessageBlock(
    duration: Int,
    onError: (String) -> Unit,
    audioFile: File,
    viewModel: ChatViewModel,
    owner: AccountEpochSnapshot,
    convId: Int,
    convType: Int,
    reply: MessageEntity?,
    onSuccess: () -> Unit
) {
    // A duration of 0 or less stops here and deletes the recording without uploading it.
    if (duration < 1) {
        onError("录音时间太短")
        audioFile.delete()
        return
    }
    // The waveform is read before the upload starts, because the file is deleted once the send
    // finishes.
    val waveform = WaveformExtractor.extract(audioFile)
    viewModel.fileRepository.uploadFile(audioFile, "messages", "audio/mp4").collect { uploadResult ->
        when (uploadResult) {
            is Resource.Success -> {
                val fileResp = uploadResult.data ?: return@collect
                try {
                    // When replying, both the reply id and a locally built quoted snapshot are
                    // passed; both are null otherwise.
                    viewModel.chatRepository.sendVoiceMessage(
                        owner,
                        convId,
                        convType,
                        fileId = fileResp.id,
                        fileKey = fileResp.storage_key,
                        duration = duration,
                        waveform = waveform,
                        replyToMessageId = reply?.id,
                        replyToSnapshot = reply?.let(viewModel::buildLocalQuotedSnapshot),
                    )
                    L.d("CHAT_VM: Voice message sent")
                    viewModel._scrollToBottomEvent.tryEmit(Unit)
                    onSuccess()
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    L.e("CHAT_VM: Send voice failed", e)
                    onError(e.message ?: e.javaClass.simpleName)
                } finally {
                    audioFile.delete()
                }
            }
            is Resource.Error -> {
                L.e("CHAT_VM: Upload audio failed: ${uploadResult.message}")
                onError(uploadResult.message!!)
                audioFile.delete()
            }
            is Resource.Loading -> {}
        }
    }
}
