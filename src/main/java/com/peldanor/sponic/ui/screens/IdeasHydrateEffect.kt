/*
 * Resets the Ideas screen's per-person state when the user or language changes, then loads the
 * list. A key built from the cached user id and the language code is compared with
 * ideasHydratedKey. On a mismatch, the key is stored, ideasState is replaced by the cached list,
 * and calendar badges, browse results and search output are cleared. loadIdeas always runs after
 * any reset, so it works against the new person's slate.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/**
 * Suspends until loadIdeas returns; every state holder belongs to the caller and is written in
 * place.
 */
internal suspend fun ideasHydrateEffect(
    actions: SponicaTopBarActions,
    preferences: SharedPreferences,
    ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    ideasHydratedKey: MutableState<String>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    personalizedOnly: Boolean,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralError: MutableState<String?>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideasPersonalizedOnly: MutableState<Boolean>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaBreadth: MutableState<Int>,
    ideaHasMore: MutableState<Boolean>,
    ideaSearchError: MutableState<String?>,
    ideaQuery: MutableState<String>,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    copyStrings: Map<String, String>,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasClient: SpotkaIdeasClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
) {
    // The hydration key combines the cached user id and the language; a
    // different user or a language change forces a fresh cache slate + load.
    val userId = cacheUserId(preferences)
    // For user u1 in language en the key is "u1|en"; with an empty user id it is "|en" and no
    // cache is read.
    val loadKey = userId + "|" + actions.language.code
    // A matching key skips every reset, so rerunning the effect for the same person keeps the list
    // on screen and only reloads it.
    if (loadKey != ideasHydratedKey.value) {
        // The key is stored before loading, so a failed load still marks this key as hydrated, and
        // the next run with the same key will not reread the cache.
        ideasHydratedKey.value = loadKey
        // Hydrate from the per-user cache so cold launches paint instantly;
        // loadIdeas() below refreshes it.
        val cached = if (userId.isNotEmpty())
            SpotkaIdeasStateCache.read(preferences, userId, actions.language.code)
        else null
        // This is assigned even when null, so the previous person's list is never shown under the
        // new key.
        ideasState.value = cached
        // Per-person add-to-calendar result badges never outlive the
        // user that earned them.
        ideasAddedToCalendar.clear()
        // Drop the previous person's browse results.
        clearIdeaGeneralBrowse(
            personalizedOnly = personalizedOnly,
            ideaGeneralLoadGeneration = ideaGeneralLoadGeneration,
            ideaGeneralResults = ideaGeneralResults,
            ideaGeneralLoading = ideaGeneralLoading,
            ideaGeneralError = ideaGeneralError,
            ideaGeneralLoaded = ideaGeneralLoaded,
            ideasPersonalizedOnly = ideasPersonalizedOnly,
        )
        // Forget search output from the other person too.
        ideaResults.value = null
        // Breadth 0, no more pages, no error and an empty query together return search to its
        // untouched state.
        ideaBreadth.value = 0
        ideaHasMore.value = false
        ideaSearchError.value = null
        ideaQuery.value = ""
    }

    // This runs on every call, whether or not the key changed, and leaves allowAutoSearchGate
    // unset, unlike the rank poll.
    loadIdeas(
        prefs = preferences,
        topBarActions = actions,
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
    )
}
