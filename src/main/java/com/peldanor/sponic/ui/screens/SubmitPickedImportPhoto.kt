/*
 * Bridges a picked photo into the import-photo submission routine by passing every argument
 * straight through. No value is read, changed or defaulted on the way. The strings, Compose state
 * holders, shared preferences, client, token refresher and coroutine scope all reach
 * submitImportPhoto as the very same objects. Any writes that routine makes to busyId, the import
 * sheet flags, the match lists or the focus ids are therefore seen by whoever created those
 * holders. As a suspend function it returns only after submitImportPhoto returns, and it yields no
 * result of its own.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * Hands the picked photo [uri] to [submitImportPhoto] together with the screen state it updates.
 */
internal suspend fun submitPickedImportPhoto(
    uri: Uri,
    alert: DisappearingAlertController,
    msgPhotoUnreadable: String,
    msgCreateFailed: String,
    msgPhotoUnparseable: String,
    msgImageRejected: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    photoImportAttemptsThisHour: MutableIntState,
    importSheetOpen: MutableState<Boolean>,
    importSuggestPhoto: MutableState<Boolean>,
    importCameraDenied: MutableState<Boolean>,
    context: Context,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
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
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    importLinkUrl: MutableState<String>,
) {
    // Every argument is passed by name because many parameters share a type: the five message
    // strings, the several MutableState<Boolean> flags and the four Long timing values. Positional
    // passing would let a reordered parameter list swap, say, msgCreateFailed with
    // msgImageRejected, or pollBudgetMs with pollIntervalCapMs, without a compile error. A
    // parameter added to submitImportPhoto without a default must also be added here. One added
    // here must be forwarded, since nothing else reaches the callee.
    submitImportPhoto(
        uri = uri,
        alert = alert,
        msgPhotoUnreadable = msgPhotoUnreadable,
        msgCreateFailed = msgCreateFailed,
        msgPhotoUnparseable = msgPhotoUnparseable,
        msgImageRejected = msgImageRejected,
        msgSignInAgain = msgSignInAgain,
        busyId = busyId,
        photoImportAttemptsThisHour = photoImportAttemptsThisHour,
        importSheetOpen = importSheetOpen,
        importSuggestPhoto = importSuggestPhoto,
        importCameraDenied = importCameraDenied,
        context = context,
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        prefs = prefs,
        topBarActions = topBarActions,
        stateResponse = stateResponse,
        loadGeneration = loadGeneration,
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
        pendingDeletionIds = pendingDeletionIds,
        deletedInvitationIds = deletedInvitationIds,
        selectedTab = selectedTab,
        consumedFocusInvitationId = consumedFocusInvitationId,
        pinnedCreatedInvitationId = pinnedCreatedInvitationId,
        localFocusInvitationId = localFocusInvitationId,
        importLinkUrl = importLinkUrl,
    )
}
