/*
 * Builds the app's Material3 theme by layering live brand values read from RuntimeBrandColors over
 * static light and dark schemes made from SponicaDesignTokens. SponicTheme picks the base scheme
 * by the darkTheme flag, then overrides colour roles from runtime colours or from blends of one
 * brand colour. It also rebuilds the shape and typography scales from runtime blocks through
 * runtimeShapes and runtimeTypography, which fall back to Material3 defaults when a block is
 * absent. An aurora scheme chosen only by darkTheme is provided as a composition local around the
 * MaterialTheme, so content sees both.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldanor.sponic.R
import com.peldanor.sponic.network.BrandPresentationClient

// Light scheme built from the design tokens; roles not listed keep Material3's defaults.
private val LightColorScheme = lightColorScheme(
    primary = SponicaDesignTokens.LightPrimary,
    onPrimary = SponicaDesignTokens.LightOnPrimarySolid,
    primaryContainer = SponicaDesignTokens.LightPrimaryContainer,
    onPrimaryContainer = SponicaDesignTokens.LightOnPrimaryContainer,
    secondary = SponicaDesignTokens.LightSecondary,
    onSecondary = SponicaDesignTokens.LightOnSecondary,
    background = SponicaDesignTokens.LightBackground,
    onBackground = SponicaDesignTokens.LightOnBackground,
    surface = SponicaDesignTokens.LightSurface,
    onSurface = SponicaDesignTokens.LightOnSurface,
    surfaceVariant = SponicaDesignTokens.LightSurfaceVariant,
    onSurfaceVariant = SponicaDesignTokens.LightOnSurfaceVariant,
    outline = SponicaDesignTokens.LightOutline
)

// Dark scheme built from the design tokens; roles not listed keep Material3's defaults.
private val DarkColorScheme = darkColorScheme(
    primary = SponicaDesignTokens.DarkPrimary,
    onPrimary = SponicaDesignTokens.DarkOnPrimarySolid,
    primaryContainer = SponicaDesignTokens.DarkPrimaryContainer,
    onPrimaryContainer = SponicaDesignTokens.DarkOnPrimaryContainer,
    secondary = SponicaDesignTokens.DarkSecondary,
    onSecondary = SponicaDesignTokens.DarkOnSecondary,
    background = SponicaDesignTokens.DarkBackground,
    onBackground = SponicaDesignTokens.DarkOnBackground,
    surface = SponicaDesignTokens.DarkSurface,
    onSurface = SponicaDesignTokens.DarkOnSurface,
    surfaceVariant = SponicaDesignTokens.DarkSurfaceVariant,
    onSurfaceVariant = SponicaDesignTokens.DarkOnSurfaceVariant,
    outline = SponicaDesignTokens.DarkOutline
)

/**
 * Maps the runtime family key onto one of the generic font families; anything
 * other than "serif" or "monospace" falls back to sans-serif.
 */
private fun runtimeFontFamily(key: String?): FontFamily = when (key) {
    "serif" -> FontFamily.Serif
    "monospace" -> FontFamily.Monospace
    else -> FontFamily.SansSerif
}

/**
 * Builds a full Material [Typography] from a live [BrandPresentationClient.Typography],
 * keeping Material3's own per-role styles and overriding only `fontSize`, `fontWeight`,
 * `fontFamily` and, for the body roles, `lineHeight`. Returns the default [Typography]
 * when the value, its `scale` or its `weights` are missing.
 */
