/*
 * Gives callers a suspend entry point that runs loadGeneralIdeas with restartIfLoading set to
 * true.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaIdeasClient

suspend fun fetchGeneralIdeas(
        copyStrings: Map<String, String>,
        ideaGeneralLoading: MutableState<Boolean>,
        ideaGeneralLoaded: MutableState<Boolean>,
        ideaGeneralLoadGeneration: MutableState<Int>,
        ideaGeneralError: MutableState<String?>,
        ideasClient: SpotkaIdeasClient,
        authToken: String,
        refreshAuthToken: suspend () -> String?,
        ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>
) {
    // Only restartIfLoading is chosen here. The loading, loaded, generation, error and results
    // holders belong to the caller and go through as references, so updates made by
    // loadGeneralIdeas land directly in the caller's state.
    loadGeneralIdeas(
        copyStrings = copyStrings,
        ideaGeneralLoading = ideaGeneralLoading,
        ideaGeneralLoaded = ideaGeneralLoaded,
        ideaGeneralLoadGeneration = ideaGeneralLoadGeneration,
        ideaGeneralError = ideaGeneralError,
        ideasClient = ideasClient,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        ideaGeneralResults = ideaGeneralResults,
        restartIfLoading = true
    )
}
