/*
 * Bundles one picker's chip state and derives the picked slugs, the pick count and whether a given
 * chip may be tapped.
 */
package com.peldanor.sponic.ui.components

internal class InterestPickerChips(
    val selected: Set<String>,
    val locked: Set<String>,
    val rejected: Set<String>,
    val fernHeard: Set<String>,
    val enabled: Boolean,
    val max: Int,
    val isChipEnabled: ((String) -> Boolean)?,
    val labelSuffix: (InterestPickerOption) -> String,
    val onChipClick: (String) -> Unit,
) {
    val picked: Set<String> get() = selected + locked
    val count: Int get() = interestPickCount(selected, locked)
    val atLimit: Boolean get() = interestPickAtLimit(count, max)
    fun canTap(slug: String): Boolean {
        if (!enabled || slug in locked) return false
        // A disabled picker or a locked slug is refused first; after that, a caller predicate
        // fully replaces the default limit check.
        return isChipEnabled?.invoke(slug) ?: interestChipEnabled(selected, slug, max, locked)
    }
}
