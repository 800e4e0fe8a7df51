/*
 * Collects the app's fixed visual values in one object: light and dark color palettes, gradient
 * and shadow descriptions, glass-surface tints, spacing, sizing, radius, icon and type scales, and
 * motion timings. Nothing here computes or holds changing state, and every member is a value read
 * by theme and component code, so there is no call order to respect. Light and dark entries come
 * in parallel sets with matching names, so a caller can pick one set by theme and read the same
 * member names from it. Many sizes are aliases of the Step spacing constants, so editing one step
 * moves every alias built on it.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color

/**
 * A Kotlin object, so its properties are created once on first access and the same Color, list and
 * easing instances are shared by every reader.
 */
object SponicaDesignTokens {

    // ----- Light Palette -----

    val LightPrimary = Color(0xFF1B4332)
    /**
     * Hover and pressed shades are stored next to the base color, so interaction states swap in a
     * stored value instead of computing one.
     */
    val LightPrimaryHover = Color(0xFF16382A)
    val LightPrimaryPressed = Color(0xFF102A20)
    val LightOnPrimary = Color(0xFFFFFFFF)
    /**
     * Holds the same value as LightOnPrimary but is a separate literal, so changing one leaves the
     * other as it is.
     */
    val LightOnPrimarySolid = Color(0xFFFFFFFF)
    val LightSecondary = Color(0xFFC1633F)
    val LightOnSecondary = Color(0xFF140A03)
    val LightPrimaryContainer = Color(0xFFE4EFE4)
    val LightOnPrimaryContainer = Color(0xFF0B6B48)
    val LightBackground = Color(0xFFFAF6EF)
    val LightSurface = Color(0xFFFFFDF9)
    val LightSurfaceVariant = Color(0xFFF0E9DC)
    val LightOnBackground = Color(0xFF221E18)
    /**
     * Colors are 32-bit ARGB literals, and a leading FF byte means fully opaque.
     */
    val LightOnSurface = Color(0xFF0E1A18)
    val LightOnSurfaceVariant = Color(0xFF6B6152)
    val LightOutline = Color(0xFFE0D6C5)
    val LightError = Color(0xFFA5341F)
    val LightOnError = Color(0xFFFFFFFF)

    // ----- Dark Palette -----

    val DarkPrimary = Color(0xFF7DF2A8)
    val DarkPrimaryHover = Color(0xFF9CF7BC)
    val DarkPrimaryPressed = Color(0xFF5FD98C)
    val DarkOnPrimary = Color(0xFF06110C)
    val DarkOnPrimarySolid = Color(0xFF06110C)
    val DarkSecondary = Color(0xFFFFC46B)
    val DarkOnSecondary = Color(0xFF3B3000)
    val DarkPrimaryContainer = Color(0xFF16302A)
    val DarkOnPrimaryContainer = Color(0xFFA9F7C6)
    val DarkBackground = Color(0xFF0A0F14)
    val DarkSurface = Color(0xFF111820)
    val DarkSurfaceVariant = Color(0xFF18212A)
    val DarkOnBackground = Color(0xFFF0F4F3)
    val DarkOnSurface = Color(0xFFF0F4F3)
    val DarkOnSurfaceVariant = Color(0xFF9CAAA8)
    val DarkOutline = Color(0xFF26323B)
    val DarkError = Color(0xFFFF9B85)
    val DarkOnError = Color(0xFF3A0C05)

    // ----- Primary Gradients -----

