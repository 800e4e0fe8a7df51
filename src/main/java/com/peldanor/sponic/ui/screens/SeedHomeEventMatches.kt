/*
 * Seeds the match tab's general-results state from matches handed in at launch, so tab 1 shows
 * them without waiting for a load. It acts only when tab 1 is selected and a seed survives
 * filtering. Clearing loading and error and setting loaded makes the merged list a finished result
 * before the consumption callback fires.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient

// Puts up to three valid home event matches ahead of the general results on the match tab.
internal fun seedHomeEventMatches(
    initialHomeEventMatches: List<SpotkaInvitationsClient.Match>,
    onHomeEventMatchesSeedConsumed: () -> Unit,
    selectedTab: MutableState<Int>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoaded: MutableState<Boolean>,
) {
    // Blank ids or titles are dropped before take(3), so they never use up one of the three slots.
    val homeSeed = initialHomeEventMatches
        .filter { it.invitation_id.isNotBlank() && it.title.isNotBlank() }
        .take(3)
    if (selectedTab.value == 1 && homeSeed.isNotEmpty()) {
        val current = matchGeneralResults.value
        matchGeneralResults.value = mergePersonalizedWithGeneralMatches(homeSeed, current ?: emptyList())
        matchGeneralLoading.value = false
        matchGeneralError.value = null
        matchGeneralLoaded.value = true
        onHomeEventMatchesSeedConsumed()
    }
}
