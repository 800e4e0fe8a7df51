/*
 * Limits tri-state answers to the three known keys and works out what a tap, or a comparison
 * against the saved answer, yields.
 */
package com.peldanor.sponic.ui.screens

internal val MORE_LIKE_THIS_VALUES = setOf("yes", "different", "no")

/** Trims a raw value and keeps it only if it is a known mini-question key. */
internal fun normalizeMoreLikeThis(raw: String?): String? =
    raw?.trim()?.takeIf { it in MORE_LIKE_THIS_VALUES }

/** Toggles one mini-question answer: tapping the current answer clears it; an unknown tap keeps the current one. */
internal fun toggleMoreLikeThis(current: String?, tapped: String): String? {
    // An unknown tap returns the current answer normalized, so an unknown stored current answer
    // becomes null.
    val next = normalizeMoreLikeThis(tapped) ?: return normalizeMoreLikeThis(current)
    val normalizedCurrent = normalizeMoreLikeThis(current)
    // For example, current " yes" with tap "yes" gives null, while current "no" with tap "yes"
    // gives "yes".
    return if (normalizedCurrent == next) null else next
}

/** True only when this question's tri-state actually changed. */
internal fun moreLikeThisChanged(current: String?, original: String?): Boolean =
    normalizeMoreLikeThis(current) != normalizeMoreLikeThis(original)
