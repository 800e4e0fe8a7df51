/*
 * Turns raw profile-strength numbers into clamped 0–100 percents and derives the display decisions
 * built on them: whether progress paints, which milestone or cue band applies, the side-panel
 * percent with its prompt list, and per-surface answered counts. Inputs pass through normalize, so
 * callers can hand in null, out-of-range or floating values. Null means unknown, and each helper
 * treats it as not shown, not reached or no cue. No state is held, and the functions can be called
 * in any order.
 */
package com.peldanor.sponic.ui.components

import kotlin.math.min

/**
 * Shared Profile Strength / progress helpers.
 *
 * Pure logic — no Android or Compose dependencies.
 */
object ProfileStrength {
    /** Percent-complete milestones (ascending). */
    val MILESTONES: List<Int> = listOf(25, 50, 75, 100)

    /** Bands used to select cue copy by completion depth. */
    enum class CueBand {
        /** 0% or unknown — no cue. */
        NONE,

        /** 1–39%. */
        LOW,

        /** 40–69%. */
        MID,

        /** 70–99%. */
        HIGH,

        /** 100% or more. */
        COMPLETE,
    }

    /** One prompt surfaced on the Profile side panel. */
    data class NextUpItem(
        val attributeId: String,
        val surface: String,
        val question: String,
    )

    /** Result of [panelParts] — the painted percent plus the Next Up prompt list. */
    data class PanelParts(
        val percent: Int,
        val nextUp: List<NextUpItem>,
    )

    /**
     * Normalize a percent value to an integer 0–100, or null.
     */
    fun normalize(value: Int?): Int? {
        if (value == null) return null
        return value.coerceIn(0, 100)
    }

    /**
     * Normalize a loosely-typed value (Int, Double, or null) to 0–100, or null.
     * Non-finite values yield null.
     */
    fun normalize(value: Number?): Int? {
        if (value == null) return null
        val n = value.toDouble()
        // NaN and infinities yield null instead of being rounded and clamped into a percent.
        if (!n.isFinite()) return null
        // Rounding happens before clamping, so 42.6 becomes 43, and 150.2 becomes 150 and then
        // 100.
        return kotlin.math.round(n).toInt().coerceIn(0, 100)
    }

    /**
     * Home percent for copy/gates (may be null when strength is unknown).
     *
     * Prefers `strengthPct` (normalized); otherwise uses `completeness`.
     */
    fun homeDisplayedPercent(strengthPct: Int?, completeness: Int?): Int? {
        // The elvis fallback means a strengthPct of 0 still wins, so (0, 80) gives 0, not 80.
        // Completeness is used only when strengthPct is null.
        return normalize(strengthPct) ?: normalize(completeness)
    }

    /**
     * Painted percent (never null).
     */
    fun homePaintedPercent(strengthPct: Int?, completeness: Int?): Int {
        // Unknown strength paints as 0, which cueBand maps to NONE and shouldShowProgress hides.
        return homeDisplayedPercent(strengthPct, completeness) ?: 0
    }

    /**
     * Whether progress bars / percent labels should paint.
     */
    fun shouldShowProgress(percent: Int?): Boolean =
        percent != null && percent > 0 && percent < 100

    /**
     * Whether Profile Strength is complete.
     */
    fun isComplete(percent: Int?): Boolean = percent != null && percent >= 100

    /**
     * Whether a percent milestone has been reached.
     */
    fun milestoneReached(percent: Int?, milestone: Int): Boolean {
        if (percent == null) return false
        return percent >= milestone
    }

    /**
     * Cue band for surface copy from the painted percent.
     */
    fun cueBand(percent: Int?): CueBand {
        // The checks run in order, so each later test only needs an upper bound. 39 gives LOW, 40
        // and 69 give MID, and 70 gives HIGH. Negative values count as NONE.
        if (percent == null || percent <= 0) return CueBand.NONE
        if (percent >= 100) return CueBand.COMPLETE
        if (percent < 40) return CueBand.LOW
        if (percent < 70) return CueBand.MID
        return CueBand.HIGH
    }

    /**
     * Picks the cue copy matching the percent's band; empty for NONE and COMPLETE.
     */
    fun pickCue(percent: Int?, lowCue: String, midCue: String, highCue: String): String =
        when (cueBand(percent)) {
            CueBand.LOW -> lowCue
            CueBand.MID -> midCue
            CueBand.HIGH -> highCue
            // Unknown, zero and complete profiles get no cue copy at all.
            CueBand.NONE, CueBand.COMPLETE -> ""
        }

    /**
     * Panel parts for the Profile side panel.
     */
    fun panelParts(paintedPct: Int?, nextUp: List<NextUpItem>): PanelParts? {
        // Out-of-range input is clamped first, so 120 becomes 100, and only null returns no parts.
        val pct = normalize(paintedPct) ?: return null
        // Only prompts with a real question render.
        val items = nextUp.filter { it.question.isNotBlank() }.take(3)
        // While any prompt remains cap at 99%; with no prompts left keep the
        // normalized value so a fully-answered profile can read 100%.
        val percent = if (items.isEmpty()) pct else min(pct, 99)
        // For example, painted 100 with one blank prompt and two real ones keeps the two real
        // prompts and reads 99. At most three prompts are kept, in their given order.
        return PanelParts(percent = percent, nextUp = items)
    }

    /**
     * Per-surface answered-attribute count.
     *
     * [counts] maps surface -> [answered, total]. Returns null when the surface is
     * missing or the numbers are malformed.
     */
    fun surfaceCount(
        counts: Map<String, List<Int>>?,
        surface: String,
    ): Pair<Int, Int>? {
        // A missing map or surface gives null, and the row must be exactly [answered, total].
        val row = counts?.get(surface) ?: return null
        if (row.size != 2) return null
        val (answered, total) = row[0] to row[1]
        // Zero totals and answered counts outside 0..total are rejected. [3, 5] gives (3, 5),
        // while [6, 5] and [0, 0] give null.
        if (total <= 0 || answered < 0 || answered > total) return null
        return answered to total
    }
}
