/*
 * Builds display strings for a host profile: a one-line headline from job title, day roles and
 * field, a localized country name from a two-letter code, and a canonical Warsaw district from a
 * stored location string. District lookup runs the canonical names and the input through the same
 * fold, so byFolded and publicDistrict must keep using that one function. The functions hold no
 * state; they share only the fixed lists and the map built from them.
 */
package com.peldanor.sponic.model

import java.text.Normalizer
import java.util.Locale

/**
 * Pure helpers for the host profile editor: headline, country label and
 * district folding. Unit-testable with no Android dependencies.
 */
object ProfileHeadline {
    /**
     * Caps the day-role segments before the field is appended, so a headline has at most three
     * segments.
     */
    private const val MAX_DAY_PARTS = 2

    /** Day-role chip code to (i18n key, English fallback). */
    val DAY_CODES: List<Triple<String, String, String>> = listOf(
        Triple("student", "mobile.host_profile.headline.student", "Studying"),
        Triple("employed", "mobile.host_profile.headline.employed", "Working"),
        Triple("self_employed", "mobile.host_profile.headline.self_employed", "Self-employed"),
        Triple("parenting", "mobile.host_profile.headline.parenting", "Parenting"),
        Triple("retired", "mobile.host_profile.headline.retired", "Retired"),
    )

    /** Canonical Warsaw districts. */
    val WARSAW_DISTRICTS: List<String> = listOf(
        "Bemowo", "Białołęka", "Bielany", "Mokotów", "Ochota", "Praga-Południe",
        "Praga-Północ", "Rembertów", "Śródmieście", "Targówek", "Ursus",
        "Ursynów", "Wawer", "Wesoła", "Wilanów", "Włochy", "Wola", "Żoliborz",
    )

    /**
     * Maps each folded name to its canonical spelling, e.g. "Praga-Południe" to "praga-poludnie";
     * the extra entry sends a bare "Praga" to "Praga-Północ". It must stay below WARSAW_DISTRICTS
     * because object properties initialize in declaration order.
     */
    private val byFolded: Map<String, String> =
        WARSAW_DISTRICTS.associateBy(::fold) + (fold("Praga") to "Praga-Północ")

    /**
     * Professional tagline preview. A non-empty free-text job title is used
     * on its own; otherwise up to two day roles (in [DAY_CODES] order, with
     * "employed" dropped when a field is given) are followed by the field.
     * [label] resolves the role string (i18n in the UI, English in tests).
     */
    fun headline(
        jobTitle: String?,
        dayCodes: List<String>,
        fieldLabel: String?,
        label: (code: String, key: String, englishFallback: String) -> String,
    ): String {
        // A non-blank title wins outright, trimmed, and roles and field are ignored.
        val job = jobTitle?.trim().orEmpty()
        if (job.isNotEmpty()) return job
        val field = fieldLabel?.trim().orEmpty()
        // A set of trimmed, lowercased codes makes case, padding and duplicates irrelevant; output
        // order comes from DAY_CODES, not the input.
        val codes = dayCodes.map { it.trim().lowercase() }.toSet()
        // Example: codes {retired, student, employed} with field "Design" drops employed and gives
        // "Studying · Retired · Design"; take runs before the blank-label filter, so a blank label
        // leaves its slot empty instead of admitting a third role.
        val parts = DAY_CODES
            .filter { it.first in codes && (it.first != "employed" || field.isEmpty()) }
            .take(MAX_DAY_PARTS)
            .map { (code, key, fallback) -> label(code, key, fallback).trim() }
            .filter { it.isNotEmpty() }
            .toMutableList()
        if (field.isNotEmpty()) parts.add(field)
        // With no title, roles or field the result is "".
        return parts.joinToString(" · ")
    }

    /** NFKD-fold, strip combining marks, lowercase (ł→l, Ł→l), dash-join separators. */
    private fun fold(value: String): String =
        Normalizer.normalize(value.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFKD)
            // Strip combining marks (diacritics) Polish/Latin letters can carry.
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .trim()
            .replace(Regex("[\\s_-]+"), "-")

    /**
     * ISO 3166-1 alpha-2 to the country name localized for [locale], or the
     * raw value when it is not a two-letter code or no distinct name resolves.
     */
    fun countryLabel(value: String, locale: Locale = Locale.getDefault()): String {
        val raw = value.trim()
        // Only exactly two ASCII letters count as a code; "POL" or "P1" comes back trimmed but
        // unchanged.
        if (!raw.matches(Regex("^[A-Za-z]{2}$"))) return raw
        val a2 = raw.uppercase()
        val name = Locale("", a2).getDisplayCountry(locale)
        // A name equal to the input is treated as unresolved, and the trimmed input is returned in
        // its original case, not the uppercased code.
        return if (name.isNotBlank() && !name.equals(raw, ignoreCase = true)) name else raw
    }

    /**
     * Resolves a stored profile `location_base` value ("Mokotów, Warszawa")
     * to the canonical Warsaw district, or "" when it is not a Warsaw district.
     */
    fun publicDistrict(stored: String?): String {
        // Null becomes empty and blank pieces are dropped, so "Mokotów,, Warszawa" yields two
        // parts.
        val parts = (stored ?: "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Three or more parts, e.g. "Mokotów, Warszawa, Polska", are rejected.
        if (parts.isEmpty() || parts.size > 2) return ""
        // A lone district is accepted; a second part must be "warsaw" or "warszawa" in any case.
        if (parts.size == 2 &&
            !parts[1].equals("warsaw", ignoreCase = true) &&
            !parts[1].equals("warszawa", ignoreCase = true)) return ""
        // "  MOKOTOW " folds to "mokotow" and resolves to "Mokotów"; "Praga Północ" folds to
        // "praga-polnoc"; unknown names give "".
        return byFolded[fold(parts[0])].orEmpty()
    }
}
