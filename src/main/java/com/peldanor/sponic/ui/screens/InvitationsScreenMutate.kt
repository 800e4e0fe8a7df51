/*
 * The invitations screen's one mutation path. Every host and guest action (publish, pause,
 * archive, co-host, seats, hero, improvements, attendance) hands its request to
 * invitationsScreenMutate as a function of the bearer token. The call marks the row busy, retries
 * once with a refreshed session on an auth error, turns a refusal into an alert or a per-row
 * feedback line, patches the returned invitation into the loaded state and, unless told not to,
 * reloads the state quietly; every caller names invitationsScreenMutate itself, and launchMutate
 * starts it on a scope.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.MutationData
import com.peldanor.sponic.network.SpotkaInvitationsClient.MutationResponse
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The member-facing text for a refusal: known codes get their copy key, anything else the
 * server's message when it is plain text, else a generic line.
 */
internal fun errorText(copyStrings: Map<String, String>, errorCode: String?, message: String?): String {
    val plain = message?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("{") }
    return when (errorCode) {
        "interest_cap" -> copyText(copyStrings, "mobile.invitations.error.interest_cap", fallback = plain ?: "You are holding all the open plans you can.")
        "edit_conflict" -> copyText(copyStrings, "mobile.invitations.error.edit_conflict", fallback = "This invitation changed meanwhile. Refreshed — try again.")
        "invitation_not_found" -> copyText(copyStrings, "mobile.invitations.error.not_found", fallback = "That invitation no longer exists.")
        "network_error" -> copyText(copyStrings, "mobile.invitations.error.network", fallback = "No connection. Try again.")
        else -> plain ?: copyText(copyStrings, "mobile.invitations.error.generic", fallback = "Something went wrong. Try again.")
    }
}

/** Replaces the row the mutation answered with, or applies its status patch, in the loaded state. */
private fun patchedState(
    current: SpotkaInvitationsClient.StateResponse?,
    response: MutationResponse,
): SpotkaInvitationsClient.StateResponse? {
    current ?: return null
    val fresh = response.createdInvitation()
    val patch = response.data?.status_patch
    val rows = current.my_invitations.map { row ->
        when {
            fresh != null && row.id == fresh.id -> fresh
            patch?.id != null && row.id == patch.id -> row.copy(
                status = patch.status ?: row.status,
                version = patch.version ?: row.version,
                visibility = patch.visibility ?: row.visibility,
                public_share_url = patch.public_share_url ?: row.public_share_url,
            )
            else -> row
        }
    }
    val gate = response.onboarding_gate
    return current.copy(
        my_invitations = rows,
        has_three_published = gate?.has_three_published ?: current.has_three_published,
        published_count = gate?.published_count ?: current.published_count,
    )
}

/**
 * Runs one invitation mutation for the row [id] and returns whether it succeeded.
 *
 * [busyId] holds [id] (with [busySuffix] appended when given) while the request runs. A refusal
 * goes to [onError] when given; otherwise cost refusals use their messages, field errors land in
 * [feedback] under [id], and anything else is alerted. On success the row's typed edit and
 * feedback are cleared, the answer is patched into [state], [onSuccess] runs with the response
 * data, and with [reload] the state is read again quietly.
 */
