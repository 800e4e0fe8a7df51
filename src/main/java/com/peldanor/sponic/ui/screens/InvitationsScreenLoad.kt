/*
 * The invitations screen's shared loaders. invitationsScreenLoad reads the spotka-invitations
 * state, writes it into the screen's state holder and the per-user cache, and keeps polling while
 * the server still ranks the matches. loadGeneralMatches fills the general (non-personalized)
 * match list and runMatchSearch runs a search_matches query; both land through MatchListFreshness,
 * so a slower, older response never overwrites a newer list. Every call takes the caller's state
 * holders by reference and writes into them, and a generation counter lets a newer call make an
 * older one drop its result.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Error codes after which a call is retried once with a refreshed session. */
private val INVITATIONS_AUTH_ERROR_CODES = setOf(
    "invalid_token",
    "invalid_google_token",
    "invalid_jwt",
    "missing_authorization_bearer",
)

/** True when [error] asks for a fresh session (401 or one of the auth error codes). */
internal fun isInvitationsAuthError(error: SpotkaInvitationsClient.Result.Error): Boolean =
    error.statusCode == 401 || error.errorCode in INVITATIONS_AUTH_ERROR_CODES

/**
 * Runs [request] with [authToken] and, when the answer is an auth error, once more with the token
 * [refreshAuthToken] returns. Null when there is no usable token at all.
 */
internal suspend fun <T> withInvitationsAuth(
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    request: suspend (String) -> SpotkaInvitationsClient.Result<T>,
): SpotkaInvitationsClient.Result<T>? {
    val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return null
    val first = request(token)
    if (first is SpotkaInvitationsClient.Result.Error && isInvitationsAuthError(first)) {
        val fresh = refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return first
        return request(fresh)
    }
    return first
}

/**
 * The id the per-user caches are keyed by: the signed-in account's email, trimmed and lowercased,
 * or "" when nobody is signed in.
 */
internal fun cacheUserId(prefs: SharedPreferences): String =
    prefs.getString("user_email", null)?.trim()?.lowercase().orEmpty()

/** A seat is held while the viewer's interest is "confirmed" or still "interested". */
internal fun isHeldSeat(state: String?): Boolean = state == "confirmed" || state == "interested"

/**
 * Applies a join the server confirmed to a list loaded before it: the row with [invitationId]
 * takes [state] ("confirmed" when unknown) as the viewer's interest state.
 */
internal fun matchesAfterConfirmedJoin(
    matches: List<SpotkaInvitationsClient.Match>,
    invitationId: String,
    state: String?,
): List<SpotkaInvitationsClient.Match>? =
    matches.map { if (it.invitation_id == invitationId) it.copy(viewer_interest_state = state ?: "confirmed") else it }

/** Removes invitations being deleted or already deleted locally from a loaded state. */
private fun withoutDeletedInvitations(
    state: SpotkaInvitationsClient.StateResponse,
    hidden: Set<String>,
): SpotkaInvitationsClient.StateResponse =
    if (hidden.isEmpty()) state else state.copy(my_invitations = state.my_invitations.filter { it.id !in hidden })

/**
 * Loads the invitations state into [stateResponse].
 *
 * A new generation is taken first; a result that lands after a newer load started is dropped.
 * With [silent] false the cold-load spinner ([loading], no state yet) or the refresh note
 * ([refreshing]) is shown. The matches pass through [matchLists] on the browse lane, so a join
 * confirmed after this load started stays applied. While the server reports ranking_pending or
 * generating, the state is polled again on [scope] with a growing interval (start, +start, …,
 * capped) until the budget is spent, which sets [rankingPollExhausted]; rankingSpinnerWatch falls
 * back to the general matches when ranking is still pending after [rankingSpinnerBudgetMs].
 */
