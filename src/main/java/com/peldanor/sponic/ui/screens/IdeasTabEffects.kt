/*
 * The Ideas tab's background work, started with the invitations screen over its shared state:
 * hydrating from the member's cache and loading the ideas whenever the account or the language
 * changes, polling while a re-rank is pending, the debounced search, the general ideas while
 * personalized-only is off, the "more info" stacks of the listed ideas, and the deep link to one
 * idea.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/** Starts the Ideas tab's effects over the screen's state [m]. */
@Composable
internal fun IdeasTabEffects(
    m: InvitationsScreenModel,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    prefs: SharedPreferences,
    msgIdeasLoadSignIn: String,
    msgSearchFailed: String,
    initialIdeasId: String?,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
) {
    val token = authToken.orEmpty()
    val moreInfoInFlight = remember { mutableStateMapOf<String, Boolean>() }
    // Cache first, then the network, whenever the account or the language changes.
    LaunchedEffect(authToken, topBarActions.language.code) {
        ideasHydrateEffect(
            topBarActions, prefs, m.ideasAddedToCalendar, m.ideasHydratedKey, m.ideasState,
            m.ideasPersonalizedOnly.value, m.ideaGeneralLoadGeneration, m.ideaGeneralResults, m.ideaGeneralLoading,
            m.ideaGeneralError, m.ideaGeneralLoaded, m.ideasPersonalizedOnly, m.ideaResults, m.ideaBreadth,
            m.ideaHasMore, m.ideaSearchError, m.ideaQuery, pendingInterestsSearchIdeas,
            onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas,
            copyStrings, msgIdeasLoadSignIn, m.ideasLoadGeneration, m.ideasLoading, m.ideasRefreshing, m.ideasError,
            m.ideasBetaGated, m.ideasClient, token, refreshAuthToken, m.ideasSearching, m.ideasRankPending,
        )
    }
    // While the server is still ranking, the list is read again until it settles.
    LaunchedEffect(m.ideasRankPending.value) {
        ideasRankPollEffect(
            prefs, topBarActions, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
            pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, copyStrings, msgIdeasLoadSignIn,
            m.ideasLoadGeneration, m.ideasState, m.ideasLoading, m.ideasRefreshing, m.ideasError, m.ideasBetaGated,
            m.ideasClient, token, refreshAuthToken, m.ideasSearching, m.ideasRankPending,
        )
    }
    LaunchedEffect(m.ideaQuery.value) {
        ideaSearchDebounce(
            m.ideaQuery, m.ideaResults, m.ideaBreadth, m.ideaHasMore, m.ideaSearchError, m.ideaSearchInFlight,
            msgSearchFailed, m.ideasClient, token, refreshAuthToken, m.ideasState, m.ideasFavoritesOnly,
            m.ideasPersonalizedOnly, m.ideaGeneralResults,
        )
    }
    // The general (non-personalized) ideas, when the member asked to see everything.
    LaunchedEffect(authToken, m.ideasPersonalizedOnly.value) {
        if (!m.ideasPersonalizedOnly.value) {
            ensureGeneralIdeasLoaded(
                copyStrings, m.ideaGeneralLoading, m.ideaGeneralLoaded, m.ideaGeneralLoadGeneration,
                m.ideaGeneralError, m.ideasClient, authToken, refreshAuthToken, m.ideaGeneralResults,
            )
        }
    }
    // "More info" stacks for every idea on screen: the listed ideas, then the search hits and general ideas.
    LaunchedEffect(m.ideasState.value?.ideas, m.ideaResults.value, m.ideaGeneralResults.value) {
        loadMoreInfoStacks(
            moreInfoInFlight, m.moreInfoAskedAt, m.moreInfoClient, authToken, refreshAuthToken, m.moreInfoStacks,
            m.moreInfoOpenKey, m.ideasState.value?.ideas.orEmpty(),
        )
        loadMoreInfoForIdeas(
            m.ideaResults, m.ideaGeneralResults, moreInfoInFlight, m.moreInfoAskedAt, m.moreInfoClient, token,
            { refreshAuthToken().orEmpty() }, m.moreInfoStacks, m.moreInfoOpenKey,
        )
    }
    LaunchedEffect(initialIdeasId, m.ideasState.value) {
        ideaDeepLinkEffect(
            initialIdeasId, m.ideaFilterTags, m.ideaDeepLinkBringIntoView, m.consumedIdeaDeepLinkId, m.ideasState,
            m.ideaFilterCost, m.ideasFavoritesOnly, m.ideasDateFilter, m.ideaQuery, m.ideaResults, m.ideaBreadth,
            m.ideaHasMore, m.ideaSearchError,
        )
    }
}
