/*
 * The Ideas tab's talk with spotka-ideas: every call goes through callIdeasWithRefresh, which
 * retries once with a refreshed token after an auth failure. loadIdeas reads the personalized list
 * into the shared ideas state (with its per-user cache) and runs a pending "search now" when the
 * app asked for one; the general (non-personalized) list, the search with its breadth steps, the
 * missing deep-linked idea and the per-idea mutations live here too. mutateIdea is the one path
 * for card actions: it marks the idea busy, runs the request, hands the answer to the action's
 * completion, and on failure lets the action handle it or shows the action's error. Generation
 * counters let a newer load drop an older one's answer.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Error code of a call that could not start because nobody is signed in. */
internal const val IDEAS_SIGNED_OUT = "signed_out"

/** Error codes the ideas endpoint answers when the member is not let in yet. */
private val IDEAS_BETA_GATE_CODES = setOf("beta_gated", "entitlement_unavailable")

/** Error codes that mean the token itself was refused. */
private val IDEAS_AUTH_ERROR_CODES = setOf("invalid_token", "invalid_google_token", "unauthorized", "jwt_expired")

/** Breadth asked for when the general list is loaded: the widest, not only close matches. */
private const val GENERAL_IDEAS_BREADTH = 2

/** How many general ideas are read at once. */
private const val GENERAL_IDEAS_LIMIT = 50

/** The widest search breadth; below it a search can always be widened. */
private const val MAX_IDEA_SEARCH_BREADTH = 2

/**
 * Runs [request] with the current token (or a refreshed one when there is none) and, after an
 * auth failure, once more with a refreshed token. Without any token the result is an Error with
 * [IDEAS_SIGNED_OUT].
 */
internal suspend fun <T> callIdeasWithRefresh(
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    request: suspend (String) -> SpotkaIdeasClient.Result<T>,
): SpotkaIdeasClient.Result<T> {
    val token = authToken?.takeIf { it.isNotBlank() }
        ?: refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() }
        ?: return SpotkaIdeasClient.Result.Error(401, IDEAS_SIGNED_OUT, null)
    val first = request(token)
    if (first is SpotkaIdeasClient.Result.Error && (first.statusCode == 401 || first.errorCode in IDEAS_AUTH_ERROR_CODES)) {
        val fresh = refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return first
        return request(fresh)
    }
    return first
}

/** Writes the ideas list to the signed-in member's cache, when someone is signed in. */
private fun cacheIdeasState(prefs: SharedPreferences, topBarActions: SponicaTopBarActions, state: SpotkaIdeasClient.ListResponse) {
    val uid = cacheUserId(prefs)
    if (uid.isNotEmpty()) SpotkaIdeasStateCache.write(prefs, uid, topBarActions.language.code, state)
}

/**
 * Reads the personalized ideas into [ideasState]. The first load (or a [forceHardRefresh]) shows
 * [ideasLoading], later ones [ideasRefreshing]. After a successful read, a pending interests
 * search, or (when [allowAutoSearchGate]) a pending automatic search over an empty list, runs
 * "search now" and reads the list again. A newer load (a bump of [ideasLoadGeneration]) drops
 * this one's answer.
 */