private fun runtimeTypography(value: BrandPresentationClient.Typography?): Typography {
    // A null block means every role keeps Material3's stock style.
    if (value == null) return Typography()
    // Both scale and weights must be present, so a block that sets only familyKey also yields the
    // default Typography and its family is ignored.
    val scale = value.scale ?: return Typography()
    val weights = value.weights ?: return Typography()
    // One family is applied to every role below.
    val family = runtimeFontFamily(value.familyKey)
    // Each missing weight falls back separately, so a block with only bold = 800 still gets 400,
    // 500 and 600 for the other weights.
    val regular = FontWeight(weights.regular ?: 400)
    val medium = FontWeight(weights.medium ?: 500)
    val semibold = FontWeight(weights.semibold ?: 600)
    val bold = FontWeight(weights.bold ?: 700)
    // Used only to derive the body line height; the body font sizes below re-read scale.body with
    // the same 16 fallback.
    val bodySize = (scale.body ?: 16).toFloat()
    // Line height is a multiple of the body size, so body 16 with no multiplier gives 16 × 1.45 =
    // 23.2sp; only bodyLarge and bodyMedium receive it, and bodySmall keeps Material3's line
    // height.
    val bodyLineHeight = (bodySize * (value.bodyLineHeight ?: 1.45f)).sp
    // Copying from the stock styles keeps each role's letter spacing and, apart from the two body
    // roles, its line height, even when the font size changes.
    val base = Typography()
    // Scale steps are shared across roles: display sets displayLarge and displayMedium, h1 sets
    // displaySmall and headlineLarge, h2 sets headlineMedium and titleLarge, h3 sets headlineSmall
    // and titleMedium, small sets five roles, and tiny sets only labelSmall.
    return base.copy(
        displayLarge = base.displayLarge.copy(fontSize = (scale.display ?: 36).sp, fontWeight = bold, fontFamily = family),
        displayMedium = base.displayMedium.copy(fontSize = (scale.display ?: 36).sp, fontWeight = bold, fontFamily = family),
        displaySmall = base.displaySmall.copy(fontSize = (scale.h1 ?: 28).sp, fontWeight = bold, fontFamily = family),
        headlineLarge = base.headlineLarge.copy(fontSize = (scale.h1 ?: 28).sp, fontWeight = semibold, fontFamily = family),
        headlineMedium = base.headlineMedium.copy(fontSize = (scale.h2 ?: 22).sp, fontWeight = semibold, fontFamily = family),
        headlineSmall = base.headlineSmall.copy(fontSize = (scale.h3 ?: 18).sp, fontWeight = semibold, fontFamily = family),
        titleLarge = base.titleLarge.copy(fontSize = (scale.h2 ?: 22).sp, fontWeight = semibold, fontFamily = family),
        titleMedium = base.titleMedium.copy(fontSize = (scale.h3 ?: 18).sp, fontWeight = medium, fontFamily = family),
        titleSmall = base.titleSmall.copy(fontSize = (scale.small ?: 13).sp, fontWeight = medium, fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontSize = (scale.body ?: 16).sp, fontWeight = regular, fontFamily = family, lineHeight = bodyLineHeight),
        bodyMedium = base.bodyMedium.copy(fontSize = (scale.body ?: 16).sp, fontWeight = regular, fontFamily = family, lineHeight = bodyLineHeight),
        bodySmall = base.bodySmall.copy(fontSize = (scale.small ?: 13).sp, fontWeight = regular, fontFamily = family),
        labelLarge = base.labelLarge.copy(fontSize = (scale.small ?: 13).sp, fontWeight = semibold, fontFamily = family),
        labelMedium = base.labelMedium.copy(fontSize = (scale.small ?: 13).sp, fontWeight = medium, fontFamily = family),
        labelSmall = base.labelSmall.copy(fontSize = (scale.tiny ?: 11).sp, fontWeight = medium, fontFamily = family)
    )
}

/**
 * Builds a Material [Shapes] scale from a live [BrandPresentationClient.Shape]; the hero
 * radius drives both `large` and `extraLarge`. Returns the default [Shapes] when no
 * shape block is set.
 */
