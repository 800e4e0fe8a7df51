/*
 * Same pattern for the cold load: coldLoadTimedOut is cleared whenever the watch starts and set
 * true only when loading outlasts the budget. With a budget of 0 or less, delay returns at once.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Sets [coldLoadTimedOut] if still loading after [rankingSpinnerBudgetMs]. */
internal suspend fun coldLoadTimeoutWatch(
    rankingSpinnerBudgetMs: Long,
    loading: MutableState<Boolean>,
    coldLoadTimedOut: MutableState<Boolean>
) {
    if (!loading.value) {
        coldLoadTimedOut.value = false
        return
    }
    coldLoadTimedOut.value = false
    delay(rankingSpinnerBudgetMs)
    if (loading.value) {
        coldLoadTimedOut.value = true
    }
}
