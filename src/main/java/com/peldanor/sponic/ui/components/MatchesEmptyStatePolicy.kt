package com.peldanor.sponic.ui.components

/**
 * Decide se o reveal de matches não personalizados deve aparecer.
 */
fun shouldShowNonPersonalizedMatchesReveal(
    activeMatchCount: Int,
    personalizedOnly: Boolean,
    favoritesOnly: Boolean = false,
    dateFilterActive: Boolean = false,
    /** Recarga de dados em andamento — bloqueia o reveal. */
    generalLoading: Boolean = false,
    /** Ranking pendente — bloqueia o reveal quando já há matches ativos. */
    rankingPending: Boolean = false,
): Boolean = personalizedOnly &&
    !favoritesOnly &&
    !dateFilterActive &&
    !generalLoading &&
    !(rankingPending && activeMatchCount > 0)