internal suspend fun invitationsScreenLoad(
    loadGeneration: MutableState<Int>,
    stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    silent: Boolean = false,
) {
    val generation = loadGeneration.value + 1
    loadGeneration.value = generation
    if (!silent) {
        if (stateResponse.value == null) loading.value = true else refreshing.value = true
    }
    val locale = topBarActions?.language?.code ?: "en"
    val ticket = matchLists.start()
    val result = withInvitationsAuth(authToken, refreshAuthToken) { token -> client.state(token, locale, ensure = true) }
    // A newer load owns the flags and the state from here on.
    if (generation != loadGeneration.value) return
    when (result) {
        null -> {
            if (!silent) error.value = copyText(copyStrings, "mobile.invitations.sign_in_again", fallback = "Please sign in again.")
        }
        is SpotkaInvitationsClient.Result.Error -> {
            if (!silent || stateResponse.value == null) error.value = result.message?.takeIf { it.isNotBlank() && !it.trimStart().startsWith("{") } ?: msgLoadFailed
        }
        is SpotkaInvitationsClient.Result.Ok -> {
            val hidden = pendingDeletionIds.value + deletedInvitationIds.value
            val landed = matchLists.land(MatchListFreshness.Lane.BROWSE, ticket, result.data.matches) ?: result.data.matches
            val next = withoutDeletedInvitations(result.data.copy(matches = landed), hidden)
            stateResponse.value = next
            error.value = null
            SpotkaInvitationsStateCache.write(prefs, cacheUserId(prefs), locale, result.data)
            // Ids the server no longer lists are done being deleted.
            val listed = result.data.my_invitations.map { it.id }.toSet()
            deletedInvitationIds.value = deletedInvitationIds.value.filterTo(mutableSetOf()) { it in listed }
            if (next.ranking_pending || next.generating) {
                rankingPollExhausted.value = false
                scope.launch {
                    pollRanking(
                        generation, loadGeneration, stateResponse, rankingPollExhausted, pollIntervalStartMs,
                        pollBudgetMs, pollIntervalCapMs, matchLists, client, authToken, refreshAuthToken,
                        locale, prefs, pendingDeletionIds, deletedInvitationIds,
                    )
                }
                // Past the spinner budget with ranking still pending, the general matches stand in.
                scope.launch {
                    rankingSpinnerWatch(
                        rankingSpinnerBudgetMs, generation, scope, loadGeneration, stateResponse, rankingPollExhausted,
                        matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings,
                        matchLists, matchGeneralLoadGeneration, client, authToken.orEmpty(), refreshAuthToken ?: { null },
                    )
                }
            }
        }
    }
    loading.value = false
    refreshing.value = false
}

/** Polls the state (ensure=false) until ranking settles, the budget is spent or a newer load starts. */
private suspend fun pollRanking(
    generation: Int,
    loadGeneration: MutableState<Int>,
    stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>,
    rankingPollExhausted: MutableState<Boolean>,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    matchLists: MatchListFreshness,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    locale: String,
    prefs: SharedPreferences,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
) {
    var interval = pollIntervalStartMs.coerceAtLeast(1L)
    var elapsed = 0L
    while (elapsed < pollBudgetMs) {
        delay(interval)
        elapsed += interval
        if (generation != loadGeneration.value) return
        val ticket = matchLists.start()
        val polled = withInvitationsAuth(authToken, refreshAuthToken) { token -> client.state(token, locale, ensure = false) }
        if (generation != loadGeneration.value) return
        if (polled is SpotkaInvitationsClient.Result.Ok) {
            val landed = matchLists.land(MatchListFreshness.Lane.BROWSE, ticket, polled.data.matches) ?: polled.data.matches
            stateResponse.value = withoutDeletedInvitations(
                polled.data.copy(matches = landed),
                pendingDeletionIds.value + deletedInvitationIds.value,
            )
            SpotkaInvitationsStateCache.write(prefs, cacheUserId(prefs), locale, polled.data)
            if (!polled.data.ranking_pending && !polled.data.generating) {
                rankingPollExhausted.value = false
                return
            }
        }
        interval = (interval + pollIntervalStartMs).coerceAtMost(pollIntervalCapMs.coerceAtLeast(1L))
    }
    if (generation == loadGeneration.value) rankingPollExhausted.value = true
}

/** Same as [invitationsScreenLoad]; the name the ideas and interest flows call it by. */
internal suspend fun load(
    loadGeneration: MutableState<Int>,
    stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    silent: Boolean = false,
) = invitationsScreenLoad(
    loadGeneration, stateResponse, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
    pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
    matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
    matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
    pendingDeletionIds, deletedInvitationIds, silent,
)

/** Same as [invitationsScreenLoad]; the name the hero flow calls it by. */
internal suspend fun loadInvitations(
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
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    silent: Boolean = false,
) = invitationsScreenLoad(
    loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
    pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
    matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
    matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
    pendingDeletionIds, deletedInvitationIds, silent,
)

/**
 * Loads the general match list (an empty search_matches query, widest breadth) into
 * [matchGeneralResults]. A bump of [matchGeneralLoadGeneration] while it runs, for example the
 * personalized-only switch turning on, drops the result.
 */
