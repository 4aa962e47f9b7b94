/*
 * Wraps uCrop to launch either a fixed 1:1 avatar crop or a free-form crop, and to read the result
 * back. Each start call creates a new timestamped JPEG in the cache directory and exposes it
 * through FileProvider as uCrop's destination. It then builds the options and fires the intent
 * through the caller's ActivityResultLauncher. The caller passes the returned Intent to
 * getCroppedImageUri or getCropError, and can turn the URI into a File with getFileFromUri before
 * uploading.
 */
package com.example.ppim.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream

/**
 * 图片裁剪工具，基于 uCrop
 *
 * 提供头像 1:1 固定比例裁剪和通用自由裁剪两种模式。
 * 使用方式：
 *   1. cropper.startAvatarCrop(uri, launcher) 或 cropper.startFreeCrop(uri, launcher) 启动裁剪页面
 *   2. 在 Activity 中通过 ActivityResultLauncher 接收结果
 *   3. cropper.getCroppedImageUri(result) 获取裁剪结果
 */
class ImageCropHelper(private val context: Context) {

    companion object {
        // FileProvider authority
        private const val FILE_PROVIDER_AUTHORITY = "com.example.ppim.fileprovider"
        // 头像裁剪输出最大尺寸（像素）
        const val AVATAR_SIZE = 512
    }

    /**
     * 创建裁剪用的临时输出文件 URI
     */
    private fun createCropDestinationUri(): Uri {
        // Names include the current millis, so each crop writes to its own file in cacheDir rather
        // than overwriting an earlier result.
        val outputFile = File(
            context.cacheDir,
            "cropped_avatar_${System.currentTimeMillis()}.jpg"
        )
        // getUriForFile throws IllegalArgumentException unless cacheDir falls under a path
        // configured for this authority.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, outputFile)
    }

    /**
     * 启动头像裁剪页面（1:1 固定比例）
     *
     * @param sourceUri 源图片 URI
     * @param launcher ActivityResultLauncher，用于接收裁剪结果
     */
    fun startAvatarCrop(sourceUri: Uri, launcher: ActivityResultLauncher<Intent>) {
        val destinationUri = createCropDestinationUri()
        // Avatar settings: the crop frame is fixed, output is JPEG at quality 100, and the decoded
        // bitmap is capped at AVATAR_SIZE.
        val options = UCrop.Options().apply {
            // 固定比例，不允许自由裁剪
            setFreeStyleCropEnabled(false)
            // 输出压缩质量 (0-100)
            setCompressionQuality(100)
            // 输出格式
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            // 最大输出尺寸（像素）
            setMaxBitmapSize(AVATAR_SIZE)
            // 工具栏和状态栏颜色
            setToolbarColor(Color.parseColor(""))
            setStatusBarColor(Color.parseColor(""))
            // 工具栏文字颜色
            setToolbarWidgetColor(Color.WHITE)
            // 活跃控件颜色
            setActiveWidgetColor(Color.parseColor(""))
            // 裁剪框颜色
            setCropFrameColor(Color.parseColor(""))
            setCropGridColor(Color.WHITE)
            setCropFrameStrokeWidth(2)
            // 显示底部控件
            setHideBottomControls(false)
            // 标题
            setToolbarTitle("")
        }

        // The 1:1 ratio together with the max result size bounds the output at 512x512; for
        // example, a 1500x1500 square picked from a larger photo is scaled down to 512x512.
        val intent = UCrop.of(sourceUri, destinationUri)
            .withAspectRatio(1f, 1f) // 1:1 正方形
            .withMaxResultSize(AVATAR_SIZE, AVATAR_SIZE)
            .withOptions(options)
            .getIntent(context)

        // The result Intent arrives at the launcher's callback and is read back through
        // getCroppedImageUri or getCropError.
        launcher.launch(intent)
    }

    /**
     * 启动通用自由裁剪页面
     *
     * @param sourceUri 源图片 URI
     * @param launcher ActivityResultLauncher，用于接收裁剪结果
     */
    fun startFreeCrop(sourceUri: Uri, launcher: ActivityResultLauncher<Intent>) {
        val destinationUri = createCropDestinationUri()
        // Free crop: quality 90 and a 2048 bitmap cap, with no aspect ratio or max result size set
        // on the builder.
        val options = UCrop.Options().apply {
            setFreeStyleCropEnabled(true)
            setCompressionQuality(90)
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setMaxBitmapSize(2048)
            setToolbarColor(Color.parseColor(""))
            setStatusBarColor(Color.parseColor(""))
            setToolbarWidgetColor(Color.WHITE)
            setActiveWidgetColor(Color.parseColor(""))
            setCropFrameColor(Color.parseColor(""))
            setCropGridColor(Color.WHITE)
            setCropFrameStrokeWidth(2)
            setHideBottomControls(false)
            setToolbarTitle("")
        }

        val intent = UCrop.of(sourceUri, destinationUri)
            .withOptions(options)
            .getIntent(context)

        launcher.launch(intent)
    }

    /**
     * 从裁剪结果中获取裁剪后图片的 Uri
     *
     * @param resultData onActivityResult 中的 data
     * @return 裁剪结果 Uri，失败返回 null
     */
    fun getCroppedImageUri(resultData: Intent?): Uri? {
        // A null result Intent returns null here instead of being handed to UCrop.getOutput.
        if (resultData == null) return null
        return UCrop.getOutput(resultData)
    }

    /**
     * 从裁剪结果中获取异常信息
     *
     * @param resultData onActivityResult 中的 data
     * @return Throwable，成功则返回 null
     */
    fun getCropError(resultData: Intent?): Throwable? {
        if (resultData == null) return null
        return UCrop.getError(resultData)
    }

    /**
     * 将裁剪后的 Uri 转换为可复用的 File 对象
     * 如果 Uri 已经是 file://，直接返回；否则复制到缓存目录
     *
     * @param uri 裁剪后的图片 Uri
     * @return File 对象，复制失败返回 null
     */
    fun getFileFromUri(uri: Uri): File? {
        return try {
            // A file URI is returned as a File over its path without copying; a null path gives
            // null.
            if (uri.scheme == "file") {
                uri.path?.let { File(it) }
            } else {
                // Other schemes, such as the FileProvider content URI, are copied into a new
                // upload_ file in cacheDir; a null stream gives null.
                val inputStream = context.contentResolver.openInputStream(uri) ?: return null
                val outputFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
                inputStream.use { input ->
                    FileOutputStream(outputFile).use { output ->
                        input.copyTo(output)
                    }
                }
                outputFile
            }
        } catch (e: Exception) {
            // Any exception during open or copy is logged and reported as null.
            L.e("IMAGE_CROP: Get file from Uri failed", e)
            null
        }
    }
}
