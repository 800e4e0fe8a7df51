/*
 * Thin suspending wrapper that hands every argument, unchanged and by name, to loadGeneralMatches,
 * adding no logic of its own.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * The Compose state holders are passed as the objects themselves, not their values, so every write
 * the callee makes to them is seen by whoever owns them.
 */
suspend fun runGeneralMatchesLoad(
  copyStrings: Map<String, String>,
  matchLists: MatchListFreshness,
  matchGeneralLoading: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralLoadGeneration: androidx.compose.runtime.MutableIntState,
  matchGeneralLoaded: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralError: androidx.compose.runtime.MutableState<String?>,
  client: SpotkaInvitationsClient,
  authToken: String,
  refreshAuthToken: suspend () -> String?,
  matchGeneralResults: androidx.compose.runtime.MutableState<List<SpotkaInvitationsClient.Match>>,
) {
  // Suspends until loadGeneralMatches returns; any exception it throws reaches the caller
  // uncaught.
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
    matchGeneralResults = matchGeneralResults,
  )
}
