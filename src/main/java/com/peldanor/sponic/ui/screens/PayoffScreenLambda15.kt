/*
 * Captures the payoff screen's texts, item lists, flags and callbacks, then forwards them together
 * with the invoking Composer and Int to payoffScreenLambda15.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer

class PayoffScreenLambda15(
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
    val content: Function2<Composer?, Int, Unit>,
    val changed: Int,
    val changed1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Both this.changed and changed reach the call: the first was fixed at construction, while the
     * second comes from each invocation.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        payoffScreenLambda15(
            this.text, this.lines, this.subtitle, this.firstItems, this.secondItems, this.showFirst,
            this.thirdItems, this.showThird, this.onSelect, this.onAction, this.strings, this.content,
            this.changed, this.changed1, composer, changed
        )
    }
}
