/*
 * Animates the pager to the given page index, suspending until the scroll finishes.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
