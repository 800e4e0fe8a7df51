/*
 * Handles a deep link to one idea. Once the loaded ideas contain that id, it clears filters and
 * search state so the idea appears in the plain list, then asks for it to be scrolled into view.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.peldanor.sponic.network.SpotkaIdeasClient

import kotlinx.coroutines.delay

internal suspend fun ideaDeepLinkEffect(
    initialIdeasId: String?,
    ideaFilterTags: SnapshotStateList<String>,
    ideaDeepLinkBringIntoView: BringIntoViewRequester,
    consumedIdeaDeepLinkId: MutableState<String?>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaFilterCost: MutableState<String?>,
    ideasFavoritesOnly: MutableState<Boolean>,
    ideasDateFilter: MutableState<IdeaDateFilter.State>,
    ideaQuery: MutableState<String>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaBreadth: MutableState<Int>,
    ideaHasMore: MutableState<Boolean>,
    ideaSearchError: MutableState<String?>
) {
    val deepLinkId = initialIdeasId?.trim().orEmpty()
    // A blank id, or an id that was already handled, does nothing, so running this again never
    // resets the filters a second time.
    if (deepLinkId.isEmpty() || consumedIdeaDeepLinkId.value == deepLinkId) return
    // If the list is not loaded yet, or lacks the id, the link is not marked as consumed, so a
    // later run can still handle it.
    val list = ideasState.value?.ideas ?: return
    val target = list.firstOrNull { it.id == deepLinkId } ?: return
    consumedIdeaDeepLinkId.value = deepLinkId
    ideaFilterTags.clear()
    ideaFilterCost.value = null
    // The favorites-only filter is kept only when the target is a favorite.
    if (!target.is_favorite) {
        ideasFavoritesOnly.value = false
    }
    if (ideasDateFilter.value.range.isActive) {
        // The date filter is reset to its defaults only when its range is active.
        ideasDateFilter.value = IdeaDateFilter.State()
    }
    ideaQuery.value = ""
    // Clearing the results and paging state takes the screen out of search mode.
    ideaResults.value = null
    ideaBreadth.value = 0
    ideaHasMore.value = false
    ideaSearchError.value = null
    // This gives the recomposition caused by these state changes time to run before the scroll
    // request.
    delay(120)
    // Scrolling the target into view is best-effort; failures are ignored.
    try {
        ideaDeepLinkBringIntoView.bringIntoView()
    } catch (e: Exception) {
    }
}
