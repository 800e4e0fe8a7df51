/*
 * Captures the payoff screen's texts, item lists, flags and callbacks, then forwards them to
 * payoffTagReview when invoked. The two change flags are kept as given.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.Composable

internal class PayoffTagReview(
    val text: String,
    val lines: PayoffLinesUi,
    val subtitle: String,
    val addedInterests: List<String>,
    val removedTags: List<String>,
    val showAdded: Boolean,
    val tagSlugs: List<String?>,
    val showTags: Boolean,
    val onSelect: Function1<String, Unit>,
    val onAction: Function2<String, String, Unit>,
    val strings: Map<String, String>,
    val content: @Composable () -> Unit,
    val changed: Int,
    val changed1: Int
) {
    /** Draws payoffTagReview with the stored arguments. */
    @Composable
    operator fun invoke() {
        payoffTagReview(
            this.text, this.lines, this.subtitle, this.addedInterests, this.removedTags, this.showAdded,
            this.tagSlugs, this.showTags, this.onSelect, this.onAction, this.strings, this.content,
        )
    }
}
