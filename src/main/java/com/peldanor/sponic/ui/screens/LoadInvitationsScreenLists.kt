/*
 * Loads the invitations screen's general lists, ideas first and then matches. It passes the same
 * auth token, refresh callback and copy strings to both loaders, each with its own loading,
 * loaded, generation, error and result state.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun loadInvitationsScreenLists(
    personalizedOnly: Boolean,
    copyStrings: Map<String, String>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralError: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    matchLists: MatchListFreshness,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralLoadGeneration: MutableIntState,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>
) {
    // When only personalized lists are shown, neither loader runs and all the general list state
    // is left as it is.
    if (personalizedOnly) return
    loadGeneralIdeas(
        copyStrings = copyStrings,
        ideaGeneralLoading = ideaGeneralLoading,
        ideaGeneralLoaded = ideaGeneralLoaded,
        ideaGeneralLoadGeneration = ideaGeneralLoadGeneration,
        ideaGeneralError = ideaGeneralError,
        ideasClient = ideasClient,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        ideaGeneralResults = ideaGeneralResults
    )
    // Called only after loadGeneralIdeas returns. matchLists is passed only to this loader.
    loadGeneralMatches(
        copyStrings = copyStrings,
        matchLists = matchLists,
        matchGeneralLoading = matchGeneralLoading,
        matchGeneralLoadGeneration = matchGeneralLoadGeneration,
        matchGeneralLoaded = matchGeneralLoaded,
        matchGeneralError = matchGeneralError,
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        matchGeneralResults = matchGeneralResults
    )
}
