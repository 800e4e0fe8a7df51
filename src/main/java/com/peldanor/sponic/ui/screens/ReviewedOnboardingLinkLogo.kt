/*
 * Draws the logo of a link service as a glyph on a square canvas, tinted with the current content
 * color.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldanor.sponic.model.OnboardingLinks
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
private fun ReviewedOnboardingLinkLogo(service: OnboardingLinks.Service) {
    val tint = LocalContentColor.current
    Canvas(Modifier.size(SponicaSpacing.step6)) {
        // The glyph is looked up by service id, with a fallback when the id has no entry.
        drawLinkGlyph(LINK_GLYPHS[service.id] ?: "", tint)
    }
}
