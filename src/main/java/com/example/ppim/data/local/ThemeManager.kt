/*
 * Keeps the app's light, dark or follow-system theme choice in SharedPreferences and exposes it as
 * a StateFlow seeded from storage at construction. setThemeMode writes the mode's name and then
 * updates the flow. isDarkMode resolves the current mode to a boolean and uses the caller's system
 * flag only for SYSTEM.
 */
package com.example.ppim.data.local

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 主题管理器，支持浅色模式/深色模式/跟随系统
 */
@Singleton
class ThemeManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

    enum class ThemeMode {
        LIGHT,    // 浅色模式
        DARK,     // 深色模式
        SYSTEM    // 跟随系统
    }

    /**
     * This is declared after prefs because property initializers run in order and
     * getStoredThemeMode reads prefs.
     */
    private val _themeMode = MutableStateFlow(getStoredThemeMode())
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * 从存储中获取主题模式
     */
    private fun getStoredThemeMode(): ThemeMode {
        val modeName = prefs.getString("theme_mode", ThemeMode.SYSTEM.name) ?: ThemeMode.SYSTEM.name
        return try {
            // A stored name that matches no constant makes valueOf throw, and the mode falls back
            // to SYSTEM.
            ThemeMode.valueOf(modeName)
        } catch (e: Exception) {
            ThemeMode.SYSTEM
        }
    }

    /**
     * 设置主题模式
     */
    fun setThemeMode(mode: ThemeMode) {
        // apply writes asynchronously, while the flow updates at once, so observers see the new
        // mode before the write finishes.
        prefs.edit().putString("theme_mode", mode.name).apply()
        _themeMode.value = mode
    }

    /**
     * 切换浅色/深色模式
     */
    fun toggleDarkMode(enabled: Boolean) {
        // Passing false selects LIGHT, not SYSTEM; returning to follow-system requires
        // setThemeMode.
        val newMode = if (enabled) ThemeMode.DARK else ThemeMode.LIGHT
        setThemeMode(newMode)
    }

    /**
     * 判断当前是否应该使用深色模式
     * @param isSystemInDarkTheme 系统是否在深色模式，仅在 SYSTEM 模式下有效
     */
    fun isDarkMode(isSystemInDarkTheme: Boolean): Boolean {
        return when (_themeMode.value) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            ThemeMode.SYSTEM -> isSystemInDarkTheme
        }
    }
}