internal suspend fun loadIdeas(
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    copyStrings: Map<String, String>,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    forceHardRefresh: Boolean = false,
    allowAutoSearchGate: Boolean = true,
) {
    val generation = ideasLoadGeneration.value + 1
    ideasLoadGeneration.value = generation
    if (ideasState.value == null || forceHardRefresh) ideasLoading.value = true else ideasRefreshing.value = true
    try {
        val result = callIdeasWithRefresh(authToken, refreshAuthToken) { token -> ideasClient.list(token) }
        if (generation != ideasLoadGeneration.value) return
        when (result) {
            is SpotkaIdeasClient.Result.Ok -> {
                val data = result.data
                ideasState.value = data
                ideasError.value = null
                ideasBetaGated.value = false
                cacheIdeasState(prefs, topBarActions, data)
                val canSearch = data.can_search_now && data.interest_state == "has_signal"
                val searchFirst = when {
                    pendingInterestsSearchIdeas && canSearch -> onConsumePendingInterestsSearchIdeas
                    allowAutoSearchGate && pendingAutoSearchIdeas && canSearch && data.ideas.isEmpty() ->
                        onConsumePendingAutoSearchIdeas
                    else -> null
                } ?: return
                searchFirst()
                runIdeasSearchNow(ideasClient, authToken, refreshAuthToken, ideasSearching, ideasRankPending) {
                    loadIdeas(
                        prefs, topBarActions, false, onConsumePendingInterestsSearchIdeas, false,
                        onConsumePendingAutoSearchIdeas, copyStrings, msgIdeasLoadSignIn, ideasLoadGeneration,
                        ideasState, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasClient,
                        authToken, refreshAuthToken, ideasSearching, ideasRankPending,
                    )
                }
            }
            is SpotkaIdeasClient.Result.Error -> when {
                result.errorCode == IDEAS_SIGNED_OUT -> ideasError.value = msgIdeasLoadSignIn
                result.errorCode in IDEAS_BETA_GATE_CODES -> {
                    ideasBetaGated.value = true
                    ideasError.value = copyText(
                        copyStrings,
                        "mobile.invitations.ideas.beta_gated",
                        fallback = "Ideas are not open for your account yet.",
                    )
                }
                else -> ideasError.value = copyText(
                    copyStrings,
                    "mobile.invitations.ideas.load_failed",
                    fallback = "Couldn't load ideas. Try again.",
                )
            }
        }
    } finally {
        if (generation == ideasLoadGeneration.value) {
            ideasLoading.value = false
            ideasRefreshing.value = false
        }
    }
}

/**
 * Asks the server to look for ideas now, marks the ranking pending when the server is still
 * working, and then runs [reload].
 */
private suspend fun runIdeasSearchNow(
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    reload: suspend () -> Unit,
) {
    ideasSearching.value = true
    try {
        val result = callIdeasWithRefresh(authToken, refreshAuthToken) { token -> searchIdeasNowResult(ideasClient, token) }
        if (result is SpotkaIdeasClient.Result.Ok && result.data.pending) ideasRankPending.value = true
    } finally {
        ideasSearching.value = false
    }
    reload()
}

/**
 * The "find ideas now" button: runs search now while [ideasBusyId] marks the search, then reads
 * the ideas again.
 */
internal fun searchIdeasNow(
    scope: CoroutineScope,
    ideasSearching: MutableState<Boolean>,
    ideasBusyId: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideasRankPending: MutableState<Boolean>,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    copyStrings: Map<String, String>,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
) {
    if (ideasSearching.value || ideasBusyId.value != null) return
    ideasBusyId.value = SEARCH_NOW_BUSY_ID
    scope.launch {
        try {
            runIdeasSearchNow(ideasClient, authToken, refreshAuthToken, ideasSearching, ideasRankPending) {
                loadIdeas(
                    prefs, topBarActions, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                    pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, copyStrings, msgIdeasLoadSignIn,
                    ideasLoadGeneration, ideasState, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated,
                    ideasClient, authToken, refreshAuthToken, ideasSearching, ideasRankPending,
                )
            }
        } finally {
            if (ideasBusyId.value == SEARCH_NOW_BUSY_ID) ideasBusyId.value = null
        }
    }
}

/** The busy marker while "search now" runs. */
private const val SEARCH_NOW_BUSY_ID = "search_now"

// ---------------------------------------------------------------------------------------------
// General (non-personalized) ideas
// ---------------------------------------------------------------------------------------------

/**
 * Loads the general ideas (an empty search at the widest breadth) into [ideaGeneralResults].
 * A load already running is left alone unless [restartIfLoading]; a bump of
 * [ideaGeneralLoadGeneration] while this one runs drops its answer.
 */
