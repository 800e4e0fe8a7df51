/*
 * Holds brand overrides from a remote presentation as Compose snapshot state, so composables that
 * read any field recompose when it changes. Callers pass a presentation to apply, which checks
 * each group and writes only the values that pass. Every setter is private, so apply is the only
 * writer. Colors go through parseHexColor, and typography and shape go through their validators. A
 * rejected or missing value leaves the previous override (null at first) in place, so state builds
 * up across calls instead of being replaced wholesale.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.peldanor.sponic.network.BrandPresentationClient

/**
 * Runtime color overrides sourced from a brand presentation. Every value
 * stays `null` until [apply] supplies a valid token.
 */
object RuntimeBrandColors {

    /** Null means the local default still owns the color. */
    var primary by mutableStateOf<Color?>(null)
        private set
    var primarySoft by mutableStateOf<Color?>(null)
        private set
    var primarySofter by mutableStateOf<Color?>(null)
        private set
    var background by mutableStateOf<Color?>(null)
        private set
    var surface by mutableStateOf<Color?>(null)
        private set
    var text by mutableStateOf<Color?>(null)
        private set
    var textMuted by mutableStateOf<Color?>(null)
        private set
    var accent by mutableStateOf<Color?>(null)
        private set
    var rose by mutableStateOf<Color?>(null)
        private set
    var success by mutableStateOf<Color?>(null)
        private set
    var warning by mutableStateOf<Color?>(null)
        private set
    var error by mutableStateOf<Color?>(null)
        private set
    var info by mutableStateOf<Color?>(null)
        private set
    var focus by mutableStateOf<Color?>(null)
        private set

    /** Typography and shape from the presentation.
     *  Null when absent or invalid, so the local defaults stay in use. */
    var typography by mutableStateOf<BrandPresentationClient.Typography?>(null)
        private set
    var shape by mutableStateOf<BrandPresentationClient.Shape?>(null)
        private set

    /** Display name from the presentation, trimmed; null keeps the local copy. */
    var displayName by mutableStateOf<String?>(null)
        private set
    /** Tagline from the presentation, trimmed; null keeps the local copy. */
    var tagline by mutableStateOf<String?>(null)
        private set
    /** HTTPS remote icon URL from the presentation. */
    var iconUrl by mutableStateOf<String?>(null)
        private set
    /** HTTPS remote horizontal wordmark URL from the presentation. */
    var wordmarkUrl by mutableStateOf<String?>(null)
        private set
    /** Named icon palette variant from the presentation. */
    var iconPaletteId by mutableStateOf<String?>(null)
        private set
    /** Explicit icon colors from the presentation.
     *  Null when absent or invalid, so the local icon colors stay in use. */
    var iconBackground by mutableStateOf<Color?>(null)
        private set
    var iconMedallion by mutableStateOf<Color?>(null)
        private set
    var iconHeadTopLeft by mutableStateOf<Color?>(null)
        private set
    var iconHeadBottomLeft by mutableStateOf<Color?>(null)
        private set
    var iconHeadTopRight by mutableStateOf<Color?>(null)
        private set
    var iconHeadBottomRight by mutableStateOf<Color?>(null)
        private set

    /**
     * Later calls merge over earlier ones: a field changes only when the presentation carries a
     * usable value for it, except the identity strings, which a blank value clears.
     */
    fun apply(presentation: BrandPresentationClient.Presentation) {
        // A blank identity string resets to null, falling back to the local copy.
        presentation.displayName?.trim()
            ?.let { displayName = it.takeIf { it.isNotEmpty() } }
        // As with the display name, an absent tagline keeps the current value, while an
        // all-whitespace one clears it.
        presentation.tagline?.trim()
            ?.let { tagline = it.takeIf { it.isNotEmpty() } }
        // Remote icon and wordmark URLs are only accepted over HTTPS.
        presentation.iconUrl?.trim()?.takeIf { it.startsWith("https://") }
            ?.let { iconUrl = it }
        // A non-HTTPS or absent URL is ignored rather than clearing an earlier accepted one, so a
        // stored wordmark survives an update without a usable URL.
        presentation.wordmarkUrl?.trim()?.takeIf { it.startsWith("https://") }
            ?.let { wordmarkUrl = it }
        // Palette id is stored verbatim when non-blank.
        presentation.iconPaletteId?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { iconPaletteId = it }

        // Typography and shape are all-or-nothing per group: an invalid or
        // partial group keeps the current value.
        presentation.typography?.takeIf(::typographyIsValid)
            ?.let { typography = it }
        presentation.shape?.takeIf(::shapeIsValid)
            ?.let { shape = it }

        // primary is read outside the colors block; when colors is null the chain yields null,
        // parseHexColor returns null, and the current primary is kept.
        primary = parseHexColor(presentation.colors?.primary?.trim()) ?: primary

        // Each assignment falls back to its own current value, so one malformed token, say "red",
        // leaves only that color unchanged while its neighbours still update.
        presentation.colors?.let { colors: BrandPresentationClient.Colors ->
            primarySoft = parseHexColor(colors.primarySoft) ?: primarySoft
            primarySofter = parseHexColor(colors.primarySofter) ?: primarySofter
            background = parseHexColor(colors.background) ?: background
            surface = parseHexColor(colors.surface) ?: surface
            text = parseHexColor(colors.text) ?: text
            textMuted = parseHexColor(colors.textMuted) ?: textMuted
            accent = parseHexColor(colors.accent) ?: accent
            rose = parseHexColor(colors.rose) ?: rose
            // A missing status group skips all five status colors; inside the group each token is
            // still independent.
            colors.status?.let { status: BrandPresentationClient.StatusColors ->
                success = parseHexColor(status.success) ?: success
                warning = parseHexColor(status.warning) ?: warning
                error = parseHexColor(status.error) ?: error
                info = parseHexColor(status.info) ?: info
                focus = parseHexColor(status.focus) ?: focus
            }
            // Explicit icon colors. Each token is parsed independently with
            // the same null-means-untouched rule as the colors above.
            iconBackground = parseHexColor(colors.iconBackground) ?: iconBackground
            iconMedallion = parseHexColor(colors.iconMedallion) ?: iconMedallion
            colors.iconHeads?.let { heads: BrandPresentationClient.IconHeads ->
                iconHeadTopLeft = parseHexColor(heads.topLeft) ?: iconHeadTopLeft
                iconHeadBottomLeft = parseHexColor(heads.bottomLeft) ?: iconHeadBottomLeft
                iconHeadTopRight = parseHexColor(heads.topRight) ?: iconHeadTopRight
                iconHeadBottomRight = parseHexColor(heads.bottomRight) ?: iconHeadBottomRight
            }
        }
    }

