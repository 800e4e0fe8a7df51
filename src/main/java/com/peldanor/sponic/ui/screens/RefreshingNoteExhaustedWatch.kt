/*
 * Watches one refresh. The flag is cleared on entry and raised only if refreshing is still true
 * after the budget elapses. Within the same call it is never cleared again.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Sets [refreshingNoteExhausted] if still refreshing after [rankingSpinnerBudgetMs]. */
internal suspend fun refreshingNoteExhaustedWatch(
    rankingSpinnerBudgetMs: Long,
    refreshing: MutableState<Boolean>,
    refreshingNoteExhausted: MutableState<Boolean>
) {
    if (!refreshing.value) {
        refreshingNoteExhausted.value = false
        return
    }
    refreshingNoteExhausted.value = false
    delay(rankingSpinnerBudgetMs)
    if (refreshing.value) {
        refreshingNoteExhausted.value = true
    }
}
