/*
 * Declares the app's fixed colours as top-level Compose Color values, which are grouped as brand,
 * semantic, text, surface, dark-mode, status, toast and screen-specific colours.
 */
package com.example.ppim.ui.theme

import androidx.compose.ui.graphics.Color

// ============= PPIM UI 设计规范 - 颜色系统 =============
// 主题色: #0066FF
// 辅助色: #00C6FF

// 主题色
val Primary = Color(0xFF0066FF)
/**
 * In each 0xFFRRGGBB literal, the leading FF is alpha, so every colour here is fully opaque.
 */
val PrimaryDark = Color(0xFF0052CC)
val PrimaryLight = Color(0xFFE6F0FF)

// 辅助色
val Secondary = Color(0xFF00C6FF)

// 语义色
val Success = Color(0xFF00A870)
val Warning = Color(0xFFF59E0B)
val Error = Color(0xFFEF4444)

// 文字色
val TextPrimary = Color(0xFF1A1D29)
val TextSecondary = Color(0xFF6B7280)
/**
 * TextDisabled, DarkTextSecondary and OfflineGray use the same value but are set independently, so
 * changing one leaves the others as they are.
 */
val TextDisabled = Color(0xFF9CA3AF)

// 分割线与背景
val Divider = Color(0xFFE5E7EB)
val Background = Color(0xFFF9FAFB)
val Surface = Color(0xFFFFFFFF)
val SurfaceVariant = Color(0xFFF3F4F6)

// 深色模式
val DarkBackground = Color(0xFF0F1419)
/**
 * DarkSurface repeats TextPrimary's value, and DarkTextPrimary repeats Divider's value.
 */
val DarkSurface = Color(0xFF1A1D29)
val DarkSurfaceVariant = Color(0xFF1C1F2E)
val DarkTextPrimary = Color(0xFFE5E7EB)
val DarkTextSecondary = Color(0xFF9CA3AF)
val DarkDivider = Color(0xFF374151)

// 在线状态
val OnlineGreen = Color(0xFF10B981)
val OfflineGray = Color(0xFF9CA3AF)

// 未读标记
val UnreadRed = Color(0xFFFF4D4F)

// 消息气泡
val MessageBubbleMe = Primary
/**
 * Both bubble colours alias Primary and SurfaceVariant, so they follow any change to those
 * colours.
 */
val MessageBubbleOther = SurfaceVariant

// 文件下载状态
val FileDownloadedGreen = Color(0xFF4CAF50)

// Toast 背景色
val ToastSuccess = Color(0xFF4CAF50)
/**
 * ToastSuccess matches FileDownloadedGreen, not Success.
 */
val ToastError = Color(0xFFF44336)
val ToastWarning = Color(0xFFFF9800)
val ToastInfo = Color(0xFF2196F3)

// 聊天弱化文字
val ChatMutedText = TextSecondary

// 图片预览按钮图标（深色背景上的冷白）
val Arctic = Color(0xFFEAF6FF)

// 头像裁剪标题
val BlueWhatsApp = Color(0xFF34B7F1)
