/*
 * Renders a consent row: a circular tap target that toggles a checked flag, next to a sentence
 * whose two bracketed titles are tagged spans. State is hoisted, so the caller owns checked and
 * gets the flipped value through onCheckedChange. The circle only changes when the caller
 * recomposes with the new value. Taps on the text are resolved by character offset against the
 * string annotations built here. A tagged span opens its document; any other character falls
 * through to the same toggle as the circle.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
fun AgreementConsent(
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    modifier: Modifier = Modifier
) {
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // The tag names pushed here must match the tags queried in onClick, or a tap on a title would
    // toggle the checkbox instead of opening the document.
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = onSurfaceVariant)) {
            append("已阅读并同意")
        }
        // pushStringAnnotation opens a range that pop() closes, so only the bracketed title
        // carries the tag; without the pop the text after it would also count as the agreement
        // link.
        pushStringAnnotation(tag = "agreement", annotation = "agreement")
        withStyle(
            SpanStyle(
                color = primary,
                fontWeight = FontWeight.Medium,
                textDecoration = TextDecoration.None
            )
        ) {
            append("《用户协议》")
        }
        pop()
        withStyle(SpanStyle(color = onSurfaceVariant)) {
            append("和")
        }
        pushStringAnnotation(tag = "privacy", annotation = "privacy")
        withStyle(
            SpanStyle(
                color = primary,
                fontWeight = FontWeight.Medium,
                textDecoration = TextDecoration.None
            )
        ) {
            append("《隐私政策》")
        }
        pop()
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clickable 32dp box is larger than the 18dp circle drawn inside, which gives a bigger
        // touch area, and clipping it to a circle keeps the ripple round.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(enabled = enabled) { onCheckedChange(!checked) },
            contentAlignment = Alignment.Center
        ) {
            Surface(
                shape = CircleShape,
                color = if (checked) primary else Color.Transparent,
                border = BorderStroke(1.25.dp, if (checked) primary else MaterialTheme.colorScheme.outline),
                modifier = Modifier.size(18.dp)
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The check icon is always composed and is only tinted transparent when
                    // unchecked; contentDescription reports the state in both cases.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = if (checked) "已同意" else "未同意",
                        tint = if (checked) Color.White else Color.Transparent,
                        modifier = Modifier.size(10.dp)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(4.dp))
        ClickableText(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            onClick = { offset ->
                // Links open regardless of enabled; plain text toggles only when enabled
                text.getStringAnnotations(tag = "agreement", start = offset, end = offset).firstOrNull()?.let {
                    onOpenUserAgreement()
                    // Returning from the lambda here means one tap never both opens a document and
                    // toggles the checkbox.
                    return@ClickableText
                }
                text.getStringAnnotations(tag = "privacy", start = offset, end = offset).firstOrNull()?.let {
                    onOpenPrivacyPolicy()
                    return@ClickableText
                }
                if (enabled) {
                    onCheckedChange(!checked)
                }
            }
        )
    }
}
