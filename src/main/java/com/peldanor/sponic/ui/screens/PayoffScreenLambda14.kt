/*
 * Stores a fixed set of payoff screen arguments and, when invoked, passes them unchanged to
 * payoffScreenLambda14. The two change flags are kept as given.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composable

internal class PayoffScreenLambda14(
    val text: String,
    val lines: PayoffLinesUi,
    val subtitle: String,
    val firstItems: List<String>,
    val secondItems: List<String>,
    val showFirst: Boolean,
    val thirdItems: List<String?>,
    val showThird: Boolean,
    val onSelect: Function1<String, Unit>,
    val onAction: Function2<String, String, Unit>,
    val strings: Map<String, String>,
    val content: @Composable () -> Unit,
    val changed: Int,
    val changed1: Int
) {
    /** Draws payoffScreenLambda14 with the stored arguments. */
    @Composable
    operator fun invoke() {
        payoffScreenLambda14(
            this.text, this.lines, this.subtitle, this.firstItems, this.secondItems, this.showFirst,
            this.thirdItems, this.showThird, this.onSelect, this.onAction, this.strings, this.content,
        )
    }
}
