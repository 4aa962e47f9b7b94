package com.example.ppim.ui.screen

import androidx.compose.runtime.staticCompositionLocalOf
import com.example.ppim.data.local.ConfigManager

/**
 * The ConfigManager the screens resolve media URLs with; the navigation graph, which receives it from
 * MainActivity, provides it.
 */
val LocalConfigManager = staticCompositionLocalOf<ConfigManager> { error("LocalConfigManager is not provided") }
