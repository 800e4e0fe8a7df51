/*
 * Holds the selection logic for profile questions that need more than a single choice: district
 * pickers, a weekly availability grid, a saved-topic diff and follow-up answers tied to daily
 * rhythm. Each toggle function takes the current selection and returns a new list in a fixed
 * canonical order, so the caller keeps the state and passes it back on the next tap. The save
 * helpers compare the new answer with the stored one and return null when nothing needs writing.
 * District labels are matched against the reviewed onboarding catalog after diacritic folding.
 */
package com.peldanor.sponic.model

import java.text.Normalizer
import java.util.Locale

/**
 * The pure mapping core behind the enrichment questions that don't fit a generic
 * single-select — district multi-pickers, the weekly availability grid, the
 * "Topics to avoid" save diff, and the parenting-ages sibling capture. Every
 * function here is side-effect free.
 */
object ProfileQuestionGaps {
    // --- Districts -----------------------------------------------------------

    /** District codes, in the order [ReviewedOnboarding] lists them. */
    val DISTRICT_CODES: List<String> = ReviewedOnboarding.districts.map { it.value }
    /** The "show first" subset; the rest shows once the picker is expanded. */
    val DISTRICT_PRIMARY: List<String> = listOf(
        "mokotow", "srodmiescie", "wola", "praga_polnoc",
        "zoliborz", "ochota", "ursynow", "bemowo",
    )
    const val EVENT_ANYWHERE = "anywhere"   // dgx_event_districts exclusive choice
    const val EXPLORE_NONE = "none"         // dgx_explore_districts exclusive choice

    /** Per-attribute district picker config. `allMeansExclusive` is event-only (the "anywhere" toggle). */
    data class DistrictSpec(val exclusive: String, val allMeansExclusive: Boolean)

    /**
     * The event picker folds a full selection into "anywhere"; the explore picker below never
     * does.
     */
    val EVENT_DISTRICTS = DistrictSpec(EVENT_ANYWHERE, true)
    val EXPLORE_DISTRICTS = DistrictSpec(EXPLORE_NONE, false)

    /**
     * Returns null for any other attribute id, including null.
     */
    fun districtSpec(attributeId: String?): DistrictSpec? = when (attributeId) {
        "dgx_event_districts" -> EVENT_DISTRICTS
        "dgx_explore_districts" -> EXPLORE_DISTRICTS
        else -> null
    }

    /**
     * Toggle one chip and return the next selection (canonical codes + the
     * exclusive). Ticking the exclusive makes it the only pick (ticking it again
     * clears it); with event "anywhere" on, ticking a district selects every
     * other district; everything ticked folds back to "anywhere"; explore
     * "none" is solo. Unknown codes only drop stale entries from the selection.
     */
    fun toggleDistrictPick(current: List<String>, code: String, spec: DistrictSpec): List<String> {
        val exclusive = spec.exclusive
        // The exclusive counts as on only when it is the sole entry, so a mixed list like
        // ["anywhere", "wola"] is handled as plain districts.
        val exclusiveOn = current.size == 1 && current[0] == exclusive
        if (code == exclusive) return if (exclusiveOn) emptyList() else listOf(exclusive)
        // For example, ["wola", "stale"] toggled with an unknown code becomes ["wola"].
        if (code !in DISTRICT_CODES) return current.filter { it == exclusive || it in DISTRICT_CODES }
        // With "anywhere" on, ticking "wola" returns every district except "wola".
        if (exclusiveOn && spec.allMeansExclusive) return DISTRICT_CODES.filter { it != code }
        // Also drops the exclusive, so picking a district ends an explore "none" choice.
        val districts = current.filter { it in DISTRICT_CODES }
        // Adding rebuilds the list from DISTRICT_CODES, which sorts it canonically and drops
        // duplicates; removing keeps the existing order.
        val next = if (code in districts) districts.filter { it != code } else DISTRICT_CODES.filter { it == code || it in districts }
        // If all districts but one are picked and the last one is ticked, the result is
        // ["anywhere"].
        if (spec.allMeansExclusive && next.size == DISTRICT_CODES.size) return listOf(exclusive)
        return next
    }

