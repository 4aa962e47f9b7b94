/*
 * Opens a link in a Chrome Custom Tab after checking it. Empty input and URLs that are not http(s)
 * end in an optional Toast. If launching the tab throws, the code falls back to a plain
 * ACTION_VIEW intent, and if that also fails it shows a "no browser" Toast.
 */
package com.example.ppim.util

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * 应用内浏览器（Chrome Custom Tabs）。
 * 不可用时自动降级到系统浏览器。
 */
object InAppBrowser {

    /** 标题栏颜色 */
    private const val TOOLBAR_COLOR = ""

    /**
     * 在应用内以 Custom Tabs 打开 URL。
     *
     * @param context 任意 Context（Compose 中使用 `LocalContext.current`）
     * @param url 目标链接。为 null/空白时弹 [emptyHint] 后返回
     * @param emptyHint 链接为空时的提示，null 表示静默不处理
     * @param invalidHint 链接校验失败（非 http(s)）时的提示
     */
    fun open(
        context: Context,
        url: String?,
        emptyHint: String? = null,
        invalidHint: String = "链接格式无效"
    ) {
        // A null url becomes empty after trimming, so null and blank input both take the empty
        // path.
        val target = url?.trim().orEmpty()
        if (target.isEmpty()) {
            emptyHint?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            return
        }
        // 仅允许 http/https scheme，防止被诱用 javascript:/file:/content: 等危险协议
        if (!target.matches(Regex("^https?://.+", RegexOption.IGNORE_CASE))) {
            Toast.makeText(context, invalidHint, Toast.LENGTH_SHORT).show()
            return
        }

        // Uri.parse 可能抛异常，降级提示而非崩溃
        val uri = try {
            Uri.parse(target)
        } catch (e: Exception) {
            L.w("InAppBrowser: Uri.parse failed for $target", e)
            Toast.makeText(context, invalidHint, Toast.LENGTH_SHORT).show()
            return
        }
        val colorScheme = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(Color.parseColor(TOOLBAR_COLOR))
            .build()
        // Shows the page title and keeps the URL bar visible while scrolling.
        val tabs = CustomTabsIntent.Builder()
            .setShowTitle(true)
            // 不隐藏地址栏，用户始终可见 URL
            .setUrlBarHidingEnabled(false)
            .setDefaultColorSchemeParams(colorScheme)
            .build()
        try {
            tabs.launchUrl(context, uri)
        } catch (e: Exception) {
            // launchUrl 失败时降级到 ACTION_VIEW
            L.w("InAppBrowser: launchUrl failed, fallback to ACTION_VIEW", e)
            try {
                // NEW_TASK is added because the context may not be an Activity, and startActivity
                // from a non-Activity context requires it.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e2: Exception) {
                // 没有可响应的应用：吞掉异常，Toast 提示避免崩溃
                L.w("InAppBrowser: ACTION_VIEW fallback also failed", e2)
                Toast.makeText(context, "未找到可用的浏览器应用", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
