/*
 * The matches section's interest controls: the toolbar above the cards (view size, personalized
 * only, favorites, dates, search) and the unlock card's two ways to widen the matches — saving the
 * picked interests, or adding one in the member's own words. After a save, both the ideas and the
 * invitations are read again from scratch.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Test tags of the toolbar. */
internal object ToolbarTags {
    const val SEARCH = "events.toolbar.search"
    const val PERSONALIZED = "events.toolbar.personalized"
    const val FAVORITES = "events.toolbar.favorites"
    const val VIEW = "events.toolbar.view"
}

/**
 * The toolbar over a list of cards: a search field, the personalized-only switch, the favorites and
 * date filters, the compact/full view switch and a way to the member's personal details.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun IdeasToolbarRow(
    fullView: Boolean,
    onShowFullView: () -> Unit,
    onShowCompactView: () -> Unit,
    personalizedOnly: Boolean,
    onPersonalizedOnlyChanged: (Boolean) -> Unit,
    onEditPersonalDetails: () -> Unit,
    favoritesFilter: IdeaFavoritesFilter.State,
    onFavoritesFilterChanged: (Boolean) -> Unit,
    dateFilter: IdeaDateFilter.State,
    onDateFilterChanged: (IdeaDateFilter.State) -> Unit,
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    onClearSearch: () -> Unit,
    copyStrings: Map<String, String>,
    switchSource: String,
) {
    // The column stacks three parts from top to bottom: the search field, the wrapping row of
    // switches and chips, and the date row. A gap of SponicaSpacing.step2 is left below the whole
    // toolbar.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step2)) {
        // The field is controlled. It always shows searchQuery, and each keystroke only goes to
        // onSearchQueryChanged, so the text on screen changes only when the caller passes the new
        // query back in.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChanged,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag(ToolbarTags.SEARCH),
            label = { Text(copyText(copyStrings, "$switchSource.search", fallback = "Search events")) },
            trailingIcon = if (searchQuery.isNotEmpty()) {
                { TextButton(onClick = onClearSearch) { Text(copyText(copyStrings, "mobile.common.clear", fallback = "Clear")) } }
            } else {
                // With an empty query there is no trailing slot at all, so the Clear button
                // appears only after something has been typed. Its only effect is to call
                // onClearSearch; clearing the text is left to the caller.
                null
            },
        )
        // FlowRow moves the controls onto further lines when they do not fit the width, with step2
        // between neighbours, so a long translated label pushes later chips down instead of
        // clipping them.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            verticalArrangement = Arrangement.Center,
        ) {
            // The label and its switch share one vertically centred row, so they stay together
            // when the FlowRow wraps.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The key is built from switchSource, so each screen that uses this toolbar can
                // word the label its own way. For example, a switchSource of "x" looks up
                // "x.personalized_only", with "For me" as the fallback.
                Text(copyText(copyStrings, "$switchSource.personalized_only", fallback = "For me"))
                // Like the search field, the switch only reports the flip. It shows a new position
                // only once the caller updates personalizedOnly.
                Switch(
                    checked = personalizedOnly,
                    onCheckedChange = onPersonalizedOnlyChanged,
                    modifier = Modifier.testTag(ToolbarTags.PERSONALIZED),
                )
            }
            // The chip is drawn as selected from isActive, but a tap sends the negation of
            // requested, not of isActive. So while the filter is requested but not active, a tap
            // sends false. The chip cannot be tapped while isEnabled is false.
            FilterChip(
                selected = favoritesFilter.isActive,
                onClick = { onFavoritesFilterChanged(!favoritesFilter.requested) },
                enabled = favoritesFilter.isEnabled,
                label = { Text(copyText(copyStrings, "mobile.invitations.favorites_only", fallback = "Favorites")) },
                modifier = Modifier.testTag(ToolbarTags.FAVORITES),
            )
            // The "Any date" chip appears only while a date filter is active. Tapping it hands the
            // caller a default-constructed IdeaDateFilter.State as the new filter.
            if (dateFilter.isActive) {
                // The chip is always drawn as selected, because it exists only while the filter it
                // clears is on.
                FilterChip(
                    selected = true,
                    onClick = { onDateFilterChanged(IdeaDateFilter.State()) },
                    label = { Text(copyText(copyStrings, "mobile.invitations.dates_clear", fallback = "Any date")) },
                )
            }
            // One chip serves both directions. It is selected in full view, and a tap calls
            // onShowCompactView when fullView is true and onShowFullView otherwise, so the caller
            // never receives a Boolean here.
            FilterChip(
                selected = fullView,
                onClick = { if (fullView) onShowCompactView() else onShowFullView() },
                label = { Text(copyText(copyStrings, "mobile.invitations.full_view", fallback = "Details")) },
                modifier = Modifier.testTag(ToolbarTags.VIEW),
            )
            // This button has no state of its own; it only hands the request for the personal
            // details to the caller.
            TextButton(onClick = onEditPersonalDetails) {
                Text(copyText(copyStrings, "mobile.invitations.edit_details", fallback = "My details"))
            }
        }
        // Every label for the date row is resolved here from copyStrings. The "dates_clear" key
        // serves both this row and the chip above. The picker-open flag is remembered inside this
        // toolbar, so it survives recomposition but starts again as false whenever the toolbar
        // re-enters the composition.
        IdeasToolbarDateRowContent(
            todayLabel = copyText(copyStrings, "mobile.invitations.dates_today", fallback = "Today"),
            plusOneLabel = copyText(copyStrings, "mobile.invitations.dates_tomorrow", fallback = "Tomorrow"),
            weekLabel = copyText(copyStrings, "mobile.invitations.dates_week", fallback = "This week"),
            dateFilter = dateFilter,
            dateFilterLabel = copyText(copyStrings, "mobile.invitations.dates_range", fallback = "Dates"),
            onDateFilterChange = onDateFilterChanged,
            dateClearLabel = copyText(copyStrings, "mobile.invitations.dates_clear", fallback = "Any date"),
            showingDateRangePicker = remember { mutableStateOf(false) },
        )
    }
}

/** Clears both caches and reads the ideas and the invitations again. */
private suspend fun reloadIdeasAndInvitationsFresh(
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
) {
    // Both stored caches are wiped before either load starts, so neither load begins from state
    // cached before the change that was just saved.
    SpotkaIdeasStateCache.clearAll(prefs)
    SpotkaInvitationsStateCache.clearAll(prefs)
    // The ideas are loaded first, with all of their state holders, the two pending-search flags
    // and their consume callbacks. forceHardRefresh is passed as false.
    loadIdeas(
        prefs = prefs,
        topBarActions = topBarActions,
        pendingInterestsSearchIdeas = pendingInterestsSearchIdeas,
        onConsumePendingInterestsSearchIdeas = onConsumePendingInterestsSearchIdeas,
        pendingAutoSearchIdeas = pendingAutoSearchIdeas,
        onConsumePendingAutoSearchIdeas = onConsumePendingAutoSearchIdeas,
        copyStrings = copyStrings,
        msgIdeasLoadSignIn = msgIdeasLoadSignIn,
        ideasLoadGeneration = ideasLoadGeneration,
        ideasState = ideasState,
        ideasLoading = ideasLoading,
        ideasRefreshing = ideasRefreshing,
        ideasError = ideasError,
        ideasBetaGated = ideasBetaGated,
        ideasClient = ideasClient,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        ideasSearching = ideasSearching,
        ideasRankPending = ideasRankPending,
        forceHardRefresh = false,
    )
    // The invitations load takes its arguments by position. Several neighbours share a type, such
    // as the MutableState<Boolean> flags and the Long poll timings, so swapped arguments would
    // still compile; keep this order matched to invitationsScreenLoad's parameter list.
    invitationsScreenLoad(
        loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs,
        pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
        matchGeneralLoading, matchGeneralResults, copyStrings, matchLists, matchGeneralLoadGeneration, client, authToken,
        refreshAuthToken, prefs, topBarActions, pendingDeletionIds, deletedInvitationIds,
    )
}

