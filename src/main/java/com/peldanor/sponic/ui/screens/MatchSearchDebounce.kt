/*
 * Runs a debounced match search for one query value. A blank query resets all result, paging and
 * status state at once. A non-blank query waits 350 ms and then hands every state holder to
 * runMatchSearch with targetBreadth 0. The wait is a cancellable delay, so cancelling the
 * coroutine during it means no search starts.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import kotlinx.coroutines.delay

/**
 * Debounced match search. Clears results when the query is blank, otherwise
 * waits for typing to settle and then runs the match search.
 */
internal suspend fun matchSearchDebounce(
    matchQuery: MutableState<String>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchBreadth: MutableState<Int>,
    matchHasMore: MutableState<Boolean>,
    matchSearchError: MutableState<String?>,
    matchSearchInFlight: MutableState<Boolean>,
    matchLists: MatchListFreshness,
    matchSearchRuns: MutableState<Int>,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>
) {
    // Whitespace-only input such as "   " counts as blank: it clears results, breadth, paging and
    // error and drops the in-flight flag without any network call.
    if (matchQuery.value.trim().isEmpty()) {
        matchResults.value = null
        matchBreadth.value = 0
        matchHasMore.value = false
        matchSearchError.value = null
        matchSearchInFlight.value = false
        return
    }
    delay(350)
    // The MutableState itself is passed, not a trimmed copy of its value.
    runMatchSearch(
        matchLists = matchLists,
        matchQuery = matchQuery,
        matchSearchRuns = matchSearchRuns,
        matchSearchInFlight = matchSearchInFlight,
        matchBreadth = matchBreadth,
        matchSearchError = matchSearchError,
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        state = state,
        matchGeneralResults = matchGeneralResults,
        matchResults = matchResults,
        matchHasMore = matchHasMore,
        targetBreadth = 0,
    )
}
