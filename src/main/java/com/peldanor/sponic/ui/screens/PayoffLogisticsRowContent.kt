/*
 * Renders one logistics question as a titled section of wrapping chips, one chip per option. Which
 * chips are selected is read from picks, keyed by the question's attributeId. Taps go out through
 * onToggle with the row and the option value, so the caller must update picks for the selection to
 * change. All visible text goes through t, which takes a copy key and a fallback string.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.ui.theme.SponicaSpacing

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PayoffLogisticsRow(
    row: PayoffLogisticsQuestion,
    picks: Map<String, List<String>>,
    t: (copyKey: String, fallback: String) -> String,
    enabled: Boolean,
    onToggle: (PayoffLogisticsQuestion, String) -> Unit,
) {
    PayoffSection(
        title = t(row.questionCopyKey, row.question),
    ) {
        FlowRow(
            modifier = Modifier.testTag("payoff.logistics.${row.attributeId}"),
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        ) {
            row.options.forEach { opt ->
                val selected = picks[row.attributeId].orEmpty().contains(opt.value)
                ThemedFilterChip(
                    label = t(opt.copyKey, opt.label),
                    selected = selected,
                    enabled = enabled,
                    onClick = { onToggle(row, opt.value) },
                    modifier = Modifier
                        .sizeIn(minHeight = ThemedLayout.OnboardingSelectMinHeight)
                        .testTag(
                            "onboarding.logistics.${row.attributeId}.${opt.value}",
                        ),
                    contentDescription = t(opt.copyKey, opt.label),
                )
            }
        }
    }
}
