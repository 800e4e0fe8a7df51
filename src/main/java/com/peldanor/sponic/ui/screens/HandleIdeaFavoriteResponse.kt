/*
 * Applies a server favorite result to every in-memory copy of one idea, then to any invitations
 * the response lists. First it sets the ideas re-sort flag and bumps the load generation. Next it
 * patches the ideas list state, the filtered results and the general results. The patched ideas
 * state is also written to a per-user cache in preferences.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

internal fun handleIdeaFavoriteResponse(
    data: SpotkaIdeasClient.FavoriteResponse,
    currentlyFavorited: Boolean,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    ideasFavoriteResortPending: MutableState<Boolean>,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaSourceKey: String,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    matchesFavoriteResortPending: MutableState<Boolean>,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
) {
    // The server's is_favorite value, not a local flip, decides the new state for every list
    // patched below.
    val newFav = data.is_favorite
    ideasFavoriteResortPending.value = true
    val prevGen = ideasLoadGeneration.value
    // The generation grows by one, for example from 4 to 5, before any list is patched.
    ideasLoadGeneration.value = prevGen + 1
    // With no ideas state loaded, nothing is patched or cached here. Only entries whose sourceKey
    // matches are replaced.
    ideasState.value?.let { s ->
        val updated = s.ideas.map { e ->
            if (e.sourceKey == ideaSourceKey) {
                e.withFavorite(newFav)
            } else {
                e
            }
        }
        val newState = s.copy(ideas = updated)
        ideasState.value = newState
        // The cache key needs both the user id and the language code, so the write is skipped when
        // there is no user id. The in-memory update stands either way.
        val uid = cacheUserId(prefs)
        if (uid.isNotEmpty()) {
            SpotkaIdeasStateCache.write(prefs, uid, topBarActions.language.code, newState)
        }
    }
    // A list that is still null stays null rather than becoming empty.
    ideaResults.value = ideaResults.value?.map { e ->
        if (e.sourceKey == ideaSourceKey) {
            e.withFavorite(newFav)
        } else {
            e
        }
    }
    ideaGeneralResults.value = ideaGeneralResults.value.map { e ->
        if (e.sourceKey == ideaSourceKey) {
            e.withFavorite(newFav)
        } else {
            e
        }
    }
    // When the response has no invitation ids, no match is patched. Each listed id gets the same
    // newFav value.
    data.favorited_invitation_ids?.forEach { invId ->
        matchesFavoriteResortPending.value = true
        applyMatchFavoritePatch(
            invId,
            newFav,
            invitationsState,
            matchResults,
            matchGeneralResults,
        )
    }
}
