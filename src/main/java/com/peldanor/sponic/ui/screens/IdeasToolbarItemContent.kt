/*
 * Builds the ideas toolbar row for one lazy list item from caller-owned Compose state holders and
 * callbacks. On each composition it works out whether any favorited idea and any idea card exist,
 * checking ideaResults first, then the personalized list, then the general list when
 * personalization is off. It passes IdeasToolbarRow the current filter values along with callbacks
 * that write back into the same holders. Turning personalization off starts
 * ensureGeneralIdeasLoaded on the supplied scope. Changing the favorites filter or clearing
 * filters sets ideaResults to null, so later passes fall back to the lists.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.peldanor.sponic.network.SpotkaIdeasClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable LazyItemScope lambda type, so an instance can be passed directly as
 * item content. Every write goes to a shared MutableState, so other readers of these holders see
 * it.
 */
internal class IdeasToolbarItemContent(
    private val ideasPersonalizedOnly: MutableState<Boolean>,
    private val onPersonalizedOnlyChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val copyStrings: Map<String, String>,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val ideasClient: SpotkaIdeasClient,
    private val onOpenPersonalDetails: () -> Unit,
    private val ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    private val ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    private val ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    private val ideasFullView: MutableState<Boolean>,
    private val ideasCompactCollapseNonce: MutableState<Int>,
    private val ideaGeneralLoading: MutableState<Boolean>,
    private val ideaGeneralLoaded: MutableState<Boolean>,
    private val ideaGeneralLoadGeneration: MutableState<Int>,
    private val ideaGeneralError: MutableState<String?>,
    private val ideasFavoritesOnly: MutableState<Boolean>,
    private val ideasDateFilter: MutableState<IdeaDateFilter.State>,
    private val ideaQuery: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // A non-null ideaResults decides the result alone, even when it is empty. An empty list
        // here disables the favorites filter although the personalized list may contain favorites.
        val hasFavoritedIdeasToolbar =
            if (ideaResults.value != null) {
                (ideaResults.value ?: emptyList()).any { it.is_favorite }
            } else {
                // A null ideasState counts as an empty personalized list.
                val people = ideasState.value?.ideas ?: emptyList()
                if (people.any { it.is_favorite }) {
                    true
                } else {
                    // The general list only counts while personalization is off. With it on,
                    // favorites that exist only in general ideas leave the filter disabled.
                    if (!ideasPersonalizedOnly.value) {
                        (ideaGeneralResults.value ?: emptyList()).any { it.is_favorite }
                    } else {
                        false
                    }
                }
            }
        // Uses the same order as the favorites check and decides whether the full/compact view
        // switch is offered.
        val hasIdeaCardsForViewSwitch =
            if (ideaResults.value != null) {
                (ideaResults.value ?: emptyList()).isNotEmpty()
            } else {
                val people = ideasState.value?.ideas ?: emptyList()
                if (people.isNotEmpty()) {
                    true
                } else if (!ideasPersonalizedOnly.value) {
                    (ideaGeneralResults.value ?: emptyList()).isNotEmpty()
                } else {
                    false
                }
            }
        IdeasToolbarRow(
            fullView = ideasFullView.value,
            onShowFullView = remember { { ideasFullView.value = true } },
            onShowCompactView = remember {
                {
                    ideasFullView.value = false
                    // Incrementing gives readers of the counter a new value on every collapse,
                    // even when fullView was already false.
                    ideasCompactCollapseNonce.value++
                }
            },
            personalizedOnly = ideasPersonalizedOnly.value,
            onPersonalizedOnlyChanged = remember(
                ideasPersonalizedOnly,
                onPersonalizedOnlyChanged,
                scope,
                copyStrings,
                authToken,
                refreshAuthToken,
                ideasClient,
            ) {
                { checked: Boolean ->
                    ideasPersonalizedOnly.value = checked
                    // The local state is set before the caller is notified, so the caller reads
                    // the new value.
                    onPersonalizedOnlyChanged(checked)
                    // Turning personalization off loads the general ideas list.
                    if (!checked) {
                        // The general load runs on the supplied scope rather than inside the click
                        // handler. Turning personalization back on launches nothing.
                        scope.launch {
                            ensureGeneralIdeasLoaded(
                                copyStrings = copyStrings,
                                ideaGeneralLoading = ideaGeneralLoading,
                                ideaGeneralLoaded = ideaGeneralLoaded,
                                ideaGeneralLoadGeneration = ideaGeneralLoadGeneration,
                                ideaGeneralError = ideaGeneralError,
                                ideasClient = ideasClient,
                                authToken = authToken,
                                refreshAuthToken = refreshAuthToken,
                                ideaGeneralResults = ideaGeneralResults,
                            )
                        }
                    }
                }
            },
            onEditPersonalDetails = onOpenPersonalDetails,
            favoritesFilter = IdeaFavoritesFilter.State(
                requested = ideasFavoritesOnly.value,
                hasFavorite = hasFavoritedIdeasToolbar,
            ),
            onFavoritesFilterChanged = remember { { value: Boolean ->
                ideasFavoritesOnly.value = value
                // Setting results to null makes both derived flags fall back to the personalized
                // and general lists on the next composition.
                ideaResults.value = null
            } },
            dateFilter = ideasDateFilter.value,
            onDateFilterChanged = remember { { value: IdeaDateFilter.State -> ideasDateFilter.value = value } },
            searchQuery = ideaQuery.value,
            onSearchQueryChanged = remember { { value: String -> ideaQuery.value = value } },
            onClearSearch = remember {
                {
                    // Clearing resets favorites, the query and the results. The date filter and
                    // personalization keep their current values.
                    ideasFavoritesOnly.value = false
                    ideaQuery.value = ""
                    ideaResults.value = null
                }
            },
            copyStrings = copyStrings,
            switchSource = "mobile.invitations.ideas",
        )
    }
}