/** Saves the interests picked on the unlock or signal-gap card, then reloads ideas and invitations. */
internal fun saveSignalGapInterests(
    scope: CoroutineScope,
    signalGapSaving: MutableState<Boolean>,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    client: SpotkaInvitationsClient,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    interests: List<String>,
) {
    // A call is dropped without any alert when a save is already running or nothing was picked.
    // This stops a double tap from sending the same interests twice.
    if (signalGapSaving.value || interests.isEmpty()) return
    // The flag is raised before the coroutine is launched. A second call made before the first
    // coroutine starts is therefore already refused. The finally block below lowers the flag
    // again.
    signalGapSaving.value = true
    // The function returns at once. All network work and alerts happen in the caller's scope, so
    // they stop if that scope is cancelled.
    scope.launch {
        try {
            // The token passed in is used unless it is null or blank; only then is
            // refreshAuthToken asked for one. It is a var because a 401 below may replace it.
            var token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
            // Without any usable token the member is asked to sign in again and nothing is sent.
            // The finally block still clears the saving flag on this early return.
            if (token.isNullOrBlank()) {
                alert(copyText(copyStrings, "mobile.invitations.sign_in_again", fallback = "Please sign in again."))
                return@launch
            }
            // This is the first attempt, made with whichever token was found above.
            var result = saveSignalGapInterestsResult(ideasClient, token, interests)
            // There is exactly one retry, and only a 401 triggers it. The second call happens only
            // if the refresh yields a non-blank token. Example: first call gives 401, the refresh
            // gives null, so result stays the 401 Error and falls to the failure alert below.
            if (result is SpotkaIdeasClient.Result.Error && result.statusCode == 401) {
                token = refreshAuthToken()
                if (!token.isNullOrBlank()) result = saveSignalGapInterestsResult(ideasClient, token, interests)
            }
            // Every non-Ok result gets the same generic alert, whatever its status code, and then
            // the coroutine returns without reloading anything.
            if (result !is SpotkaIdeasClient.Result.Ok) {
                alert(copyText(copyStrings, "mobile.interests.save_failed", fallback = "Couldn't save your interests. Try again."))
                return@launch
            }
            // The confirmation is shown before the reload starts, so the member sees it while the
            // lists are being read again.
            alert(copyText(copyStrings, "mobile.interests.saved", fallback = "Saved. Finding more for you…"))
            // These arguments are positional and follow reloadIdeasAndInvitationsFresh's order,
            // which differs from this function's own, with prefs and topBarActions first. Check
            // each position when adding a parameter to either function.
            reloadIdeasAndInvitationsFresh(
                prefs, topBarActions, copyStrings, ideasClient, authToken, refreshAuthToken, ideasState, state,
                loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs,
                pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
                matchGeneralLoading, matchGeneralResults, matchLists, matchGeneralLoadGeneration, client,
                pendingDeletionIds, deletedInvitationIds, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, ideasLoadGeneration,
                ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasSearching, ideasRankPending,
            )
        } finally {
            // This runs on every way out: success, the early returns, an exception or
            // cancellation. So the card's save control is never left disabled.
            signalGapSaving.value = false
        }
    }
}

