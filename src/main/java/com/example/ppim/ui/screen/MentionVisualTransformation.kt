/*
 * Colors known mentions in the displayed text without changing any characters. For each display
 * name in mentions, it finds every "@name " that starts the text or follows whitespace, and styles
 * the "@name" part. The first element of each pair is not used. Since no text is inserted or
 * removed, the identity offset mapping stays correct.
 */
package com.example.ppim.ui.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class MentionVisualTransformation(
    private val mentions: List<Pair<Int, String>>
) : VisualTransformation {
    override fun filter(annotatedString: AnnotatedString): TransformedText {
        // With no mentions, the input text is returned unchanged and unstyled.
        if (mentions.isEmpty()) {
            return TransformedText(annotatedString, OffsetMapping.Identity)
        }
        val builder = AnnotatedString.Builder()
        builder.append(annotatedString)
        val mentionStyle = SpanStyle(
            color = Color(0xFF1976D2),
            fontWeight = FontWeight.Medium
        )
        val str = annotatedString.text
        mentions.forEach { (_, displayName) ->
            val pattern = "@$displayName " // Match exactly with the trailing space
            // A name with no trailing space, such as one typed at the very end of the text, is
            // never matched.
            var searchStart = 0
            while (true) {
                val idx = str.indexOf(pattern, searchStart)
                if (idx < 0) break
                val isAtStart = idx == 0
                // A match glued to earlier text, such as "x@Al ", is skipped because it is
                // preceded by neither the start of the text nor whitespace.
                val isPrecededBySpace = !isAtStart && str[idx - 1].isWhitespace()
                if (isAtStart || isPrecededBySpace) {
                    // Highlight the "@name" part only, excluding the trailing space
                    builder.addStyle(mentionStyle, idx, idx + pattern.length - 1)
                }
                // Searching resumes after the whole pattern. In "@Al @Al " the pattern is 4
                // characters long, so there are matches at 0 and 4, and both are styled.
                searchStart = idx + pattern.length
            }
        }
        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }
}