    /** Whether a chip should render "on". */
    fun districtChipOn(current: List<String>, code: String, spec: DistrictSpec): Boolean {
        val exclusiveOn = current.size == 1 && current[0] == spec.exclusive
        if (code == spec.exclusive) return exclusiveOn
        // An event "anywhere" answer shows every district chip as on, which matches the expansion
        // done in toggleDistrictPick.
        if (spec.allMeansExclusive && exclusiveOn) return true
        return current.contains(code)
    }

    /** Codes to render, in canonical order: the primary subset plus any picked codes, or all once expanded. */
    fun visibleDistricts(current: List<String>, expanded: Boolean): List<String> =
        DISTRICT_CODES.filter { expanded || it in DISTRICT_PRIMARY || it in current }

    /** Seed the event-anywhere picker with the user's home district when no prior answer exists. */
    fun seedEventDistricts(stored: List<String>, homeCode: String): List<String> {
        // Blank entries do not count as an answer, so [""] still gets the home seed; non-blank
        // entries are returned without checking them against the catalog.
        val clean = stored.filter { it.isNotEmpty() }
        if (clean.isNotEmpty()) return clean
        // A blank or unknown home code, including the "" from districtForHome, gives an empty
        // seed.
        return if (homeCode in DISTRICT_CODES) listOf(homeCode) else emptyList()
    }

    /** Map a home district label (e.g. "Ursynów") to its review code, or "" when blank, "__other__" or unknown. */
    fun districtForHome(homeDistrict: String?): String {
        // Trimmed first, so " Ursynów " and "ursynow" both fold to the same key as the catalog
        // label.
        val home = homeDistrict?.trim().orEmpty()
        if (home.isEmpty() || home == "__other__") return ""
        return ReviewedOnboarding.districts
            .firstOrNull { it.label.folded() == home.folded() }
            ?.value ?: ""
    }

    /**
     * Unknown codes give "" rather than null.
     */
    fun districtName(code: String): String = ReviewedOnboarding.districts.firstOrNull { it.value == code }?.label ?: ""

    // --- Weekly availability grid -------------------------------------------

    val WEEK_DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    val DAY_PARTS = listOf("morning", "afternoon", "evening")
    /**
     * 21 cells, "mon_morning" through "sun_evening"; this is the canonical order used by
     * toggleWeekCell.
     */
    private val WEEK_ORDER: List<String> = WEEK_DAYS.flatMap { d -> DAY_PARTS.map { p -> "${d}_$p" } }

    /**
     * Flatten the stored day → time-of-day week object into the grid's
     * `"<day>_<part>"` cells: day order, then morning/afternoon/evening within
     * a day.
     */
    fun cellsFromWeek(week: Map<String, List<String>>?): List<String> {
        // Unknown day keys and unknown parts are ignored, and listing a part twice still yields
        // one cell.
        if (week == null) return emptyList()
        val out = mutableListOf<String>()
        for (d in WEEK_DAYS) {
            val parts = week[d].orEmpty().map { it.toString() }
            for (p in DAY_PARTS) if (p in parts) out.add("${d}_$p")
        }
        return out
    }

    /**
     * Toggle one `"<day>_<part>"` cell (immutable). Re-emits in canonical
     * day-major order; an unknown cell leaves the selection unchanged.
     */
    fun toggleWeekCell(cells: List<String>, cell: String): List<String> {
        val parts = cell.split("_")
        val d = parts.getOrNull(0)
        val p = parts.getOrNull(1)
        // A malformed cell returns a copy, so the caller never gets back the same list it passed
        // in.
        if (d !in WEEK_DAYS || p !in DAY_PARTS) return cells.toList()
        val on = cells.contains(cell)
        // Rebuilding from WEEK_ORDER sorts the result and drops unknown cells; for example,
        // ["tue_evening", "mon_morning"] toggled with "mon_evening" gives ["mon_morning",
        // "mon_evening", "tue_evening"].
        return WEEK_ORDER.filter { if (it == cell) !on else it in cells }
    }

    /**
     * The grid's cells as the answer values of a week-pattern question: known cells only, in
     * canonical day-major order.
     */
    fun weekPatternAnswer(cells: List<String>): List<String> = WEEK_ORDER.filter { it in cells }

    // --- "Topics to avoid" ----------------------------------------------------

