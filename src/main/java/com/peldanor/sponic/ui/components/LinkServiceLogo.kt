/*
 * Draws a small service logo on a Canvas, with every shape written in a 24-unit grid that one
 * uniform scale fits onto the available area. Known ids combine filled or stroked primitives with
 * vector paths taken from PATHS. Any other id falls back to a stroked globe in the caller's ink
 * colour. PATHS is parsed once, on first access, and then reused by every draw.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser

/** Logo do serviço de link (viewBox 24×24), renderizado em Canvas; ids desconhecidos mostram um globo. */
@Composable
fun LinkServiceLogo(id: String, ink: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The scale comes from the shorter side, so the logo stays square and unstretched. For
        // example, a 48×32 canvas gives s = 32/24 ≈ 1.33, and the 24-unit grid fills a 32×32 area.
        val s = size.minDimension / 24f
        // Scaling about Offset.Zero maps grid coordinates straight onto the canvas with no
        // translation. On a non-square canvas the leftover space therefore falls to the right or
        // the bottom.
        withTransform({ scale(s, s, Offset.Zero) }) {
            val white = Color.White
            when (id) {
                "linkedin" -> {
                    drawRoundRect(Color(0xFF0A66C2), Offset(2f, 2f), Size(20f, 20f), cornerRadius = CornerRadius(3f))
                    drawCircle(white, radius = 1.6f, center = Offset(7f, 7.2f))
                    drawRect(white, topLeft = Offset(5.6f, 9.8f), size = Size(2.8f, 8.2f))
                    // getValue throws when the key is missing, so every id drawn from PATHS needs
                    // a matching entry there.
                    drawPath(PATHS.getValue("linkedin"), white)
                }
                "instagram" -> {
                    val ig = Color(0xFFC13584)
                    drawRoundRect(ig, Offset(3f, 3f), Size(18f, 18f), cornerRadius = CornerRadius(5f), style = Stroke(2f))
                    drawCircle(ig, radius = 4f, center = Offset(12f, 12f), style = Stroke(2f))
                    drawCircle(ig, radius = 1.2f, center = Offset(17.5f, 6.5f))
                }
                "facebook" -> {
                    drawCircle(Color(0xFF1877F2), radius = 10f, center = Offset(12f, 12f))
                    drawPath(PATHS.getValue("facebook"), white)
                }
                "tiktok" -> drawPath(PATHS.getValue("tiktok"), ink)
                "x" -> {
                    drawPath(PATHS.getValue("x"), ink)
                    // The line is drawn after the path, so it sits on top of the filled shape.
                    drawLine(ink, Offset(19.5f, 3.5f), Offset(4.5f, 20.5f), strokeWidth = 2f, cap = StrokeCap.Round)
                }
                "telegram" -> {
                    drawCircle(Color(0xFF229ED9), radius = 10f, center = Offset(12f, 12f))
                    drawPath(PATHS.getValue("telegram"), white)
                }
                else -> {
                    // The circle, the oval and the three lines share one stroke width, which gives
                    // the fallback globe an even line weight.
                    val sw = 1.8f
                    val st = Stroke(sw)
                    drawCircle(ink, radius = 9f, center = Offset(12f, 12f), style = st)
                    drawOval(ink, topLeft = Offset(8f, 3f), size = Size(8f, 18f), style = st)
                    drawLine(ink, Offset(3f, 12f), Offset(21f, 12f), strokeWidth = sw)
                    drawLine(ink, Offset(4.6f, 7.5f), Offset(19.4f, 7.5f), strokeWidth = sw)
                    drawLine(ink, Offset(4.6f, 16.5f), Offset(19.4f, 16.5f), strokeWidth = sw)
                }
            }
        }
    }
}

/**
 * Built lazily, so the path strings are parsed once and not on every draw. The keys must match the
 * ids that the when branches look up.
 */
private val PATHS: Map<String, Path> by lazy {
    // Each path-data string is parsed into a Path in the same 24-unit space that the draw code
    // scales.
    mapOf(
        "linkedin" to "M10.6 9.8h2.7v1.2c.5-.8 1.5-1.4 2.8-1.4 2.2 0 3.3 1.4 3.3 3.9V18h-2.8v-4.1c0-1.1-.4-1.8-1.4-1.8s-1.8.7-1.8 1.8V18h-2.8z",
        "facebook" to "M13.3 22v-7.4h2.4l.4-2.8h-2.8v-1.8c0-.8.3-1.4 1.4-1.4h1.5V6.1a19 19 0 0 0-2.2-.1c-2.2 0-3.6 1.3-3.6 3.7v2.1H8v2.8h2.4V22z",
        "tiktok" to "M14.2 2h3c.2 2 1.6 3.6 3.6 3.8v3c-1.4 0-2.6-.4-3.6-1.1v6.6a5.6 5.6 0 1 1-5.6-5.6c.3 0 .6 0 .9.1v3.1a2.6 2.6 0 1 0 1.7 2.4z",
        "x" to "M4 3.5h4.6l11.4 17h-4.6z",
        "telegram" to "M6.4 11.7 16.7 7.7c.5-.2.9.1.8.8l-1.8 8.3c-.1.6-.5.7-1 .4l-2.7-2-1.3 1.3c-.2.2-.3.3-.6.3l.2-2.8 5-4.5c.2-.2 0-.3-.3-.1l-6.2 3.9-2.6-.8c-.6-.2-.6-.6.2-.8z",
    ).mapValues { PathParser().parsePathString(it.value).toPath() }
}
