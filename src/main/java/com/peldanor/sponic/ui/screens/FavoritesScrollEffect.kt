/*
 * Watches the invitations list's scroll state and, at the moment a scroll begins, applies any
 * pending favorites-first re-sort to the idea and match data held in the shared states. Ideas and
 * matches each have their own pending flag, which is cleared when that re-sort is applied.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * Applies pending favorites-first re-sorts of the loaded rows once the list starts scrolling.
 */
internal suspend fun favoritesScrollEffect(
    invitationsListState: LazyListState,
    ideasFavoriteResortPending: MutableState<Boolean>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    matchesFavoriteResortPending: MutableState<Boolean>,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>
) {
    // snapshotFlow emits only when isScrollInProgress changes, so each scroll start is seen once
    // and scroll ends are skipped; collect suspends until the caller's coroutine is cancelled.
    snapshotFlow { invitationsListState.isScrollInProgress }.collect { scrolling ->
        if (!scrolling) return@collect
        if (ideasFavoriteResortPending.value) {
            // The flag is cleared first, so one pending request causes one re-sort; later scrolls
            // leave the rows alone until the flag is set again.
            ideasFavoriteResortPending.value = false
            // A null response stays null; copy keeps every field except the ideas list.
            ideasState.value = ideasState.value?.let { res ->
                res.copy(ideas = ideasFavoritesFirst(res.ideas))
            }
            // Search and general results are re-sorted as well, so every view of the ideas follows
            // the same order.
            ideaResults.value = ideaResults.value?.let { ideasFavoritesFirst(it) }
            ideaGeneralResults.value = ideasFavoritesFirst(ideaGeneralResults.value)
        }
        if (matchesFavoriteResortPending.value) {
            // Works the same way as the ideas block, using its own flag and the match lists.
            matchesFavoriteResortPending.value = false
            invitationsState.value = invitationsState.value?.let { res ->
                res.copy(matches = matchesFavoritesFirst(res.matches))
            }
            matchResults.value = matchResults.value?.let { matchesFavoritesFirst(it) }
            matchGeneralResults.value = matchesFavoritesFirst(matchGeneralResults.value)
        }
    }
}