internal suspend fun loadGeneralIdeas(
    copyStrings: Map<String, String>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralError: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    restartIfLoading: Boolean = false,
) {
    if (ideaGeneralLoading.value && !restartIfLoading) return
    val generation = ideaGeneralLoadGeneration.value + 1
    ideaGeneralLoadGeneration.value = generation
    ideaGeneralLoading.value = true
    ideaGeneralError.value = null
    val result = callIdeasWithRefresh(authToken, refreshAuthToken) { token ->
        ideasClient.searchIdeas(token, query = "", breadth = GENERAL_IDEAS_BREADTH, limit = GENERAL_IDEAS_LIMIT)
    }
    if (generation != ideaGeneralLoadGeneration.value) return
    when (result) {
        is SpotkaIdeasClient.Result.Ok -> {
            ideaGeneralResults.value = result.data.ideas
            ideaGeneralLoaded.value = true
        }
        is SpotkaIdeasClient.Result.Error -> ideaGeneralError.value = copyText(
            copyStrings,
            "mobile.invitations.ideas.general_load_failed",
            fallback = "Couldn't load more ideas. Try again.",
        )
    }
    ideaGeneralLoading.value = false
}

/** Loads the general ideas once: nothing happens when they are loaded or loading. */
internal suspend fun ensureGeneralIdeasLoaded(
    copyStrings: Map<String, String>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralError: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
) {
    if (ideaGeneralLoaded.value || ideaGeneralLoading.value) return
    loadGeneralIdeas(
        copyStrings, ideaGeneralLoading, ideaGeneralLoaded, ideaGeneralLoadGeneration, ideaGeneralError,
        ideasClient, authToken, refreshAuthToken, ideaGeneralResults,
    )
}

/** "Show all": turns personalized-only off and loads the general ideas. */
internal fun revealNonPersonalizedIdeas(
    scope: CoroutineScope,
    ideasPersonalizedOnly: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralError: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
) {
    ideasPersonalizedOnly.value = false
    scope.launch {
        ensureGeneralIdeasLoaded(
            copyStrings, ideaGeneralLoading, ideaGeneralLoaded, ideaGeneralLoadGeneration, ideaGeneralError,
            ideasClient, authToken, refreshAuthToken, ideaGeneralResults,
        )
    }
}

/**
 * Forgets the general ideas of the previous member: any running load is dropped, the results and
 * flags are cleared, and personalized-only goes back to [personalizedOnly].
 */
internal fun clearIdeaGeneralBrowse(
    personalizedOnly: Boolean,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralError: MutableState<String?>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideasPersonalizedOnly: MutableState<Boolean>,
) {
    ideaGeneralLoadGeneration.value = ideaGeneralLoadGeneration.value + 1
    ideaGeneralResults.value = emptyList()
    ideaGeneralLoading.value = false
    ideaGeneralError.value = null
    ideaGeneralLoaded.value = false
    ideasPersonalizedOnly.value = personalizedOnly
}

// ---------------------------------------------------------------------------------------------
// Search
// ---------------------------------------------------------------------------------------------

/**
 * Runs search_ideas for the current [ideaQuery] at [nextBreadth] and stores the ranked hits in
 * [ideaResults]. Ideas already on screen keep their local copy (favorite, calendar and dismissal
 * state); when the server finds nothing useful, the visible ideas that literally match are shown.
 * An answer for a query that has since changed is dropped. Blank queries do nothing.
 */
