package com.example.ppim.ui.splash

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/**
 * 启动页覆盖层
 * 800ms 后回调 onFinish
 */
@Composable
fun SplashOverlay(onFinish: () -> Unit) {
    // Keyed on Unit so recomposition never restarts the 800ms wait; leaving composition earlier
    // means onFinish never runs.
    LaunchedEffect(Unit) {
        delay(800)
        onFinish()
    }
    MaterialTheme(
        colorScheme = lightColorScheme()
    ) {
    }
}
