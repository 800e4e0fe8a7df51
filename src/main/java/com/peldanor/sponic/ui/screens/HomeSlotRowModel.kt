/*
 * Holds one home slot row's text, tier, lead and action; tint and score are derived from tier and
 * kind rather than stored.
 */
package com.peldanor.sponic.ui.screens

data class HomeSlotRowModel(
    val key: String,
    val kind: HomeSlotKind,
    val eyebrow: String,
    val title: String,
    val subtitle: String,
    val tier: HomeSlotTier,
    val ctaLabel: String,
    val lead: HomeSlotLead,
    val action: HomeSlotAction,
) {
    /**
     * Only Wait rows are tinted.
     */
    val tinted: Boolean get() = tier == HomeSlotTier.Wait
    val score: Int get() = kind.score
}