/** Saves the picks of the meet-prefs card, then reloads ideas and invitations. */
internal fun saveMeetPrefs(
    scope: CoroutineScope,
    meetPrefsSaving: MutableState<Boolean>,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    client: SpotkaInvitationsClient,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    slugs: List<String>,
) {
    // Only a save that is already running stops this one; an empty slugs list is still sent.
    if (meetPrefsSaving.value) return
    meetPrefsSaving.value = true
    scope.launch {
        try {
            // Handling of the token, including any refresh, is left to callIdeasWithRefresh, which
            // hands a token to the lambda that performs the save.
            val result = callIdeasWithRefresh(authToken, refreshAuthToken) { token -> saveMeetPrefsResult(ideasClient, token, slugs) }
            // A failure is either a non-Ok result or an Ok whose data.ok is false. Both give the
            // same alert and skip the reload.
            if (result !is SpotkaIdeasClient.Result.Ok || !result.data.ok) {
                alert(copyText(copyStrings, "mobile.meet_prefs.save_failed", fallback = "Couldn't save that. Try again."))
                return@launch
            }
            // Unlike the interests save, no confirmation alert is shown; success goes straight
            // into the fresh reload, with the same positional arguments.
            reloadIdeasAndInvitationsFresh(
                prefs, topBarActions, copyStrings, ideasClient, authToken, refreshAuthToken, ideasState, state,
                loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs,
                pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
                matchGeneralLoading, matchGeneralResults, matchLists, matchGeneralLoadGeneration, client,
                pendingDeletionIds, deletedInvitationIds, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, ideasLoadGeneration,
                ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasSearching, ideasRankPending,
            )
        } finally {
            // As with the interests save, the flag is lowered on every exit, including failures
            // and cancellation.
            meetPrefsSaving.value = false
        }
    }
}

/**
 * Adds an interest typed on the unlock card and reloads ideas and invitations; returns the reason
 * when it could not be saved, else null.
 */
internal suspend fun applyMatchUnlockChip(
    chip: String,
    copyStrings: Map<String, String>,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasClient: SpotkaIdeasClient,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    loadGeneration: MutableState<Int>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
): String? = InvitationsScreenPersistInterestAndLoad(
    copyStrings, authToken.orEmpty(), refreshAuthToken, prefs, topBarActions, pendingInterestsSearchIdeas,
    onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn,
    ideasLoadGeneration, ideasState, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasClient,
    ideasSearching, ideasRankPending, loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs,
    pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
    matchGeneralError, matchGeneralLoading, matchGeneralResults, matchLists, matchGeneralLoadGeneration, client,
    pendingDeletionIds, deletedInvitationIds,
).invoke(chip)
