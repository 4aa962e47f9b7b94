/*
 * Builds an IDE preview sheet of the app theme, listing sample text in each Material 3 type style
 * and circular swatches for five scheme colors. ThemePreviewLight and ThemePreviewDark wrap the
 * same ThemePreviewContent in PPIMTheme, so both read the colors and type styles that theme
 * provides. ThemePreviewContent passes each style to TypographyPreview and each color to
 * ColorSwatch, which only draw what they are given.
 */
package com.example.ppim.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import java.util.Locale

// 主题预览

// --- 预览定义 ---

@Composable
private fun ThemePreviewContent() {
    // The Surface fills the whole preview with the theme background, so the dark variant shows its
    // swatches and text against a dark page rather than the tool's default canvas.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Reading the scheme and typography once here means every row below reflects whichever
        // PPIMTheme wraps this content.
        val colors = MaterialTheme.colorScheme
        val typography = MaterialTheme.typography

        // The list is taller than a typical preview frame, so it scrolls; gaps add up, since the
        // 12 dp spacing stacks with the 8 dp vertical padding each TypographyPreview applies
        // itself.
        Column(modifier = Modifier
            .padding(16.dp)
            .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            Text("Theme Preview", style = typography.titleLarge, color = colors.primary)

            // Typography Previews
            Text("Typography", style = typography.titleMedium, color = colors.secondary)

            // Display Styles
            TypographyPreview("Display LG", typography.displayLarge)
            TypographyPreview("Display SM", typography.displaySmall)

            // Headline Styles
            TypographyPreview("Headline LG", typography.headlineLarge)
            TypographyPreview("Headline MD", typography.headlineMedium)
            TypographyPreview("Headline SM", typography.headlineSmall)

            // Title Styles
            TypographyPreview("Title LG", typography.titleLarge)
            TypographyPreview("Title MD", typography.titleMedium)
            TypographyPreview("Title SM", typography.titleSmall)

            // Body Styles
            TypographyPreview("Body LG", typography.bodyLarge)
            TypographyPreview("Body MD (Default)", typography.bodyMedium)
            TypographyPreview("Body SM", typography.bodySmall)

            // Label Styles
            TypographyPreview("Label LG", typography.labelLarge)
            TypographyPreview("Label MD", typography.labelMedium)

            // Color Scheme Previews
            Text("Color Scheme", style = typography.titleMedium, color = colors.secondary)

            ColorSwatch("Primary", colors.primary)
            ColorSwatch("On Primary", colors.onPrimary)
            ColorSwatch("Secondary", colors.secondary)
            ColorSwatch("Tertiary", colors.tertiary)
            ColorSwatch("Background", colors.background)

        } // End Column
    } // End Surface
}

/**
 * Each row puts a small labelSmall caption above the sample, so only the sample line changes style
 * from row to row.
 */
@Composable
private fun TypographyPreview(name: String, style: TextStyle, modifier: Modifier = Modifier) {
    Column(modifier = modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.Top) {
        Text(name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Every row uses the same fixed string, which keeps sizes and weights directly comparable
        // and shows how the theme fonts render Chinese glyphs.
        Text("PPIM 企业即时通讯", style = style)
    }
}

/**
 * Draws a 48 dp circle filled with the color, with the name and a text label beside it; the clip
 * comes before the background so the fill is circular.
 */
@Composable
private fun ColorSwatch(name: String, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier goes first, and the row's own fill and padding are added after it.
    Row(modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Simple color box visualization
        Box(modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(color))
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            // The label is the upper-case hex of color.hashCode(); Locale.ROOT keeps the letter
            // casing the same on any device locale.
            Text("#${Integer.toHexString(color.hashCode()).uppercase(Locale.ROOT).take(8)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) // Show Hex
        }
    }
}

// 预览定义 : 可以选择一个或多个 Preview 函数用于 Design Tab
@Preview(name = "Light Theme", group = "Design")
@Composable
private fun ThemePreviewLight() {
    // Passing darkTheme explicitly makes each preview fixed to one mode instead of following the
    // system setting.
    PPIMTheme(darkTheme = false) { ThemePreviewContent() }
}

/**
 * Sharing the "Design" group lets the IDE show the light and dark previews together.
 */
@Preview(name = "Dark Theme", group = "Design")
@Composable
private fun ThemePreviewDark() {
    PPIMTheme(darkTheme = true) { ThemePreviewContent() }
}
