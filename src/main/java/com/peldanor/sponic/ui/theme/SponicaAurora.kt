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
    gradientAccent = SponicaDesignTokens.LightGradientAccent,
    gradientAccentHover = SponicaDesignTokens.LightGradientAccentHover,
    gradientAccentPressed = SponicaDesignTokens.LightGradientAccentPressed,
    gradientDisplayText = SponicaDesignTokens.LightGradientDisplayText,
    auroraWash = SponicaDesignTokens.LightAuroraWash,
    onGradient = SponicaDesignTokens.LightOnPrimary,
    glassFill = SponicaDesignTokens.LightGlassFill,
    glassFillStrong = SponicaDesignTokens.LightGlassFillStrong,
    glassHairline = SponicaDesignTokens.LightGlassHairline,
    glassHighlight = SponicaDesignTokens.LightGlassHighlight,
    glassBlurDp = 0,
    glowFocus = SponicaDesignTokens.LightGlowFocus,
    glowFocusError = SponicaDesignTokens.LightGlowFocusError,
    glowPrimary = SponicaDesignTokens.LightGlowPrimary,
    glowPrimaryHover = SponicaDesignTokens.LightGlowPrimaryHover,
    glowPulseRest = SponicaDesignTokens.LightGlowPulseRest,
    glowPulsePeak = SponicaDesignTokens.LightGlowPulsePeak,
    elevationRaised = SponicaDesignTokens.LightElevationRaised,
    elevationCard = SponicaDesignTokens.LightElevationCard,
)

/**
 * Mirrors LightAurora field for field with dark tokens, and glassBlurDp is likewise 0, so both
 * schemes carry the same blur value.
 */
private val DarkAurora = SponicaAuroraScheme(
    gradientAccent = SponicaDesignTokens.DarkGradientAccent,
    gradientAccentHover = SponicaDesignTokens.DarkGradientAccentHover,
    gradientAccentPressed = SponicaDesignTokens.DarkGradientAccentPressed,
    gradientDisplayText = SponicaDesignTokens.DarkGradientDisplayText,
    auroraWash = SponicaDesignTokens.DarkAuroraWash,
    onGradient = SponicaDesignTokens.DarkOnPrimary,
    glassFill = SponicaDesignTokens.DarkGlassFill,
    glassFillStrong = SponicaDesignTokens.DarkGlassFillStrong,
    glassHairline = SponicaDesignTokens.DarkGlassHairline,
    glassHighlight = SponicaDesignTokens.DarkGlassHighlight,
    glassBlurDp = 0,
    glowFocus = SponicaDesignTokens.DarkGlowFocus,
    glowFocusError = SponicaDesignTokens.DarkGlowFocusError,
    glowPrimary = SponicaDesignTokens.DarkGlowPrimary,
    glowPrimaryHover = SponicaDesignTokens.DarkGlowPrimaryHover,
    glowPulseRest = SponicaDesignTokens.DarkGlowPulseRest,
    glowPulsePeak = SponicaDesignTokens.DarkGlowPulsePeak,
    elevationRaised = SponicaDesignTokens.DarkElevationRaised,
    elevationCard = SponicaDesignTokens.DarkElevationCard,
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