    data class AvoidChanges(val reject: List<String>, val clear: List<String>)

    /**
     * Slugs of the saved topics with a negative signal. Entries without a slug
     * are skipped; a missing signal is treated as not avoided.
     */
    fun rejectedTopicSlugs(saved: List<Pair<String?, Int?>>): List<String> =
        saved.filter { (slug, valence) -> slug != null && (valence ?: 1) < 0 }
            .map { it.first!! }

    /**
     * The avoid-set delta to save: new picks to reject, previously stored
     * picks that are no longer picked to clear (each without duplicates).
     */
    fun avoidTopicChanges(stored: List<String>, picked: List<String>): AvoidChanges {
        // Kotlin's toSet keeps first-seen order and removes duplicates; stored [a, b] with picked
        // [b, c, c] gives reject [c] and clear [a].
        val before = stored.toSet()
        val after = picked.toSet()
        return AvoidChanges(
            reject = after.filter { it !in before },
            clear = before.filter { it !in after },
        )
    }

    // --- City familiarity -------------------------------------------------------

    val CITY_FAMILIARITY_OPTIONS: List<ReviewChoice> = listOf(
        ReviewChoice("new", "mobile.acquire.dgx_city_familiarity.new", "I\u2019m new here"),
        ReviewChoice("few_places", "mobile.acquire.dgx_city_familiarity.few_places", "I know a few places"),
        ReviewChoice("well", "mobile.acquire.dgx_city_familiarity.well", "I know it well"),
        ReviewChoice("tour_guide", "mobile.acquire.dgx_city_familiarity.tour_guide", "I could be a tour guide"),
    )

    // --- daily_rhythm "parenting" sibling --------------------------------------

    val PARENTING_AGE_OPTIONS: List<ReviewChoice> = listOf(
        ReviewChoice("little", "mobile.pre_interview.parenting_little", "Little ones"),
        ReviewChoice("medium", "mobile.pre_interview.parenting_medium", "Medium ones"),
        ReviewChoice("bigger", "mobile.pre_interview.parenting_bigger", "Bigger ones"),
    )

    /**
     * Catalog order of the age values, used to sort the picked ages.
     */
    val PARENTING_AGES: List<String> = PARENTING_AGE_OPTIONS.map { it.value }

    /**
     * The parenting-ages answer to write alongside the ticked `daily_rhythm`:
     * the picked ages (in catalog order) while "parenting" is ticked, otherwise
     * `[]`. `null` when there is nothing to store or nothing changed.
     */
    fun parentingAgesAnswer(
        daily: List<String>,
        picked: List<String>,
        stored: List<String>,
    ): List<String>? {
        // Picked values outside the catalog are dropped, and ["bigger", "little"] becomes
        // ["little", "bigger"]; when "parenting" is unticked, the result is [].
        val next = if ("parenting" in daily) PARENTING_AGES.filter { it in picked } else emptyList()
        // When "parenting" is unticked and the stored value is ["little"], this check fails and []
        // is returned so the stored ages are cleared.
        return if (next.isEmpty() && stored.isEmpty()) {
            null // nothing stored and nothing picked
        } else if (next == stored) {
            null // nothing changed: leave the answer untouched
        } else {
            next
        }
    }

    /**
     * The daily-rhythm "other" answer to write alongside the kept daily rhythm:
     * trimmed free text (at most 300 chars) under ticked "Other…", explicit
     * `[]` on an untick, `null` when nothing changed.
     */
    fun dailyOtherAnswer(daily: List<String>, typed: String, stored: String): List<String>? {
        // Trimming happens before the 300-char cut, so surrounding spaces do not use up the limit.
        val next = if ("other" in daily) typed.trim().take(300) else ""
        return when {
            // A stored value of "" with "other" unticked returns null, so no write is made.
            next == stored -> null    // unchanged (both blank included)
            next.isEmpty() -> emptyList() // untick / blank: explicit clear
            else -> listOf(next)      // tick / retype: store the latest text
        }
    }

    /** Diacritic-folded lowercase (marks stripped after NFD, "ł" to "l"), for label matching. */
    private fun String.folded(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")
        .lowercase(Locale.ROOT)
        .replace('ł', 'l')
}
