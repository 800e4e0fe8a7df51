/*
 * Stores a fixed set of payoff screen arguments and, when invoked, passes them unchanged to
 * payoffSummary. The two change flags are kept as given.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composable

internal class PayoffSummary(
    val text: String,
    val lines: PayoffLinesUi,
    val subtitle: String,
    val interests: List<String>,
    val intents: List<String>,
    val showIntents: Boolean,
    val planTitles: List<String?>,
    val showPlans: Boolean,
    val onSelect: Function1<String, Unit>,
    val onAction: Function2<String, String, Unit>,
    val strings: Map<String, String>,
    val content: @Composable () -> Unit,
    val changed: Int,
    val changed1: Int
) {
    /** Draws payoffSummary with the stored arguments. */
    @Composable
    operator fun invoke() {
        payoffSummary(
            this.text, this.lines, this.subtitle, this.interests, this.intents, this.showIntents,
            this.planTitles, this.showPlans, this.onSelect, this.onAction, this.strings, this.content,
        )
    }
}
