/*
 * Holds one theme's aurora styling: accent and text gradients, wash stops, glass colors and blur
 * size in dp, plus shadow-layer lists for glows and elevation.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, equal field values compare equal, and copy() derives a variant with single
 * fields changed.
 */
data class SponicaAuroraScheme(
    val gradientAccent: SponicaGradient,
    val gradientAccentHover: SponicaGradient,
    val gradientAccentPressed: SponicaGradient,
    val gradientDisplayText: SponicaGradient,
    val auroraWash: List<SponicaWashStop>,
    val onGradient: Color,
    val glassFill: Color,
    val glassFillStrong: Color,
    val glassHairline: Color,
    val glassHighlight: Color,
    val glassBlurDp: Int,
    val glowFocus: List<SponicaShadowLayer>,
    val glowFocusError: List<SponicaShadowLayer>,
    val glowPrimary: List<SponicaShadowLayer>,
    val glowPrimaryHover: List<SponicaShadowLayer>,
    val glowPulseRest: List<SponicaShadowLayer>,
    val glowPulsePeak: List<SponicaShadowLayer>,
    val elevationRaised: List<SponicaShadowLayer>,
    val elevationCard: List<SponicaShadowLayer>,
)
