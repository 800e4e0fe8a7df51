/*
 * These pure helpers decide what the matches feed shows below its list. matchUnlockChips filters
 * the chip options, shouldShowMatchUnlockCard weighs those chips against the visible count and the
 * filter and loading flags, and shouldShowMatchesEmptyCopy is its exact negation. For any given
 * inputs, exactly one of the unlock card or the empty-list copy is chosen.
 */
package com.peldanor.sponic.ui.components

import com.peldanor.sponic.network.MatchUnlock
import com.peldanor.sponic.network.MatchUnlockChipOption

/** Meta padrão de matches visíveis no feed. */
const val MATCH_UNLOCK_FEED_TARGET = 10
/** Máximo de chips de desbloqueio. */
const val MATCH_UNLOCK_MAX_CHIPS = 12

/** Meta de matches visíveis; usa [MATCH_UNLOCK_FEED_TARGET] quando ausente ou não positiva. */
fun matchUnlockFeedTarget(visibleMatchTarget: Int?): Int {
    // Null, zero and negative targets fall back to the default. For example, null → 10, -3 → 10,
    // and 15 → 15.
    return if (visibleMatchTarget != null && visibleMatchTarget > 0) visibleMatchTarget else MATCH_UNLOCK_FEED_TARGET
}

/** Chips com slug preenchido e contagem positiva. */
fun matchUnlockChips(matchUnlock: MatchUnlock?): List<MatchUnlockChipOption> {
    if (matchUnlock == null) return emptyList()
    // A null chip_options list gives an empty result. Chips with a blank slug or a count of zero
    // or less are dropped.
    return matchUnlock.chip_options.orEmpty().filter { it.slug.isNotBlank() && it.count > 0 }
}

/** Mostra o cartão de desbloqueio só no feed personalizado sem filtros, carregado e abaixo da meta. */
fun shouldShowMatchUnlockCard(
    chips: List<MatchUnlockChipOption>,
    visibleCount: Int,
    personalizedOnly: Boolean = true,
    favoritesOnly: Boolean = false,
    dateFilterActive: Boolean = false,
    searchActive: Boolean = false,
    generalLoading: Boolean = false,
    rankingPending: Boolean = false,
    dismissed: Boolean = false,
    visibleMatchTarget: Int? = null,
): Boolean {
    // Any single blocking condition hides the card. An empty chip list hides it whatever the
    // visible count is.
    if (chips.isEmpty() || dismissed) return false
    if (!personalizedOnly) return false
    if (favoritesOnly || dateFilterActive || searchActive) return false
    if (generalLoading || rankingPending) return false
    // The comparison is strict. With the default target of 10, nine visible matches show the card
    // and ten hide it.
    return visibleCount < matchUnlockFeedTarget(visibleMatchTarget)
}

/** O texto de lista vazia aparece sempre que o cartão de desbloqueio não aparece. */
fun shouldShowMatchesEmptyCopy(
    chips: List<MatchUnlockChipOption>,
    visibleCount: Int,
    personalizedOnly: Boolean = true,
    favoritesOnly: Boolean = false,
    dateFilterActive: Boolean = false,
    searchActive: Boolean = false,
    generalLoading: Boolean = false,
    rankingPending: Boolean = false,
    dismissed: Boolean = false,
    visibleMatchTarget: Int? = null,
): Boolean = !shouldShowMatchUnlockCard(
    chips,
    visibleCount,
    personalizedOnly,
    favoritesOnly,
    dateFilterActive,
    searchActive,
    generalLoading,
    rankingPending,
    dismissed,
    visibleMatchTarget,
)
