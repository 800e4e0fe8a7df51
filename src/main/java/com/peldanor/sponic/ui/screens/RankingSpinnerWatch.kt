/*
 * Runs one delayed check against shared Compose state written elsewhere, and may start a
 * general-matches load in a separate coroutine. The generation counter ties the check to the load
 * that started it.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState

import com.peldanor.sponic.network.SpotkaInvitationsClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Once the spinner budget runs out while ranking is still pending and no match is ready,
// marks the ranking poll as exhausted and falls back to loading the general matches.
internal suspend fun rankingSpinnerWatch(
  rankingSpinnerBudgetMs: Long,
  generation: Int,
  scope: kotlinx.coroutines.CoroutineScope,
  loadGeneration: androidx.compose.runtime.MutableState<Int>,
  state: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.StateResponse?>,
  rankingPollExhausted: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralLoaded: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralError: androidx.compose.runtime.MutableState<String?>,
  matchGeneralLoading: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralResults: androidx.compose.runtime.MutableState<List<SpotkaInvitationsClient.Match>>,
  copyStrings: Map<String, String>,
  matchLists: MatchListFreshness,
  matchGeneralLoadGeneration: MutableIntState,
  client: SpotkaInvitationsClient,
  authToken: String,
  refreshAuthToken: suspend () -> String?,
) {
  // Waits out the whole budget; if the calling coroutine is cancelled during this wait, the watch
  // ends with nothing changed.
  delay(rankingSpinnerBudgetMs)
  // A newer load has bumped loadGeneration since this watch began, e.g. generation 3 against
  // current 4, so this stale watch does nothing.
  if (generation != loadGeneration.value) return
  // A null state counts as not pending, so the watch stops.
  if (state.value?.ranking_pending != true) return
  // Stops if at least one match has a null shared_invitation_kind; a null or empty match list lets
  // the watch go on.
  if (state.value?.matches?.any { it.shared_invitation_kind == null } == true) return
  rankingPollExhausted.value = true
  // Starts a load only when none has succeeded, failed or is in flight, so repeated watches don't
  // stack requests.
  if (!matchGeneralLoaded.value && matchGeneralError.value == null && !matchGeneralLoading.value) {
    val generalReady = !matchGeneralResults.value.isNullOrEmpty()
    if (!generalReady) {
      // Launched in scope rather than awaited, so this function returns at once and the load can
      // outlive it.
      scope.launch {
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
    }
  }
}
