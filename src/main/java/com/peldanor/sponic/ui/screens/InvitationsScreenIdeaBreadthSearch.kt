/*
 * Exposes runIdeaSearch as a parameterless suspending callback that repeats the current idea
 * search one breadth step wider. The breadth is read from ideaBreadth each time the callback runs,
 * not fixed at construction. Results, flags and any error are written through the shared
 * MutableState objects.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaIdeasClient

/** Re-runs the idea search one breadth step wider. */
internal class InvitationsScreenIdeaBreadthSearch(
    private val ideaBreadth: MutableState<Int>,
    private val msgSearchFailed: String,
    private val ideaQuery: MutableState<String>,
    private val ideaSearchInFlight: MutableState<Boolean>,
    private val ideaSearchError: MutableState<String?>,
    private val ideasClient: SpotkaIdeasClient,
    private val authToken: String,
    private val refreshAuthToken: (suspend () -> String?)?,
    private val ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    private val ideasFavoritesOnly: MutableState<Boolean>,
    private val ideasPersonalizedOnly: MutableState<Boolean>,
    private val ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    private val ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    private val ideaHasMore: MutableState<Boolean>,
) : suspend () -> Unit {
    /**
     * Implementing suspend () -> Unit lets an instance be used directly where a suspending
     * no-argument action is expected.
     */
    override suspend operator fun invoke() {
        // Example: with ideaBreadth at 2, nextBreadth is 3. ideaBreadth itself is also passed, so
        // runIdeaSearch gets both the current and the requested breadth.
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
            nextBreadth = ideaBreadth.value + 1,
        )
    }
}
