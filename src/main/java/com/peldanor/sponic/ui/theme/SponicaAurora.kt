/*
 * Builds two fixed aurora schemes, one light and one dark, each filled field by field from the
 * matching light- or dark-prefixed tokens in SponicaDesignTokens. auroraSchemeFor picks between
 * them with a boolean. LocalSponicaAurora hands a scheme down through composition. Both schemes
 * are private top-level values, built once and shared by every caller, so callers never get a
 * fresh copy.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * glassBlurDp is a literal 0 rather than a token. onGradient takes the primary-on token, since no
 * gradient-specific one is used.
 */
private val LightAurora = SponicaAuroraScheme(
    gradientAccent = SponicaDesignTokens.lightGradientAccent,
    gradientAccentHover = SponicaDesignTokens.lightGradientAccentHover,
    gradientAccentPressed = SponicaDesignTokens.lightGradientAccentPressed,
    gradientDisplayText = SponicaDesignTokens.lightGradientDisplayText,
    auroraWash = SponicaDesignTokens.lightAuroraWash,
    onGradient = SponicaDesignTokens.lightOnPrimary,
    glassFill = SponicaDesignTokens.lightGlassFill,
    glassFillStrong = SponicaDesignTokens.lightGlassFillStrong,
    glassHairline = SponicaDesignTokens.lightGlassHairline,
    glassHighlight = SponicaDesignTokens.lightGlassHighlight,
    glassBlurDp = 0,
    glowFocus = SponicaDesignTokens.lightGlowFocus,
    glowFocusError = SponicaDesignTokens.lightGlowFocusError,
    glowPrimary = SponicaDesignTokens.lightGlowPrimary,
    glowPrimaryHover = SponicaDesignTokens.lightGlowPrimaryHover,
    glowPulseRest = SponicaDesignTokens.lightGlowPulseRest,
    glowPulsePeak = SponicaDesignTokens.lightGlowPulsePeak,
    elevationRaised = SponicaDesignTokens.lightElevationRaised,
    elevationCard = SponicaDesignTokens.lightElevationCard,
)

/**
 * Mirrors LightAurora field for field with dark tokens, and glassBlurDp is likewise 0, so both
 * schemes carry the same blur value.
 */
private val DarkAurora = SponicaAuroraScheme(
    gradientAccent = SponicaDesignTokens.darkGradientAccent,
    gradientAccentHover = SponicaDesignTokens.darkGradientAccentHover,
    gradientAccentPressed = SponicaDesignTokens.darkGradientAccentPressed,
    gradientDisplayText = SponicaDesignTokens.darkGradientDisplayText,
    auroraWash = SponicaDesignTokens.darkAuroraWash,
    onGradient = SponicaDesignTokens.darkOnPrimary,
    glassFill = SponicaDesignTokens.darkGlassFill,
    glassFillStrong = SponicaDesignTokens.darkGlassFillStrong,
    glassHairline = SponicaDesignTokens.darkGlassHairline,
    glassHighlight = SponicaDesignTokens.darkGlassHighlight,
    glassBlurDp = 0,
    glowFocus = SponicaDesignTokens.darkGlowFocus,
    glowFocusError = SponicaDesignTokens.darkGlowFocusError,
    glowPrimary = SponicaDesignTokens.darkGlowPrimary,
    glowPrimaryHover = SponicaDesignTokens.darkGlowPrimaryHover,
    glowPulseRest = SponicaDesignTokens.darkGlowPulseRest,
    glowPulsePeak = SponicaDesignTokens.darkGlowPulsePeak,
    elevationRaised = SponicaDesignTokens.darkElevationRaised,
    elevationCard = SponicaDesignTokens.darkElevationCard,
)

/**
 * The light scheme is the default whenever no provider sets a value. Because the local is static,
 * reads are not tracked, so providing a different scheme recomposes all content under the
 * provider, not just its readers.
 */
val LocalSponicaAurora = staticCompositionLocalOf { LightAurora }

/**
 * auroraSchemeFor(true) returns DarkAurora and auroraSchemeFor(false) returns LightAurora, the
 * same instance on every call.
 */
fun auroraSchemeFor(darkTheme: Boolean): SponicaAuroraScheme = if (darkTheme) DarkAurora else LightAurora
