/*
 * Saves the event wizard's pending draft and, on success, closes the wizard and reloads the
 * invitations screen. wizardSaveFlow returns early if a save is already running. Otherwise it
 * hands the wizard state to wizardFlushPending, which reports whether the flush worked. Only on
 * success does it drop the target's cached draft, optionally show a confirmation alert, clear the
 * target and launch invitationsScreenLoad in the given scope. A failed flush returns without
 * touching the cache, the target or the invitation list, leaving wizard state as
 * wizardFlushPending left it.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun wizardSaveFlow(
    wizardLive: () -> Boolean,
    editingLive: Boolean,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    scope: CoroutineScope,
    wizardSaving: MutableState<Boolean>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    msgLoadFailed: String,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    prefs: SharedPreferences,
) {
    // While wizardSaving is true, repeated calls return immediately, so this function never starts
    // a second flush on top of one already in progress.
    if (wizardSaving.value) return
    val saved = wizardFlushPending(
        wizardTarget = wizardTarget,
        wizardDraft = wizardDraft,
        wizardSteps = wizardSteps,
        wizardStep = wizardStep,
        wizardSaving = wizardSaving,
        wizardError = wizardError,
        copyStrings = copyStrings,
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        topBarActions = topBarActions,
        invitationsState = invitationsState,
        pendingDeletionIds = pendingDeletionIds,
        deletedInvitationIds = deletedInvitationIds,
        wizardLive = wizardLive,
    )
    // Everything below depends on the flush succeeding. On failure, the draft cache still holds
    // the draft and wizardTarget still points at the invitation.
    if (saved) {
        // This reads the target while it is still set. The cache is keyed by invitation id, so the
        // entry for this invitation is removed. This must run before wizardTarget is cleared
        // below, or the id would no longer be available.
        wizardTarget.value?.let { saved ->
            wizardDraftCache.value = wizardDraftCache.value - saved.id
        }
        // The confirmation appears only when editingLive is true. Its text comes from copyStrings
        // under the given key, with the English string as the fallback.
        if (editingLive) {
            alert(copyText(
                copyStrings,
                "mobile.transcript.changes_saved_title",
                fallback = "Your changes have been saved.",
            ))
        }
        // The target is cleared only after the cache removal above has used its id.
        wizardTarget.value = null
        // The reload runs in its own coroutine on scope, so wizardSaveFlow returns without waiting
        // for the invitations to load. It shares the same auth token, refresh callback and
        // deletion sets that the flush used, and passes isRefresh = false.
        scope.launch {
            invitationsScreenLoad(
                loadGeneration = loadGeneration,
                stateResponse = invitationsState,
                loading = loading,
                refreshing = refreshing,
                error = error,
                rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                pollIntervalStartMs = pollIntervalStartMs,
                pollBudgetMs = pollBudgetMs,
                pollIntervalCapMs = pollIntervalCapMs,
                scope = scope,
                msgLoadFailed = msgLoadFailed,
                rankingPollExhausted = rankingPollExhausted,
                matchGeneralLoaded = matchGeneralLoaded,
                matchGeneralError = matchGeneralError,
                matchGeneralLoading = matchGeneralLoading,
                matchGeneralResults = matchGeneralResults,
                copyStrings = copyStrings,
                matchLists = matchLists,
                matchGeneralLoadGeneration = matchGeneralLoadGeneration,
                client = client,
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                prefs = prefs,
                topBarActions = topBarActions,
                pendingDeletionIds = pendingDeletionIds,
                deletedInvitationIds = deletedInvitationIds,
                silent = false,
            )
        }
    }
}
