/*
 * Draws a full-screen splash overlay and calls onFinish 800 ms after the overlay enters
 * composition. The caller then decides what to do, such as removing the overlay.
 */
package com.example.ppim.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.example.ppim.R
import kotlinx.coroutines.delay

/**
 * 启动页覆盖层
 * 800ms 后回调 onFinish
 */
@Composable
fun SplashOverlay(onFinish: () -> Unit) {
    // Keyed on Unit, the effect starts once per entry into composition, and recomposition does not
    // restart the timer. If the overlay leaves composition within 800 ms, the coroutine is
    // cancelled and onFinish is never called. The effect keeps the onFinish from its first run.
    LaunchedEffect(Unit) {
        delay(800)
        onFinish()
    }
    MaterialTheme(
        colorScheme = lightColorScheme()
    ) {
        // The system splash's look (splash_background, and splash_logo's circle in the primary colour), until onFinish.
        Box(Modifier.fillMaxSize().background(colorResource(R.color.splash_background)), contentAlignment = Alignment.Center) {
            // The outer Box's contentAlignment centres this 96 dp circle.
            Box(Modifier.size(96.dp).background(colorResource(R.color.primary), CircleShape))
        }
    }
}