    /**
     * Example: "#1A2B3C" passes the pattern, giving channels 26, 43 and 60, stored as about 0.102,
     * 0.169 and 0.235, with alpha left at the Color default. Shorthand "#FFF" and eight-digit
     * "#RRGGBBAA" both fail the pattern.
     */
    fun parseHexColor(hex: String?): Color? {
        // Null becomes the empty string, which fails the pattern, so null and blank input both
        // return null.
        val value = hex?.trim().orEmpty()
        // Only #RRGGBB is accepted; anything else yields null.
        if (!value.matches(Regex("^#[0-9A-Fa-f]{6}$"))) return null
        // Each pair of hex digits is one channel from 0 to 255, divided by 255 to give the 0–1
        // float range.
        val red = value.substring(1, 3).toInt(16)
        val green = value.substring(3, 5).toInt(16)
        val blue = value.substring(5, 7).toInt(16)
        return Color(
            red = red / 255f,
            green = green / 255f,
            blue = blue / 255f,
        )
    }

    /**
     * Every key present, family in the supported vocabulary, sizes in range
     * and DESCENDING down the scale, weights a valid non-decreasing ladder,
     * body line height in 1.0–2.0.
     */
    private fun typographyIsValid(value: BrandPresentationClient.Typography): Boolean {
        // Any null key fails the whole group, which apply then ignores, keeping the earlier
        // typography.
        val familyKey = value.familyKey ?: return false
        if (familyKey !in setOf("system_sans", "serif", "monospace")) return false
        val s = value.scale ?: return false
        val sizes = listOf(s.display, s.h1, s.h2, s.h3, s.body, s.small, s.tiny)
        if (sizes.any { it == null }) return false
        val sizeValues = sizes.map { it!! }
        // List destructuring only supplies component1 through component5, so the sixth and seventh
        // sizes are read by index.
        val (display, h1, h2, h3, body) = sizeValues
        val small = sizeValues[5]
        val tiny = sizeValues[6]
        if (display !in 24..64 || h1 !in 20..48 || h2 !in 18..40 || h3 !in 16..32 ||
            body !in 14..20 || small !in 11..17 || tiny !in 9..14
        ) return false
        // Example: 32, 28, 24, 20, 16, 13, 11 passes, and equal neighbours are allowed; h1 22 with
        // h2 24 fails even though both are in range.
        if (!(display >= h1 && h1 >= h2 && h2 >= h3 && h3 >= body && body >= small && small >= tiny)) {
            return false
        }
        val w = value.weights ?: return false
        val weightSteps = listOf(w.regular, w.medium, w.semibold, w.bold)
        // The null check runs first, and because || short-circuits, the !! in the range check is
        // never reached with a null.
        if (weightSteps.any { it == null } || weightSteps.any { it!! !in 100..900 }) return false
        val (r, m, sb, b) = weightSteps.map { it!! }
        // Example: 400, 500, 600, 700 passes, and so does 400, 400, 700, 700; 500, 400, 600, 700
        // fails.
        if (!(r <= m && m <= sb && sb <= b)) return false
        val lineHeight = value.bodyLineHeight ?: return false
        // Both bounds are inclusive, so 1.0 and 2.0 are accepted and 2.01 is not.
        return lineHeight in 1.0f..2.0f
    }

    /** Complete, 0–64 radii, non-decreasing. */
    private fun shapeIsValid(value: BrandPresentationClient.Shape): Boolean {
        val radii = listOf(
            value.smallRadius,
            value.controlRadius,
            value.cardRadius,
            value.heroRadius,
        )
        if (radii.any { it == null }) return false
        // The !! cannot throw here because the check above already returned false for any missing
        // radius.
        val (small, control, card, hero) = radii.map { it!! }
        if (small !in 0..64 || control !in 0..64 || card !in 0..64 || hero !in 0..64) return false
        // Example: 4, 8, 12, 24 passes; 4, 12, 8, 24 fails because the control radius is larger
        // than the card radius.
        return small <= control && control <= card && card <= hero
    }
}