internal suspend fun invitationsScreenMutate(
    matchLists: MatchListFreshness,
    alert: DisappearingAlertController,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    msgCostNotEditable: String,
    msgCostLocked: String,
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingDeletionIds: MutableState<Set<String>>,
    consumedFocusInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    selectedTab: MutableState<Int>,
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
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardFinisher: EventWizardFinisher?,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
    id: String,
    onSuccess: (suspend (MutationData) -> Unit)? = null,
    onError: ((Result.Error?) -> Unit)? = null,
    onHeroRegenerateError: ((Result.Error) -> Unit)? = null,
    reload: Boolean = true,
    busySuffix: String? = null,
    request: suspend (String) -> Result<MutationResponse>,
): Boolean {
    val busyKey = if (busySuffix.isNullOrEmpty()) id else id + busySuffix
    busyId.value = busyKey
    var succeeded = false
    try {
        val result = withInvitationsAuth(authToken, refreshAuthToken, request)
        // A 2xx body can still carry ok=false with an error; it is handled as a refusal.
        val refusal: Result.Error? = when (result) {
            null -> null
            is Result.Error -> result
            is Result.Ok -> result.data.error?.takeIf { !result.data.ok || it.code != null }?.let {
                Result.Error(200, it.code ?: "encounter_request_failed", it.message, it.field_errors)
            }
        }
        if (result == null) {
            if (onError != null) onError(null) else alert(msgSignInAgain)
            return false
        }
        if (refusal != null) {
            when {
                onHeroRegenerateError != null -> onHeroRegenerateError(refusal)
                onError != null -> onError(refusal)
                refusal.errorCode == "cost_not_editable" -> alert(msgCostNotEditable)
                refusal.errorCode == "cost_locked" -> alert(msgCostLocked)
                !refusal.fieldErrors.isNullOrEmpty() -> feedback[id] = refusal.fieldErrors.values.joinToString("\n")
                else -> alert(errorText(copyStrings, refusal.errorCode, refusal.message))
            }
            if (refusal.errorCode == "edit_conflict" || refusal.errorCode == "invitation_not_found") {
                invitationsScreenLoad(
                    loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                    pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                    matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
                    matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
                    pendingDeletionIds, deletedInvitationIds, silent = true,
                )
            }
            return false
        }
        val response = (result as Result.Ok).data
        edits.remove(id)
        feedback.remove(id)
        patchedState(state.value, response)?.let { state.value = it }
        // A wizard still open on this row follows the saved version.
        response.createdInvitation()?.let { fresh ->
            if (wizardTarget.value?.id == fresh.id) wizardTarget.value = fresh
            if (costEditor.value?.id == fresh.id) costEditor.value = null
            if (languageEditor.value?.id == fresh.id) languageEditor.value = null
        }
        succeeded = true
        onSuccess?.invoke(response.data ?: MutationData(invitation = response.createdInvitation()))
        if (reload) {
            invitationsScreenLoad(
                loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
                matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
                pendingDeletionIds, deletedInvitationIds, silent = true,
            )
        }
    } finally {
        if (busyId.value == busyKey) busyId.value = null
    }
    return succeeded
}

/**
 * Starts [invitationsScreenMutate] on [scope] for a card action; [reloadAfter] maps to its
 * reload flag.
 */
internal fun launchMutate(
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    matchLists: MatchListFreshness,
    alert: DisappearingAlertController,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    msgCostNotEditable: String,
    msgCostLocked: String,
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingDeletionIds: MutableState<Set<String>>,
    consumedFocusInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    selectedTab: MutableState<Int>,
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
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardFinisher: EventWizardFinisher?,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
    invitationId: String,
    onSuccess: (suspend (MutationData) -> Unit)? = null,
    onError: ((Result.Error?) -> Unit)? = null,
    reloadAfter: Boolean = true,
    request: suspend (String) -> Result<MutationResponse>,
): Job = scope.launch {
    invitationsScreenMutate(
        matchLists, alert, edits, feedback, msgCostNotEditable, msgCostLocked, copyStrings, msgSignInAgain, busyId,
        authToken, refreshAuthToken, prefs, topBarActions, state, deletedInvitationIds, pendingDeletionIds,
        consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading, refreshing, error,
        rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed,
        rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
        matchGeneralLoadGeneration, client, unpublishBlocked, costEditor, wizardFinisher, languageEditor, wizardTarget,
        wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft,
        wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving, invitationId,
        onSuccess = onSuccess, onError = onError, reload = reloadAfter, request = request,
    )
}

/** The request that cancels (archives) the invitation [id] at [version]. */
internal fun cancelEventRequest(
    client: SpotkaInvitationsClient,
    id: String,
    version: Int,
): suspend (String) -> Result<MutationResponse> = { token -> client.archive(token, id, version) }
