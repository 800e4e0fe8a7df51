/*
 * Stores a fixed set of payoff screen arguments and, when invoked with a Composer and an Int,
 * passes all of them unchanged to payoffScreenLambda14.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composer

class PayoffScreenLambda14(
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
     * The parameter changed shadows the stored field, so this.changed is the captured value and
     * the bare changed is the one from this call.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        payoffScreenLambda14(
            this.text, this.lines, this.subtitle, this.firstItems, this.secondItems, this.showFirst,
            this.thirdItems, this.showThird, this.onSelect, this.onAction, this.strings, this.content,
            this.changed, this.changed1, composer, changed
        )
    }
}
