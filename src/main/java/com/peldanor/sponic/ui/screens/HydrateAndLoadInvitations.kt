/*
 * Keeps the invitations list in step with the signed-in user and UI language, then starts a
 * network refresh. A key built from the cached user id and language code decides whether the
 * in-memory state should be replaced from SharedPreferences. That check uses the key last stored
 * in hydratedKey. Whether or not the key changed, every call then passes all loading, polling and
 * match state to load.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/**
 * Rehydrate invitations cache when user or UI language changes, then refresh the list from the network.
 */
internal suspend fun hydrateAndLoadInvitations(
  topBarActions: SponicaTopBarActions,
  prefs: SharedPreferences,
  hydratedKey: MutableState<String?>,
  stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>,
  loadGeneration: MutableState<Int>,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  error: MutableState<String?>,
  rankingSpinnerBudgetMs: Long,
  pollIntervalStartMs: Long,
  pollBudgetMs: Long,
  pollIntervalCapMs: Long,
  scope: CoroutineScope,
  msgLoadFailed: String,
  rankingPollExhausted: MutableState<Boolean>,
  matchGeneralLoaded: MutableState<Boolean>,
  matchGeneralError: MutableState<String?>,
  matchGeneralLoading: MutableState<Boolean>,
  matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
  copyStrings: Map<String, String>,
  matchLists: MatchListFreshness,
  matchGeneralLoadGeneration: MutableIntState,
  client: SpotkaInvitationsClient,
  authToken: String?,
  refreshAuthToken: suspend () -> String?,
  pendingDeletionIds: MutableState<Set<String>>,
  deletedInvitationIds: MutableState<Set<String>>,
) {
  val userId = cacheUserId(prefs)
  // For example, user "u1" with language "en" gives "u1|en". An empty user id gives "|en".
  val hydrateKey = userId + "|" + topBarActions.language.code
  // The cache is read only when the key changes, so repeat calls keep the state already loaded in
  // memory.
  if (hydrateKey != hydratedKey.value) {
    // The new key is stored before reading, so the next call with the same user and language skips
    // the cache.
    hydratedKey.value = hydrateKey
    // Only read the cached state when a user id is known
    stateResponse.value =
      if (userId.isNotEmpty()) {
        // The cache is read per user and per language, so switching language shows that language's
        // saved state.
        SpotkaInvitationsStateCache.read(prefs, userId, topBarActions.language.code)
      } else {
        // With no user id, the state is cleared so another user's cached list is not shown.
        null
      }
  }
  // This runs on every call, after any rehydration, so the network refresh starts from the state
  // that was just restored.
  load(
    loadGeneration,
    stateResponse,
    loading,
    refreshing,
    error,
    rankingSpinnerBudgetMs,
    pollIntervalStartMs,
    pollBudgetMs,
    pollIntervalCapMs,
    scope,
    msgLoadFailed,
    rankingPollExhausted,
    matchGeneralLoaded,
    matchGeneralError,
    matchGeneralLoading,
    matchGeneralResults,
    copyStrings,
    matchLists,
    matchGeneralLoadGeneration,
    client,
    authToken,
    refreshAuthToken,
    prefs,
    topBarActions,
    pendingDeletionIds,
    deletedInvitationIds,
  )
}
