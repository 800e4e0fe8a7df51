/*
 * Runs a debounced idea search in the same way as the match search. A blank trimmed query resets
 * results, breadth, paging, error and in-flight state and returns. Otherwise a cancellable 350 ms
 * delay comes before runIdeaSearch with targetBreadth 0, so cancelling the coroutine during the
 * wait means no search call is made.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaIdeasClient
import kotlinx.coroutines.delay

/**
 * Debounced idea search. Clears results when the query is blank, otherwise
 * waits for typing to settle and then runs the idea search.
 */
internal suspend fun ideaSearchDebounce(
    ideaQuery: MutableState<String>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaBreadth: MutableState<Int>,
    ideaHasMore: MutableState<Boolean>,
    ideaSearchError: MutableState<String?>,
    ideaSearchInFlight: MutableState<Boolean>,
    msgSearchFailed: String,
    ideasClient: SpotkaIdeasClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasFavoritesOnly: MutableState<Boolean>,
    ideasPersonalizedOnly: MutableState<Boolean>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>
) {
    // typed is used only for the blank check; runIdeaSearch receives the ideaQuery state itself,
    // not this trimmed string.
    val typed = ideaQuery.value.trim()
    if (typed.isEmpty()) {
        ideaResults.value = null
        ideaBreadth.value = 0
        ideaHasMore.value = false
        ideaSearchError.value = null
        ideaSearchInFlight.value = false
        return
    }
    delay(350)
    // ideaResults and ideaHasMore go in with the breadth reset to 0, alongside the
    // favorites-only and personalized-only flags and msgSearchFailed.
    runIdeaSearch(
        msgSearchFailed = msgSearchFailed,
        ideaQuery = ideaQuery,
        ideaSearchInFlight = ideaSearchInFlight,
        ideaBreadth = ideaBreadth,
        ideaSearchError = ideaSearchError,
        ideasClient = ideasClient,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        ideasState = ideasState,
        ideasFavoritesOnly = ideasFavoritesOnly,
        ideasPersonalizedOnly = ideasPersonalizedOnly,
        ideaGeneralResults = ideaGeneralResults,
        ideaResults = ideaResults,
        ideaHasMore = ideaHasMore,
        nextBreadth = 0,
    )
}
