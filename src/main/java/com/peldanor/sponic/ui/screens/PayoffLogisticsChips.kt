/*
 * Draws one OnboardingChip per option of a logistics question, selecting those whose value is
 * already picked and reporting each tap through onToggle.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.PayoffLogisticsChips(
    picks: Map<String, List<String>>,
    row: PayoffLogisticsQuestion,
    t: kotlin.jvm.functions.Function2<String, String, String>,
    enabled: Boolean,
    onToggle: (PayoffLogisticsQuestion, String) -> Unit
) {
    // A question that has no entry in picks shows every chip as unselected.
    val picked = picks[row.attributeId].orEmpty()
    // An empty copyKey skips t and uses the raw label; otherwise the label serves as t's fallback.
    row.options.forEach { option ->
        OnboardingChip(
            label = if (option.copyKey.isNotEmpty()) t(option.copyKey, option.label) else option.label,
            selected = picked.contains(option.value),
            enabled = enabled,
            onClick = { onToggle(row, option.value) }
        )
    }
}
