/*
 * Builds, cleans, groups, searches and toggles picker options as pure functions over immutable
 * lists and sets. Options are de-duplicated before they are grouped into family sections or
 * searched. Locked slugs count toward the limit but can never be toggled.
 */
package com.peldanor.sponic.ui.components

import java.text.Normalizer

/** Default number of options offered by [interestForYou]. */
const val INTEREST_FOR_YOU_MAX = 8

/** Effectively no upper bound on how many topics may be picked. */
const val INTEREST_PICK_MAX = Int.MAX_VALUE

fun interestPickerOption(
    slug: String,
    label: String?,
    group: String? = null,
): InterestPickerOption {
    val cleanSlug = slug.trim()
    // A missing or blank label falls back to the trimmed slug, so a label is empty only when the
    // slug is.
    val cleanLabel = label?.trim()?.takeIf(String::isNotEmpty) ?: cleanSlug
    return InterestPickerOption(
        slug = cleanSlug,
        label = cleanLabel,
        family = interestFamily(interestCategory(cleanSlug, group), cleanSlug),
    )
}

/** Drops options with blank slugs and later duplicates of a slug. */
fun cleanInterestOptions(options: List<InterestPickerOption>): List<InterestPickerOption> {
    // The first option for a slug wins because add returns false on a repeat, e.g. slugs a, b, a
    // keep only a and b.
    val seen = linkedSetOf<String>()
    return options
        .filter { it.slug.isNotBlank() && seen.add(it.slug) }
}

fun interestFamilySections(options: List<InterestPickerOption>): List<InterestFamilySection> {
    val clean = cleanInterestOptions(options).groupBy { it.family }
    // Families in interestFamilyOrder come first, in that order, and empty ones are skipped;
    // unlisted families follow in first-seen order, which groupBy preserves.
    val ordered = interestFamilyOrder.mapNotNull { family ->
        clean[family]
            ?.takeIf(List<InterestPickerOption>::isNotEmpty)
            ?.let { InterestFamilySection(family, it) }
    }
    val extras = clean.keys
        .filterNot(interestFamilyOrder::contains)
        .map { InterestFamilySection(it, clean.getValue(it)) }
    return ordered + extras
}

fun interestPickerSearch(
    options: List<InterestPickerOption>,
    query: String,
): List<InterestPickerOption> {
    val q = foldInterestSearch(query.trim())
    // A blank query returns no results rather than every option.
    if (q.isEmpty()) return emptyList()
    return cleanInterestOptions(options).filter { option ->
        foldInterestSearch(option.label).contains(q) ||
            foldInterestSearch(option.slug.replace('_', ' ')).contains(q)
    }
}

/** Lowercases and strips diacritics so search ignores accents. */
fun foldInterestSearch(text: String): String =
    Normalizer.normalize(text.lowercase().replace('ł', 'l'), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")

fun interestForYou(
    options: List<InterestPickerOption>,
    max: Int = INTEREST_FOR_YOU_MAX,
): List<InterestPickerOption> = cleanInterestOptions(options).take(max.coerceAtLeast(0))

fun interestPickedIn(
    options: List<InterestPickerOption>,
    picked: Set<String>,
): Int = options.count { picked.contains(it.slug) }

/** Number of distinct picks across selected and locked slugs. */
fun interestPickCount(selected: Set<String>, locked: Set<String> = emptySet()): Int =
    (selected + locked).size

/** Whether the picker refuses to add another topic. */
fun interestPickAtLimit(count: Int, max: Int = INTEREST_PICK_MAX): Boolean = count >= max

fun toggleInterestPick(
    selected: Set<String>,
    slug: String,
    max: Int = INTEREST_PICK_MAX,
    locked: Set<String> = emptySet(),
): Set<String> {
    if (slug.isBlank() || slug in locked) return selected
    return when {
        slug in selected -> selected - slug
        // Removing a pick always works, but adding stops once selected plus locked reach max, e.g.
        // with max 3, two selected and one locked, a new slug is ignored.
        interestPickAtLimit(interestPickCount(selected, locked), max) -> selected
        else -> selected + slug
    }
}

fun interestChipEnabled(
    selected: Set<String>,
    slug: String,
    max: Int = INTEREST_PICK_MAX,
    locked: Set<String> = emptySet(),
): Boolean =
    slug !in locked &&
        (slug in selected || !interestPickAtLimit(interestPickCount(selected, locked), max))