internal suspend fun runIdeaSearch(
    msgSearchFailed: String,
    ideaQuery: MutableState<String>,
    ideaSearchInFlight: MutableState<Boolean>,
    ideaBreadth: MutableState<Int>,
    ideaSearchError: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasFavoritesOnly: MutableState<Boolean>,
    ideasPersonalizedOnly: MutableState<Boolean>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaHasMore: MutableState<Boolean>,
    nextBreadth: Int,
) {
    val query = ideaQuery.value.trim()
    if (query.isEmpty()) return
    ideaSearchInFlight.value = true
    ideaSearchError.value = null
    try {
        val result = callIdeasWithRefresh(authToken, refreshAuthToken) { token ->
            ideasClient.searchIdeas(token, query = query, breadth = nextBreadth)
        }
        if (ideaQuery.value.trim() != query) return
        when (result) {
            is SpotkaIdeasClient.Result.Ok -> {
                val visible = ideasState.value?.ideas.orEmpty() +
                    if (ideasPersonalizedOnly.value) emptyList() else ideaGeneralResults.value
                val known = visible.associateBy { it.sourceKey }
                val server = result.data.ideas.map { idea -> known[idea.sourceKey] ?: idea }
                ideaResults.value = IdeaSearchRank.visibleIdeaSearchResults(server, visible, query)
                ideaBreadth.value = maxOf(result.data.breadth, nextBreadth)
                ideaHasMore.value = result.data.has_more || ideaBreadth.value < MAX_IDEA_SEARCH_BREADTH
            }
            is SpotkaIdeasClient.Result.Error -> ideaSearchError.value = msgSearchFailed
        }
    } finally {
        if (ideaQuery.value.trim() == query) ideaSearchInFlight.value = false
    }
}

/** "Load more" during a search: the same search one breadth step wider. */
internal suspend fun searchIdeasMore(
    breadth: MutableState<Int>,
    msgSearchFailed: String,
    ideaQuery: MutableState<String>,
    inFlight: MutableState<Boolean>,
    error: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    state: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasFavoritesOnly: MutableState<Boolean>,
    ideasPersonalizedOnly: MutableState<Boolean>,
    generalResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    results: MutableState<List<SpotkaIdeasClient.Idea>?>,
    hasMore: MutableState<Boolean>,
) {
    InvitationsScreenIdeaBreadthSearch(
        breadth, msgSearchFailed, ideaQuery, inFlight, error, ideasClient, authToken, refreshAuthToken, state,
        ideasFavoritesOnly, ideasPersonalizedOnly, generalResults, results, hasMore,
    ).invoke()
}

/** Tags from a route's "tags" value: split on commas or spaces, trimmed, lowercased, unique. */
internal fun parseIdeasFilterTags(raw: String?): List<String> =
    raw.orEmpty().split(',', ' ', ';')
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }
        .distinct()

/** A route's cost band, trimmed and lowercased with spaces and dashes as underscores; blank gives null. */
internal fun normalizeIdeasCostBand(raw: String?): String? =
    raw?.trim()?.lowercase()?.replace(Regex("[\\s-]+"), "_")?.takeIf { it.isNotEmpty() }

// ---------------------------------------------------------------------------------------------
// Deep link
// ---------------------------------------------------------------------------------------------

/**
 * The deep-linked idea is not in the list: asks the server what became of it. An idea already
 * turned into an invitation opens that invitation on Mine; otherwise the reason is kept for the
 * notice.
 */
internal suspend fun resolveMissingDeepLinkedIdea(
    ideaDeepLinkReason: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    ideaId: String,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    selectedTab: MutableState<Int>,
    localFocusInvitationId: MutableState<String?>,
) {
    when (val result = callIdeasWithRefresh(authToken, refreshAuthToken) { token -> ideasClient.deepLinkStatus(token, ideaId) }) {
        is SpotkaIdeasClient.Result.Ok -> {
            val invitationId = result.data.invitation_id?.takeIf { it.isNotBlank() }
            if (invitationId != null) {
                ideaDeepLinkReason.value = null
                selectedTab.value = 0
                localFocusInvitationId.value = invitationId
            } else {
                ideaDeepLinkReason.value = result.data.status ?: "not_found"
            }
        }
        is SpotkaIdeasClient.Result.Error -> ideaDeepLinkReason.value = result.errorCode
    }
}

// ---------------------------------------------------------------------------------------------
// Card actions
// ---------------------------------------------------------------------------------------------

