// Stand-in for the app's backend (see StubServer.kt): draws an image captcha's digits as a PNG data URI, the
// form the app's captcha dialogs decode. Seven-segment strokes, so no font is needed on a headless machine.
package com.example.ppim.stubserver

import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

internal object CaptchaImage {
    /** Segments a..g (top, upper right, lower right, bottom, lower left, upper left, middle) lit for each digit. */
    private val SEGMENTS = listOf("abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg")

    fun dataUri(digits: String): String {
        val width = 28 + digits.length * 26
        val image = BufferedImage(width, 44, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(236, 240, 245)
        g.fillRect(0, 0, width, 44)
        g.color = Color(170, 180, 195)
        repeat(6) { g.drawLine(randomInt(width), randomInt(44), randomInt(width), randomInt(44)) }
        g.stroke = BasicStroke(3f)
        digits.forEachIndexed { i, ch ->
            g.color = Color(30 + randomInt(60), 50 + randomInt(60), 90 + randomInt(80))
            drawDigit(g, ch - '0', 14 + i * 26, 8 + randomInt(5))
        }
        g.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
    }

    private fun drawDigit(g: java.awt.Graphics2D, digit: Int, x: Int, y: Int) {
        val w = 14
        val h = 13
        for (segment in SEGMENTS[digit]) {
            when (segment) {
                'a' -> g.drawLine(x, y, x + w, y)
                'b' -> g.drawLine(x + w, y, x + w, y + h)
                'c' -> g.drawLine(x + w, y + h, x + w, y + 2 * h)
                'd' -> g.drawLine(x, y + 2 * h, x + w, y + 2 * h)
                'e' -> g.drawLine(x, y + h, x, y + 2 * h)
                'f' -> g.drawLine(x, y, x, y + h)
                'g' -> g.drawLine(x, y + h, x + w, y + h)
            }
        }
    }
}