private fun runtimeShapes(value: BrandPresentationClient.Shape?): Shapes {
    // Without a block the whole stock Shapes scale is kept; with one, each missing radius falls
    // back on its own to 6, 10, 16 or 22 dp.
    if (value == null) return Shapes()
    return Shapes(
        extraSmall = RoundedCornerShape((value.smallRadius ?: 6).dp),
        small = RoundedCornerShape((value.controlRadius ?: 10).dp),
        medium = RoundedCornerShape((value.cardRadius ?: 16).dp),
        large = RoundedCornerShape((value.heroRadius ?: 22).dp),
        extraLarge = RoundedCornerShape((value.heroRadius ?: 22).dp)
    )
}

/**
 * Wraps content in the branded MaterialTheme; darkTheme defaults to false and is never read from
 * the system here, so callers choose the mode.
 */
@Composable
fun SponicTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // The static token scheme supplies every role that neither branch below overrides, such as
    // surfaceVariant and outline.
    val baseScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // Runtime brand colors override the static scheme; each role falls back to
    // the base scheme when its runtime value is missing.
    val runtimePrimary = RuntimeBrandColors.primary
    // The colour resource is read only when no runtime primary is set, and it then drives the same
    // blends as a runtime colour would.
    val brand = runtimePrimary ?: colorResource(R.color.sponic_green)
    val hasRuntimePresentation = runtimePrimary != null

    // The dark branch derives all primary roles from the brand: primary lies halfway to white,
    // onPrimary 60% of the way to black, the container is the raw brand and its text 82% toward
    // white. Runtime primarySoft, background, surface and text colours are not consulted, so those
    // roles stay from DarkColorScheme.
    val colorScheme = if (darkTheme) {
        baseScheme.copy(
            primary = lerp(brand, Color.White, 0.5f),
            onPrimary = lerp(brand, Color.Black, 0.6f),
            primaryContainer = brand,
            onPrimaryContainer = lerp(brand, Color.White, 0.82f),
            secondary = RuntimeBrandColors.accent ?: baseScheme.secondary,
            tertiary = RuntimeBrandColors.rose ?: baseScheme.tertiary,
            error = RuntimeBrandColors.error ?: baseScheme.error
        )
    } else {
        // In light mode the brand is used as is with white text on it. The container falls back to
        // a tint 88% of the way to white, keeping only 12% of the brand, and the runtime text
        // colour sets both onBackground and onSurface.
        baseScheme.copy(
            primary = brand,
            onPrimary = Color.White,
            primaryContainer = RuntimeBrandColors.primarySoft
                ?: lerp(brand, Color.White, 0.88f),
            onPrimaryContainer = brand,
            secondary = RuntimeBrandColors.accent ?: baseScheme.secondary,
            tertiary = RuntimeBrandColors.rose ?: baseScheme.tertiary,
            background = RuntimeBrandColors.background ?: baseScheme.background,
            onBackground = RuntimeBrandColors.text ?: baseScheme.onBackground,
            surface = RuntimeBrandColors.surface ?: baseScheme.surface,
            onSurface = RuntimeBrandColors.text ?: baseScheme.onSurface,
            onSurfaceVariant = RuntimeBrandColors.textMuted ?: baseScheme.onSurfaceVariant,
            error = RuntimeBrandColors.error ?: baseScheme.error
        )
    }
    // The aurora scheme depends only on darkTheme, not on runtime brand colours, and is provided
    // outside MaterialTheme so it reaches the same content.
    CompositionLocalProvider(
        LocalSponicaAurora provides auroraSchemeFor(darkTheme)
    ) {
        // Shapes and typography are rebuilt on every recomposition of SponicTheme, since nothing
        // remembers them, so new runtime blocks take effect as soon as it recomposes.
        MaterialTheme(
            colorScheme = colorScheme,
            // Shape scale re-derived from the runtime `shape` block.
            shapes = runtimeShapes(RuntimeBrandColors.shape),
            // Typography re-derived from the runtime `typography` block.
            typography = runtimeTypography(RuntimeBrandColors.typography),
            content = { content() }
        )
    }
}