/**
 * Runs one card action. The idea (by [ideaSourceKey]) is marked busy while [apiCall] runs with a
 * valid token; its answer goes to [updateIdea]. On failure the convert overlay is closed, a gone
 * idea (404) is dropped from every list, and [afterCall] may handle the failure (true); otherwise
 * [errorMessage] (or [msgUpdateFailed]) is shown, or [msgSignInAgain] when nobody is signed in.
 * A tap while another action runs is ignored.
 */
internal fun <T> mutateIdea(
    scope: CoroutineScope,
    ideasBusyIdState: MutableState<String?>,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    alert: DisappearingAlertController,
    msgSignInAgain: String,
    copyStrings: Map<String, String>,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    msgUpdateFailed: String,
    ideasLoadGenerationState: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    selectedTabState: MutableState<Int>,
    ideasConvertOverlayState: MutableState<Boolean>,
    ideaSourceKey: String,
    apiCall: suspend (String) -> SpotkaIdeasClient.Result<T>,
    errorMessage: String? = null,
    afterCall: (suspend () -> Boolean)? = null,
    updateIdea: suspend (T) -> Unit,
) {
    if (ideasBusyIdState.value != null) return
    ideasBusyIdState.value = ideaSourceKey
    scope.launch {
        try {
            when (val result = callIdeasWithRefresh(authToken, refreshAuthToken, apiCall)) {
                is SpotkaIdeasClient.Result.Ok -> updateIdea(result.data)
                is SpotkaIdeasClient.Result.Error -> {
                    ideasConvertOverlayState.value = false
                    if (result.statusCode == 404) {
                        dropIdea(prefs, topBarActions, ideasLoadGenerationState, ideasState, ideaResults, ideaGeneralResults, ideaSourceKey)
                    }
                    when {
                        result.errorCode == IDEAS_SIGNED_OUT -> alert(msgSignInAgain)
                        afterCall?.invoke() == true -> Unit
                        result.statusCode == 404 -> alert(
                            copyText(copyStrings, "mobile.invitations.ideas.gone", fallback = "This idea is no longer available."),
                        )
                        else -> alert(errorMessage ?: msgUpdateFailed)
                    }
                }
            }
        } finally {
            if (ideasBusyIdState.value == ideaSourceKey) ideasBusyIdState.value = null
        }
    }
}

/** Removes every copy of the idea with [sourceKey] from the lists and the cache. */
private fun dropIdea(
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    sourceKey: String,
) {
    ideasLoadGeneration.value = ideasLoadGeneration.value + 1
    ideasState.value?.let { current ->
        val next = current.copy(ideas = current.ideas.filterNot { it.sourceKey == sourceKey })
        ideasState.value = next
        cacheIdeasState(prefs, topBarActions, next)
    }
    ideaResults.value = ideaResults.value?.filterNot { it.sourceKey == sourceKey }
    ideaGeneralResults.value = ideaGeneralResults.value.filterNot { it.sourceKey == sourceKey }
}

/**
 * Writes a match the server returned (dismissed, undismissed, interested) into every copy of its
 * idea, bumps the load generation and refreshes the cache.
 */
internal fun applyIdeaMatchPatch(
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    match: SpotkaIdeasClient.Match,
) {
    fun patch(idea: SpotkaIdeasClient.Idea): SpotkaIdeasClient.Idea =
        if (idea.matches(match)) {
            idea.copy(state = match.state, dismiss_reason = match.dismiss_reason, feedback_text = match.feedback_text)
        } else {
            idea
        }
    ideasLoadGeneration.value = ideasLoadGeneration.value + 1
    ideasState.value?.let { current ->
        val next = current.copy(ideas = current.ideas.map(::patch))
        ideasState.value = next
        cacheIdeasState(prefs, topBarActions, next)
    }
    ideaResults.value = ideaResults.value?.map(::patch)
    ideaGeneralResults.value = ideaGeneralResults.value.map(::patch)
}

/** The undo of a pass: the request that brings the idea back. */
internal fun ideaMatchRequest(
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea,
): suspend (String) -> SpotkaIdeasClient.Result<SpotkaIdeasClient.MatchResponse> =
    { token -> undismissIdea(token, ideasClient, idea) }
