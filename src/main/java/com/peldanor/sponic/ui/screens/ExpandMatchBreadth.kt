/*
 * Widens the match search by one step: it reads the current breadth and reruns runMatchSearch with
 * every search state holder and the larger breadth.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient

/** Run a fresh match search one breadth step wider than the current one. */
internal suspend fun expandMatchBreadth(
    matchLists: MatchListFreshness,
    matchQuery: MutableState<String>,
    matchSearchRuns: MutableState<Int>,
    matchSearchInFlight: MutableState<Boolean>,
    matchBreadth: MutableState<Int>,
    matchSearchError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchHasMore: MutableState<Boolean>,
) {
    // For example, breadth 2 gives a search at 3; matchBreadth itself is not written here but is
    // passed along beside nextBreadth.
    val nextBreadth = matchBreadth.value + 1
    // The arguments are positional, so their order must match runMatchSearch's parameters, with
    // nextBreadth last.
    runMatchSearch(
        matchLists, matchQuery, matchSearchRuns, matchSearchInFlight,
        matchBreadth, matchSearchError, client, authToken, refreshAuthToken,
        state, matchGeneralResults, matchResults, matchHasMore, nextBreadth,
    )
}