    val LightGradientAccent = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to LightPrimary,
            0.5f to LightPrimary,
            1f to LightPrimary,
        ),
    )
    /**
     * As with the base accent, every stop is LightPrimary, so each light gradient draws as one
     * flat color at any angle.
     */
    val LightGradientAccentHover = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to LightPrimary,
            0.5f to LightPrimary,
            1f to LightPrimary,
        ),
    )
    val LightGradientAccentPressed = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to LightPrimary,
            0.5f to LightPrimary,
            1f to LightPrimary,
        ),
    )
    val LightGradientDisplayText = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to LightPrimary,
            0.5f to LightPrimary,
            1f to LightPrimary,
        ),
    )

    /**
     * Reads DarkPrimary from above. Object properties initialize top to bottom, so the palette
     * must stay declared before these gradients.
     */
    val DarkGradientAccent = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to DarkPrimary,
            0.5f to DarkPrimary,
            1f to DarkPrimary,
        ),
    )
    val DarkGradientAccentHover = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to DarkPrimary,
            0.5f to DarkPrimary,
            1f to DarkPrimary,
        ),
    )
    val DarkGradientAccentPressed = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to DarkPrimary,
            0.5f to DarkPrimary,
            1f to DarkPrimary,
        ),
    )
    val DarkGradientDisplayText = SponicaGradient(
        angleDeg = 90f,
        stops = listOf(
            0f to DarkPrimary,
            0.5f to DarkPrimary,
            1f to DarkPrimary,
        ),
    )

    /**
     * Both wash lists are empty, so code that iterates over their stops finds nothing to draw.
     */
    val LightAuroraWash = listOf<SponicaWashStop>()
    val DarkAuroraWash = listOf<SponicaWashStop>()

    // ----- Glass Surface -----

    val LightGlassFill = Color(0xF5FFFDF9)
    /**
     * The plain fill uses LightSurface's RGB at alpha 0xF5 (245 of 255, about 96%). The Strong
     * variant is the same RGB fully opaque.
     */
    val LightGlassFillStrong = Color(0xFFFFFDF9)
    /**
     * The hairline is black at alpha 0x14 (about 8%). The highlight is white at alpha 0x4D (about
     * 30%).
     */
    val LightGlassHairline = Color(0x14000000)
    val LightGlassHighlight = Color(0x4DFFFFFF)
    /**
     * A const Int of zero, so it is inlined into callers at compile time.
     */
    const val LightGlassBlurDp = 0
    val LightControlOutline = Color(0x59000000)

    /**
     * Mirrors the light glass pair, using DarkSurface's RGB at alpha 0xF5 and fully opaque.
     */
    val DarkGlassFill = Color(0xF5111820)
    val DarkGlassFillStrong = Color(0xFF111820)
    /**
     * The dark hairline, highlight and control outline values are identical to the light ones.
     */
    val DarkGlassHairline = Color(0x14000000)
    val DarkGlassHighlight = Color(0x4DFFFFFF)
    const val DarkGlassBlurDp = 0
    val DarkControlOutline = Color(0x59000000)

    // ----- Glow / Elevation Shadows -----

    val LightGlowFocus = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 3f, color = Color(0x33000000), inset = false),
    )
    /**
     * Same layer as the plain focus glow: a spread of 3 with no blur or offset, in black at alpha
     * 0x33 (20%).
     */
    val LightGlowFocusError = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 3f, color = Color(0x33000000), inset = false),
    )
    val LightGlowPrimary = listOf(
        SponicaShadowLayer(offsetYDp = 4f, blurRadiusDp = 12f, spreadRadiusDp = 0f, color = Color(0x1F000000), inset = false),
    )
    val LightGlowPrimaryHover = listOf(
        SponicaShadowLayer(offsetYDp = 6f, blurRadiusDp = 16f, spreadRadiusDp = 0f, color = Color(0x29000000), inset = false),
    )
    val LightGlowPulsePeak = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 10f, color = Color(0x00000000), inset = false),
    )
    val LightGlowPulseRest = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 0f, color = Color(0x1A000000), inset = false),
    )
    /**
     * Two stacked layers, one tight (offset 1, blur 2) and one wide (offset 8, blur 22), both in
     * RGB 3C2C18 at alphas 0x0D and 0x12. The list order is kept as written.
     */
    val LightElevationCard = listOf(
        SponicaShadowLayer(offsetYDp = 1f, blurRadiusDp = 2f, spreadRadiusDp = 0f, color = Color(0x0D3C2C18), inset = false),
        SponicaShadowLayer(offsetYDp = 8f, blurRadiusDp = 22f, spreadRadiusDp = 0f, color = Color(0x123C2C18), inset = false),
    )
    val LightElevationRaised = listOf(
        SponicaShadowLayer(offsetYDp = 1f, blurRadiusDp = 2f, spreadRadiusDp = 0f, color = Color(0x0F3C2C18), inset = false),
    )

    /**
     * Every dark shadow list repeats its light counterpart layer for layer.
     */
    val DarkGlowFocus = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 3f, color = Color(0x33000000), inset = false),
    )
    val DarkGlowFocusError = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 3f, color = Color(0x33000000), inset = false),
    )
    val DarkGlowPrimary = listOf(
        SponicaShadowLayer(offsetYDp = 4f, blurRadiusDp = 12f, spreadRadiusDp = 0f, color = Color(0x1F000000), inset = false),
    )
    val DarkGlowPrimaryHover = listOf(
        SponicaShadowLayer(offsetYDp = 6f, blurRadiusDp = 16f, spreadRadiusDp = 0f, color = Color(0x29000000), inset = false),
    )
    val DarkGlowPulsePeak = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 10f, color = Color(0x00000000), inset = false),
    )
    val DarkGlowPulseRest = listOf(
        SponicaShadowLayer(offsetYDp = 0f, blurRadiusDp = 0f, spreadRadiusDp = 0f, color = Color(0x1A000000), inset = false),
    )
    val DarkElevationCard = listOf(
        SponicaShadowLayer(offsetYDp = 1f, blurRadiusDp = 2f, spreadRadiusDp = 0f, color = Color(0x0D3C2C18), inset = false),
        SponicaShadowLayer(offsetYDp = 8f, blurRadiusDp = 22f, spreadRadiusDp = 0f, color = Color(0x123C2C18), inset = false),
    )
    val DarkElevationRaised = listOf(
        SponicaShadowLayer(offsetYDp = 1f, blurRadiusDp = 2f, spreadRadiusDp = 0f, color = Color(0x0F3C2C18), inset = false),
    )
    /**
     * These plain ints are not derived from the shadow lists, so editing a shadow layer does not
     * update them.
     */
    const val ElevationCardDp = 8
    const val ElevationRaisedDp = 2

    // ----- Spacing -----

    const val Step1Px = 4
    const val Step2Px = 8
    const val Step3Px = 12
    const val Step4Px = 16
    const val Step6Px = 24
    const val Step8Px = 32
    /**
     * This alias resolves to Step4Px, which is 16. Const values are inlined where they are used,
     * so callers pick up a change only after they recompile.
     */
    const val ScreenPaddingPx = Step4Px
    const val PanelPaddingPx = Step4Px
    const val GridGapPx = Step3Px
    const val SectionGapPx = Step4Px
    const val StackGapPx = Step2Px
    const val ControlGapPx = Step2Px
    const val DenseGapPx = Step1Px
    const val ListRowVPadPx = Step3Px
    const val ListRowHPadPx = Step4Px

    // ----- Sizing -----

    const val ControlMinHeightPx = 44
    const val ControlSmHeightPx = 32
    const val ControlMdHeightPx = 44
    const val ControlLgHeightPx = 52
    const val TopBarHeightPx = 56
    const val MessageAvatarSizePx = 44
    const val MessageCompactAvatarSizePx = 36
    const val OnboardingAvatarSizePx = 128
    const val OnboardingAvatarBadgePx = 32
    const val OnboardingAvatarGlyphPx = 56
    const val OnboardingLogoSizePx = 96
    const val MessageInviteCardMaxWidthPx = 520
    /**
     * Horizontal padding grows with control size, using the Step aliases: Sm is 12, Md is 16 and
     * Lg is 24.
     */
    const val ControlSmHPadPx = Step3Px
    const val ControlMdHPadPx = Step4Px
    const val ControlLgHPadPx = Step6Px

    // ----- Border -----

    const val BorderHairlinePx = 1
    const val BorderStrongPx = 2

    // ----- Radius -----

    const val CardRadiusPx = 18
    const val ControlRadiusPx = 12
    const val SmallRadiusPx = 8
    const val HeroRadiusPx = 24

    // ----- Icon Size -----

    const val IconSizeSmallPx = 18
    /**
     * Through the Step aliases, the base icon size is 24 and the large icon size is 32.
     */
    const val IconSizeBasePx = Step6Px
    const val IconSizeLargePx = Step8Px
    const val IconStrokeWidthPx = 1.75f

    // ----- Type Scale (sp) -----

    const val TypeScaleTinySp = 11
    const val TypeScaleSmallSp = 13
    const val TypeScaleBodySp = 16
    const val TypeScaleH3Sp = 17
    const val TypeScaleH2Sp = 21
    const val TypeScaleH1Sp = 28
    const val TypeScaleDisplaySp = 38
    const val WeightRegular = 400
    const val WeightMedium = 500
    const val WeightSemibold = 600
    const val WeightBold = 700
    /**
     * If used as a multiple of the body size, 16 × 1.55 gives 24.8 sp per line.
     */
    const val LineHeightBody = 1.55f
    const val LineHeightHeading = 1.2f
    /**
     * At the 38 sp display size, 0.035 em comes to about 1.33 sp of letter spacing.
     */
    const val TrackingDisplayEm = 0.035f

    // ----- Motion -----

    const val DurationFastMs = 180
    const val DurationBaseMs = 320
    const val DurationSlowMs = 450
    /**
     * Long cycles: 20000 ms is 20 s and 18000 ms is 18 s, far beyond the 180–450 ms transitions
     * above.
     */
    const val DurationDriftMs = 20000
    const val PendingSummaryProgressCycleMs = 18000
    const val PressFeedbackMs = 90
    /**
     * As a multiplier, 0.97 shrinks a 100-unit element to 97. PressDim at 0.88 keeps 88% of the
     * original value.
     */
    const val PressScale = 0.97f
    const val PressDim = 0.88f
    const val BusyOpacity = 0.6f
    /**
     * A delay of 150 ms is shorter than DurationFastMs at 180 ms.
     */
    const val BusyRevealDelayMs = 150
    /**
     * Both curves run from (0,0) to (1,1). Standard's first control point (0.2, 0) makes it start
     * slowly, while Decelerate's first point sits on the origin, so it leaves at full speed and
     * slows toward the end.
     */
    val EasingStandard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val EasingDecelerate = CubicBezierEasing(0f, 0f, 0f, 1f)
}