internal suspend fun loadGeneralMatches(
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralLoadGeneration: MutableIntState,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
) {
    val generation = matchGeneralLoadGeneration.intValue + 1
    matchGeneralLoadGeneration.intValue = generation
    matchGeneralLoading.value = true
    matchGeneralError.value = null
    val ticket = matchLists.start()
    val result = withInvitationsAuth(authToken, refreshAuthToken) { token ->
        client.searchMatches(token, query = "", breadth = GENERAL_MATCHES_BREADTH)
    }
    if (generation != matchGeneralLoadGeneration.intValue) return
    when (result) {
        is SpotkaInvitationsClient.Result.Ok -> {
            matchLists.land(MatchListFreshness.Lane.BROWSE, ticket, result.data.matches)?.let { matchGeneralResults.value = it }
            matchGeneralLoaded.value = true
        }
        is SpotkaInvitationsClient.Result.Error -> matchGeneralError.value =
            copyText(copyStrings, "mobile.invitations.general_load_failed", fallback = "Couldn't load more events. Try again.")
        null -> matchGeneralError.value =
            copyText(copyStrings, "mobile.invitations.sign_in_again", fallback = "Please sign in again.")
    }
    matchGeneralLoading.value = false
}

/** Breadth asked for when the general list is loaded: every open event, not only close matches. */
private const val GENERAL_MATCHES_BREADTH = 2

/**
 * Runs one search_matches request for the current [matchQuery] at [targetBreadth] and stores its
 * matches in [matchResults] (null ends search mode, so a result always sets a list). A newer
 * search (a bump of [matchSearchRuns]) drops this one's result. Blank queries do nothing.
 */
internal suspend fun runMatchSearch(
    matchLists: MatchListFreshness,
    matchQuery: MutableState<String>,
    matchSearchRuns: MutableState<Int>,
    matchSearchInFlight: MutableState<Boolean>,
    matchBreadth: MutableState<Int>,
    matchSearchError: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchHasMore: MutableState<Boolean>,
    targetBreadth: Int,
) {
    val query = matchQuery.value.trim()
    if (query.isEmpty()) return
    val run = matchSearchRuns.value + 1
    matchSearchRuns.value = run
    matchSearchInFlight.value = true
    matchSearchError.value = null
    val ticket = matchLists.start()
    val result = withInvitationsAuth(authToken, refreshAuthToken) { token ->
        client.searchMatches(token, query = query, breadth = targetBreadth)
    }
    if (run != matchSearchRuns.value) return
    when (result) {
        is SpotkaInvitationsClient.Result.Ok -> {
            val landed = matchLists.land(MatchListFreshness.Lane.SEARCH, ticket, result.data.matches)
            if (landed != null) {
                // Rows already known from the feed or the general list keep their local favorite flag.
                val known = ((state.value?.matches ?: emptyList()) + matchGeneralResults.value).associateBy { it.invitation_id }
                matchResults.value = landed.map { m -> known[m.invitation_id]?.let { m.copy(is_favorite = m.is_favorite || it.is_favorite) } ?: m }
                matchBreadth.value = result.data.breadth.takeIf { it > 0 } ?: targetBreadth
                matchHasMore.value = result.data.has_more || result.data.breadth < GENERAL_MATCHES_BREADTH
            }
        }
        is SpotkaInvitationsClient.Result.Error -> matchSearchError.value =
            result.message?.takeIf { it.isNotBlank() && !it.trimStart().startsWith("{") } ?: result.errorCode
        null -> matchSearchError.value = "Please sign in again."
    }
    matchSearchInFlight.value = false
}

/** [withInvitationsAuth] under the name the list and sheet actions call it by. */
internal suspend fun <T> callWithRefresh(
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    call: suspend (String) -> SpotkaInvitationsClient.Result<T>,
): SpotkaInvitationsClient.Result<T>? = withInvitationsAuth(authToken, refreshAuthToken, call)

/**
 * A freshly read state merged over the one on screen: the server's lists win, while rows the
 * screen already holds locally (for example a shared card put on top of the matches) stay.
 */
internal fun mergeInvitationState(
    current: SpotkaInvitationsClient.StateResponse?,
    fresh: SpotkaInvitationsClient.StateResponse,
): SpotkaInvitationsClient.StateResponse {
    current ?: return fresh
    val freshIds = fresh.matches.map { it.invitation_id }.toSet()
    return fresh.copy(matches = fresh.matches + current.matches.filter { it.invitation_id !in freshIds && it.shared_invitation_kind != null })
}
