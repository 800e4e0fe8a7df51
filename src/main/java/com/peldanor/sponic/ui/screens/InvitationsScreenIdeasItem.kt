/*
 * Renders the ideas section of the invitations screen as one lazy-list item and derives which
 * ideas that section shows. Every piece of state arrives through the constructor as a
 * MutableState, a snapshot collection or a callback, so the class owns none of it: it reads and
 * writes holders shared with the rest of the screen. Content first shows the explainer card, then
 * either a full-size spinner for the first load or the loaded body. The body holds refresh, error,
 * filter-chip and search indicators, then narrows the ideas through mode, facet, date and
 * favorites stages. It hands all the holders and every derived stage to
 * InvitationsScreenSectionContent. The retry actions here change state only: the main retry clears
 * the ideas data and increments ideasLoadGeneration, and the general retry delegates to
 * fetchGeneralIdeas.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SectionGroup
import com.peldanor.sponic.ui.components.SponicaAsyncTextButton
import com.peldanor.sponic.ui.components.SponicaErrorRetry
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the section's state holders, clients, localized messages, polling budgets and callbacks as
 * private constructor properties. Content reads most of them only to pass them on. Writes made
 * through these holders trigger recomposition wherever the same holder objects are read, so
 * replacing one with a fresh MutableState would cut this section off from the rest of the screen.
 */
internal class InvitationsScreenIdeasItem(
    private val prefs: SharedPreferences,
    private val ideasExplainerDismissed: MutableState<Boolean>,
    private val ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    private val ideasLoading: MutableState<Boolean>,
    private val ideasRefreshing: MutableState<Boolean>,
    private val ideasError: MutableState<String?>,
    private val ideasClient: SpotkaIdeasClient,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val ideasLoadGeneration: MutableState<Int>,
    private val ideaFilterTags: SnapshotStateList<String>,
    private val ideaFilterCost: MutableState<String?>,
    private val ideasFavoritesOnly: MutableState<Boolean>,
    private val ideaQuery: MutableState<String>,
    private val ideaSearchInFlight: MutableState<Boolean>,
    private val ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    private val ideaSearchError: MutableState<String?>,
    private val ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    private val ideaGeneralError: MutableState<String?>,
    private val ideasPersonalizedOnly: MutableState<Boolean>,
    private val ideasDateFilter: MutableState<IdeaDateFilter.State>,
    private val ideaGeneralLoaded: MutableState<Boolean>,
    private val ideaGeneralLoadGeneration: MutableState<Int>,
    private val ideaGeneralLoading: MutableState<Boolean>,
    private val ideasSearching: MutableState<Boolean>,
    private val msgTryAgain: String,
    private val msgIdeasLoadSignIn: String,
    private val initialIdeasId: String?,
    private val topBarActions: SponicaTopBarActions,
    private val pendingInterestsSearchIdeas: Boolean,
    private val onConsumePendingInterestsSearchIdeas: () -> Unit,
    private val pendingAutoSearchIdeas: Boolean,
    private val onConsumePendingAutoSearchIdeas: () -> Unit,
    private val ideasBetaGated: MutableState<Boolean>,
    private val ideasRankPending: MutableState<Boolean>,
    private val matchLists: MatchListFreshness,
    private val ideasBusyId: MutableState<String?>,
    private val ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    private val invitationsClient: SpotkaInvitationsClient,
    private val msgSignInAgain: String,
    private val msgUpdateFailed: String,
    private val msgLoadFailed: String,
    private val msgSearchFailed: String,
    private val wizardFinisher: EventWizardFinisher,
    private val selectedTab: MutableState<Int>,
    private val ideasFullView: MutableState<Boolean>,
    private val ideasCompactCollapseNonce: MutableState<Int>,
    private val copyStrings: Map<String, String>,
    private val context: Context,
    private val msgLinkUnsafe: String,
    private val msgNoBrowser: String,
    private val msgNoMapApp: String,
    private val moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    private val moreInfoClient: SpotkaMoreInfoClient,
    private val moreInfoOpenKey: MutableState<String?>,
    private val hideWhy: HideWhyController,
    private val moreInfoAskedAt: SnapshotStateMap<String, Long>,
    private val moreInfoDistanceSeq: MutableIntState,
    private val moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    private val ideaDeepLinkReason: MutableState<String?>,
    private val ideaDeepLinkBringIntoView: BringIntoViewRequester,
    private val ideasConvertOverlay: MutableState<Boolean>,
    private val ideasFavoriteResortPending: MutableState<Boolean>,
    private val matchesFavoriteResortPending: MutableState<Boolean>,
    private val ideaHasMore: MutableState<Boolean>,
    private val ideaBreadth: MutableState<Int>,
    private val onOpenProfileLocation: () -> Unit,
    private val onStartInterestsInterview: () -> Unit,
    private val ideasAcquisitionDone: Boolean,
    private val acquisitionSavingSurface: String?,
    private val onAcquisitionAnswer: (surface: String, itemId: String, choices: List<String>, otherChoices: List<String>) -> Unit,
    private val onAcquisitionDecline: (surface: String, itemId: String) -> Unit,
    private val onAcquisitionDefer: (surface: String, itemId: String) -> Unit,
    private val onAcquisitionTalkToFern: (surface: String, itemId: String) -> Unit,
    private val invitationsListState: LazyListState,
    private val fernAvatarUrl: MutableState<String?>,
    private val signalGapSaving: MutableState<Boolean>,
    private val invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val loadGeneration: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val deletedInvitationIds: MutableState<Set<String>>,
    private val consumedFocusInvitationId: MutableState<String?>,
    private val pinnedCreatedInvitationId: MutableState<String?>,
    private val localFocusInvitationId: MutableState<String?>,
    private val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardSession: MutableLongState,
    private val wizardThenInviteId: MutableState<String?>,
    private val profileLanguageCodes: MutableState<List<String>>,
    private val wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    private val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    private val wizardDraft: MutableState<EventWizard.Draft?>,
    private val wizardSteps: MutableState<List<EventWizard.Step>>,
    private val wizardDirectMode: MutableState<Boolean>,
    private val wizardSkipKeys: MutableState<Set<String>>,
    private val wizardStep: MutableIntState,
    private val wizardError: MutableState<String?>,
    private val wizardSaving: MutableState<Boolean>,
    private val heroEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val heroEditorError: MutableState<String?>,
    private val heroBriefAttire: MutableState<String>,
    private val heroBriefScene: MutableState<String>,
    private val heroBriefStyle: MutableState<String>,
    private val heroBriefFingerprint: MutableState<String?>,
    private val scope: CoroutineScope,
    private val alert: DisappearingAlertController
) {
    // Declared as an extension on LazyItemScope, so it can only be called inside an item block of
    // a lazy list. The opt-in covers FlowRow, which is used for the filter chips below.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.Content() {
                    // Stacks the explainer, the status rows, the filter chips and the idea section
                    // vertically in a single lazy item, so they scroll together as one unit.
                    Column {
                        // The explainer stays visible until ideasExplainerDismissed becomes true.
                        // The same holder and the preferences are handed to the card, so the card
                        // itself can set the flag and record the dismissal.
                        if (!ideasExplainerDismissed.value) {
                            Card(modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step3)) {
                                // The card receives prefs as well as the flag, so the dismissal
                                // can persist beyond this composition.
                                InvitationsScreenExplainerCard(copyStrings, ideasExplainerDismissed, prefs)
                            }
                        }
                        // Shows the large centred spinner only while a load is running and no
                        // response is held yet. A reload that still has data falls into the else
                        // branch, so the existing ideas stay on screen and only the small spinner
                        // at 192 appears. The retry at 226 sets the state to null and loading to
                        // true, which brings this large spinner back.
                        if (ideasLoading.value && ideasState.value == null) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step6),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Uses an indeterminate spinner, because no progress amount is
                                // tracked.
                                CircularProgressIndicator()
                            }
                        } else {
                            // Shows the compact 16 dp spinner only when a refresh runs over ideas
                            // that are already loaded. With ideasState null, this row stays hidden
                            // even while ideasRefreshing is true.
                            if (ideasRefreshing.value && ideasState.value != null) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step2),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The small size and thin stroke keep this indicator from
                                    // pushing the list down as much as the first-load spinner
                                    // does.
                                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                }
                            }
                            // The block appears only while ideasError holds a message. When
                            // ideasBetaGated is true, the message is shown as plain muted text
                            // with no retry. Otherwise it is shown with a retry button. Either way
                            // a spacer follows it.
                            ideasError.value?.let { err ->
                                if (ideasBetaGated.value) {
                                    // The beta-gated case deliberately offers no retry button,
                                    // only the message in the onSurfaceVariant colour.
                                    Text(
                                        text = err,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                } else {
                                    // The remember keys decide when a new retry lambda instance is
                                    // created. The lambda reads the holder objects through the
                                    // class instance, so a click always writes the current
                                    // holders, whatever the keys are.
                                    SponicaErrorRetry(
                                        message = err,
                                        retryLabel = msgTryAgain,
                                        onRetry = remember(
                                            authToken,
                                            refreshAuthToken,
                                            ideasClient,
                                            prefs,
                                            topBarActions,
                                            pendingInterestsSearchIdeas,
                                            onConsumePendingInterestsSearchIdeas,
                                            pendingAutoSearchIdeas,
                                            onConsumePendingAutoSearchIdeas,
                                            copyStrings,
                                            msgIdeasLoadSignIn,
                                        ) {
                                            // Starts no request by itself. It increments
                                            // ideasLoadGeneration and resets every ideas flag to
                                            // its first-load shape: the data is cleared, loading
                                            // is turned on, the refresh, error, beta-gate and
                                            // searching flags are turned off, and rank pending is
                                            // set.
                                            suspend {
                                                // Incrementing gives ideasLoadGeneration a value it
                                                // has never held before, even when the retry is
                                                // tapped several times in a row, for example 3
                                                // becomes 4 and then 5.
                                                ideasLoadGeneration.value++
                                                ideasState.value = null
                                                // Together with the null state set just above, this
                                                // routes the next composition into the full-spinner
                                                // branch at 183 rather than the refresh spinner.
                                                ideasLoading.value = true
                                                // Clearing refreshing keeps the small spinner at 192
                                                // from showing at the same time, although that
                                                // spinner also needs non-null state.
                                                ideasRefreshing.value = false
                                                // Clearing the error removes this whole block, retry
                                                // button included, on the next recomposition.
                                                ideasError.value = null
                                                // The beta gate is reset too, so a later error is
                                                // shown with a retry unless the gate is set again.
                                                ideasBetaGated.value = false
                                                ideasSearching.value = false
                                                // The idea ranking is marked as pending again, as it
                                                // would be at the start of a first load.
                                                ideasRankPending.value = true
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                                // Adds spacing after the error in both the gated branch and the
                                // retry branch.
                                Spacer(Modifier.height(SponicaSpacing.step4))
                            }
                            // Reads the favorites flag once, so every derived list below uses the
                            // same value within one composition.
                            val showFavoritesOnly = ideasFavoritesOnly.value
                            // Only tags and cost count as structured filters. A cost of null, ""
                            // or "  " counts as no cost filter, and the text query and the
                            // favorites flag never count. The related-ideas fallback at 348
                            // depends on this value.
                            val hasIdeaStructuredFilters =
                                ideaFilterTags.isNotEmpty() || !ideaFilterCost.value.isNullOrBlank()
                            // The chip row is composed only while a tag or cost filter is set. The
                            // chips also receive the favorites and query holders, but those two
                            // alone never make the row visible.
                            if (hasIdeaStructuredFilters) {
                                // Adds a small gap above the chip row, and only when the row is
                                // shown.
                                Spacer(Modifier.height(6.dp))
                                // Wraps the chips onto more lines when they do not fit the width,
                                // with 6 dp between chips both across and down.
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Receives the filter holders themselves rather than their
                                    // values, so removing a chip writes straight into the state
                                    // that this composition reads.
                                    InvitationsScreenFilterChips(
                                        ideaFilterTags = ideaFilterTags,
                                        copyStrings = copyStrings,
                                        ideaFilterCost = ideaFilterCost,
                                        ideasFavoritesOnly = ideasFavoritesOnly,
                                        ideaQuery = ideaQuery,
                                    )
                                }
                            }
                            // Adds this spacer in every case, whether or not the chip row is
                            // shown.
                            Spacer(Modifier.height(SponicaSpacing.step1))
                            // VectorSearchUi.showProgress decides from the in-flight flag together
                            // with the current query whether the searching row appears.
                            if (VectorSearchUi.showProgress(ideaSearchInFlight.value, ideaQuery.value)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Shows the same compact spinner as the refresh row, next to a
                                    // localized label.
                                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                    // copyText looks the label up by key in copyStrings and passes
                                    // a fixed fallback text.
                                    Text(
                                        text = copyText(copyStrings, "mobile.invitations.searching", fallback = "Searching\u2026"),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            // The search error is shown whenever it is set, whether or not a
                            // search is in flight, so it can appear alongside the progress row
                            // above.
                            ideaSearchError.value?.let {
                                // Uses the theme error colour, and padding separates it from the
                                // next row.
                                Text(
                                    text = it,
                                    modifier = Modifier.padding(bottom = SponicaSpacing.step2),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            // Shows the broader-results error only when no search is in flight and
                            // the broader results are part of the view. In personalized-only mode
                            // these results are not rendered, so their error stays hidden.
                            if (!ideaSearchInFlight.value && ideaGeneralError.value != null && !ideasPersonalizedOnly.value) {
                                // Keyed on the error text: each new message restarts the effect,
                                // while recomposing with the same message leaves a running effect
                                // alone. Leaving this branch cancels the effect.
                                LaunchedEffect(ideaGeneralError.value) {
                                    // dismissIdeaGeneralError receives the error holder itself, so
                                    // it can change the value that controls this row.
                                    dismissIdeaGeneralError(ideaGeneralError)
                                }
                                // The message takes the spare width and the retry button keeps its
                                // natural size at the end of the row.
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step2),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The condition at 281 already required a non-null value, so
                                    // the non-null assertion relies on that check.
                                    Text(
                                        text = ideaGeneralError.value!!,
                                        modifier = Modifier.weight(1f),
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                    // This retry is keyed only on the copy strings, the token, the
                                    // token refresher and the client, which are the values it uses
                                    // besides the general-results holders.
                                    SponicaAsyncTextButton(
                                        onClick = remember(copyStrings, authToken, refreshAuthToken, ideasClient) {
                                            suspend {
                                                // Runs inside the button's suspend action with the
                                                // broader-results holders: loading, loaded,
                                                // generation, error and results. Whatever it writes
                                                // to them is read again at 281 and 319.
                                                fetchGeneralIdeas(
                                                    copyStrings,
                                                    ideaGeneralLoading,
                                                    ideaGeneralLoaded,
                                                    ideaGeneralLoadGeneration,
                                                    ideaGeneralError,
                                                    ideasClient,
                                                    authToken,
                                                    refreshAuthToken,
                                                    ideaGeneralResults,
                                                )
                                            }
                                        },
                                    ) {
                                        // The button label comes from a separate composable that
                                        // uses the same copy strings.
                                        InvitationsScreenGeneralRetryLabel(copyStrings)
                                    }
                                }
                            }
                            // An unloaded response (null) and a response without ideas both give
                            // an empty list, so the steps below never handle null.
                            val activeIdeas = ideasState.value?.ideas.orEmpty()
                            // Search mode depends on ideaResults being non-null, not on the query
                            // text. An empty result list still counts as search mode and replaces
                            // the normal lists.
                            val showingIdeaSearch = ideaResults.value != null
                            // Empty-state copy follows the ideas that are actually visible.
                            val visiblePersonalizedForCatalog = ideasForSurface(activeIdeas, dismissed = false)
                            // Broader ideas count toward the catalog only when the view is not
                            // personalized-only. In that mode they are replaced by an empty list,
                            // even if some are loaded.
                            val visibleGeneralForCatalog = if (!ideasPersonalizedOnly.value) {
                                ideasForSurface(ideaGeneralResults.value.orEmpty(), dismissed = false)
                            } else {
                                // In personalized-only mode, loaded broader ideas are ignored when
                                // checking whether the catalog is empty.
                                emptyList()
                            }
                            // For example, with personalized-only off, no visible personalized
                            // ideas and 3 visible broader ones, the catalog is not empty. With
                            // personalized-only on and the same data, it is empty.
                            val ideasCatalogEmpty = if (!ideasPersonalizedOnly.value) {
                                visiblePersonalizedForCatalog.isEmpty() && visibleGeneralForCatalog.isEmpty()
                            } else {
                                visiblePersonalizedForCatalog.isEmpty()
                            }
                            // dismissed = true is passed to ideasForSurface when searching or in
                            // favorites mode. In the normal browsing view it is false.
                            val showDismissedIdeas = showingIdeaSearch || showFavoritesOnly
                            // Personalized ideas, using the dismissed setting from 329. They serve
                            // as the personalized-only list and as one half of the favorites
                            // merge.
                            val liveIdeas = ideasForSurface(activeIdeas, dismissed = showDismissedIdeas)
                            // The branches are checked in order, so search mode wins over the
                            // personalized-only flag. When both are set, the search results are
                            // rendered.
                            val ideasToRenderBase = when {
                                // Search results always go through ideasForSurface with dismissed
                                // = true, whether or not favorites mode is on.
                                showingIdeaSearch -> ideasForSurface(ideaResults.value.orEmpty(), dismissed = true)
                                // When broader ideas are part of the view, they form the base
                                // list. Personalized ideas are merged in only in favorites mode.
                                !ideasPersonalizedOnly.value -> {
                                    // The broader list uses dismissed = showFavoritesOnly, so it
                                    // is treated like the personalized list only when favorites
                                    // mode is on.
                                    val broaderIdeas = ideasForSurface(ideaGeneralResults.value.orEmpty(), dismissed = showFavoritesOnly)
                                    // ideasDismissedLast is applied to the merged or broader list.
                                    // The search branch and the personalized-only branch skip this
                                    // step.
                                    ideasDismissedLast(
                                        if (showFavoritesOnly) mergePersonalizedWithGeneralIdeas(liveIdeas, broaderIdeas) else broaderIdeas
                                    )
                                }
                                else -> liveIdeas
                            }
                            // An idea passes only if it matches both the tag filters and the cost
                            // band. The tag list is copied from the snapshot list before being
                            // passed to ideaMatchesTagFilters.
                            val strictFacetIdeas = ideasToRenderBase.filter { idea ->
                                ideaMatchesTagFilters(idea, ideaFilterTags.toList()) &&
                                    ideaMatchesCostBand(idea, ideaFilterCost.value)
                            }
                            // When the facet filters match nothing, show the unfiltered ideas as related ones.
                            val showingRelatedIdeaFallback =
                                hasIdeaStructuredFilters && strictFacetIdeas.isEmpty() && ideasToRenderBase.isNotEmpty()
                            // For example, with tag "hiking" set and 5 base ideas of which none
                            // match, the strict list is empty, so all 5 are shown with the notice
                            // at 367. If 2 match, only those 2 are shown and the notice stays
                            // hidden.
                            val facetIdeas = if (showingRelatedIdeaFallback) ideasToRenderBase else strictFacetIdeas
                            // Client-side date-window filter applied on top of facetIdeas.
                            val dateFilterState = ideasDateFilter.value
                            // The range comes from the date filter state, which is read once
                            // above.
                            val dateRange = dateFilterState.range
                            // Passed down as its own flag, so the section knows a date window is
                            // set even when the filter removes nothing.
                            val dateFilterActive = dateRange.isActive
                            // Works on facetIdeas, so the date window applies after the fallback
                            // choice. In fallback mode, every unfiltered idea is checked against
                            // the window. Each idea's starts_at and ends_at are supplied through
                            // the accessors.
                            val ideasAfterDate = IdeaDateFilter.filter(
                                ideas = facetIdeas,
                                range = dateRange,
                                startsAt = { it.starts_at },
                                endsAt = { it.ends_at },
                            )
                            // Favorites narrowing comes last. Favorites mode both widens the
                            // earlier stages with dismissed = true and the merge, and then keeps
                            // only ideas whose is_favorite is true.
                            val ideasToRender = if (showFavoritesOnly) {
                                ideasAfterDate.filter { it.is_favorite }
                            } else {
                                // Outside favorites mode, the date-filtered list is rendered as it
                                // is.
                                ideasAfterDate
                            }
                            // The id is trimmed first, so " abc " is checked as "abc". The result
                            // stays null for a blank id, before any ideas response arrives, or
                            // when the base list contains the id. The check uses
                            // ideasToRenderBase, so an idea hidden only by facets, dates or
                            // favorites still counts as present.
                            val deepLinkedMissing = initialIdeasId?.trim()?.let { id ->
                                id.takeIf { it.isNotEmpty() && ideasState.value != null && ideasToRenderBase.none { item -> item.id == id } }
                            }
                            // Tells the user that the facet filters matched nothing and the ideas
                            // below are unfiltered, so related ideas are not mistaken for exact
                            // matches.
                            if (showingRelatedIdeaFallback) {
                                // The text is looked up by key with copyText and falls back to a
                                // fixed message when the key is missing.
                                Text(
                                    text = copyText(
                                        copyStrings,
                                        "mobile.invitations.ideas.filter.related",
                                        fallback = "No exact filter matches \u2014 showing related ideas",
                                    ),
                                    modifier = Modifier.padding(bottom = SponicaSpacing.step2),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Wraps the section in a SectionGroup whose title is an empty string.
                            SectionGroup("") {
                                // Receives each derived stage separately: base, facet,
                                // date-filtered and final. It also gets the deep-link result, the
                                // catalog-empty flag and every shared holder. Writes made inside
                                // the section to these same holders feed back into the derivation
                                // above on the next recomposition.
                                IdeasSection(
                                    missingDeepLinkedIdea = deepLinkedMissing,
                                    authToken = authToken,
                                    refreshAuthToken = refreshAuthToken,
                                    ideasClient = ideasClient,
                                    ideasToRender = ideasToRender,
                                    showFavoritesOnly = showFavoritesOnly,
                                    dateFilterActive = dateFilterActive,
                                    facetIdeas = facetIdeas,
                                    ideasAfterDate = ideasAfterDate,
                                    showingIdeaSearch = showingIdeaSearch,
                                    hasIdeaStructuredFilters = hasIdeaStructuredFilters,
                                    copyStrings = copyStrings,
                                    topBarActions = topBarActions,
                                    scope = scope,
                                    matchLists = matchLists,
                                    client = invitationsClient,
                                    prefs = prefs,
                                    msgLoadFailed = msgLoadFailed,
                                    pendingInterestsSearchIdeas = pendingInterestsSearchIdeas,
                                    onConsumePendingInterestsSearchIdeas = onConsumePendingInterestsSearchIdeas,
                                    pendingAutoSearchIdeas = pendingAutoSearchIdeas,
                                    onConsumePendingAutoSearchIdeas = onConsumePendingAutoSearchIdeas,
                                    msgIdeasLoadSignIn = msgIdeasLoadSignIn,
                                    alert = alert,
                                    onStartInterestsInterview = onStartInterestsInterview,
                                    ideasCatalogEmpty = ideasCatalogEmpty,
                                    ideasToRenderBase = ideasToRenderBase,
                                    ideasAcquisitionDone = ideasAcquisitionDone,
                                    acquisitionSavingSurface = acquisitionSavingSurface,
                                    onAcquisitionAnswer = onAcquisitionAnswer,
                                    onAcquisitionDecline = onAcquisitionDecline,
                                    onAcquisitionDefer = onAcquisitionDefer,
                                    onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                                    ideasPersonalizedOnly = ideasPersonalizedOnly,
                                    msgSearchFailed = msgSearchFailed,
                                    ideaDeepLinkReason = ideaDeepLinkReason,
                                    selectedTab = selectedTab,
                                    localFocusInvitationId = localFocusInvitationId,
                                    ideaSearchInFlight = ideaSearchInFlight,
                                    ideaQuery = ideaQuery,
                                    ideasState = ideasState,
                                    fernAvatarUrl = fernAvatarUrl,
                                    signalGapSaving = signalGapSaving,
                                    state = invitationsState,
                                    loadGeneration = loadGeneration,
                                    loading = loading,
                                    refreshing = refreshing,
                                    error = error,
                                    rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                                    pollIntervalStartMs = pollIntervalStartMs,
                                    pollBudgetMs = pollBudgetMs,
                                    pollIntervalCapMs = pollIntervalCapMs,
                                    rankingPollExhausted = rankingPollExhausted,
                                    matchGeneralLoaded = matchGeneralLoaded,
                                    matchGeneralError = matchGeneralError,
                                    matchGeneralLoading = matchGeneralLoading,
                                    matchGeneralResults = matchGeneralResults,
                                    matchGeneralLoadGeneration = matchGeneralLoadGeneration,
                                    pendingDeletionIds = pendingDeletionIds,
                                    deletedInvitationIds = deletedInvitationIds,
                                    ideasLoadGeneration = ideasLoadGeneration,
                                    ideasLoading = ideasLoading,
                                    ideasRefreshing = ideasRefreshing,
                                    ideasError = ideasError,
                                    ideasBetaGated = ideasBetaGated,
                                    ideasSearching = ideasSearching,
                                    ideasRankPending = ideasRankPending,
                                    ideaGeneralLoading = ideaGeneralLoading,
                                    onOpenProfileLocation = onOpenProfileLocation,
                                    ideasBusyId = ideasBusyId,
                                    ideasAddedToCalendar = ideasAddedToCalendar,
                                    initialIdeasId = initialIdeasId,
                                    ideaDeepLinkBringIntoView = ideaDeepLinkBringIntoView,
                                    msgSignInAgain = msgSignInAgain,
                                    msgUpdateFailed = msgUpdateFailed,
                                    wizardFinisher = wizardFinisher,
                                    invitationsListState = invitationsListState,
                                    hideWhy = hideWhy,
                                    context = context,
                                    msgNoMapApp = msgNoMapApp,
                                    ideasFullView = ideasFullView,
                                    ideasCompactCollapseNonce = ideasCompactCollapseNonce,
                                    msgLinkUnsafe = msgLinkUnsafe,
                                    msgNoBrowser = msgNoBrowser,
                                    moreInfoStacks = moreInfoStacks,
                                    moreInfoClient = moreInfoClient,
                                    moreInfoOpenKey = moreInfoOpenKey,
                                    moreInfoAskedAt = moreInfoAskedAt,
                                    moreInfoDistanceSeq = moreInfoDistanceSeq,
                                    moreInfoDistance = moreInfoDistance,
                                    ideaResults = ideaResults,
                                    ideaGeneralResults = ideaGeneralResults,
                                    ideasConvertOverlay = ideasConvertOverlay,
                                    ideasFavoriteResortPending = ideasFavoriteResortPending,
                                    matchesFavoriteResortPending = matchesFavoriteResortPending,
                                    matchResults = matchResults,
                                    consumedFocusInvitationId = consumedFocusInvitationId,
                                    pinnedCreatedInvitationId = pinnedCreatedInvitationId,
                                    languageEditor = languageEditor,
                                    costEditor = costEditor,
                                    wizardTarget = wizardTarget,
                                    wizardSession = wizardSession,
                                    wizardThenInviteId = wizardThenInviteId,
                                    profileLanguageCodes = profileLanguageCodes,
                                    wizardOpenedDraft = wizardOpenedDraft,
                                    wizardDraftCache = wizardDraftCache,
                                    wizardDraft = wizardDraft,
                                    wizardSteps = wizardSteps,
                                    wizardDirectMode = wizardDirectMode,
                                    wizardSkipKeys = wizardSkipKeys,
                                    wizardStep = wizardStep,
                                    wizardError = wizardError,
                                    wizardSaving = wizardSaving,
                                    heroEditor = heroEditor,
                                    heroEditorError = heroEditorError,
                                    heroBriefAttire = heroBriefAttire,
                                    heroBriefScene = heroBriefScene,
                                    heroBriefStyle = heroBriefStyle,
                                    heroBriefFingerprint = heroBriefFingerprint,
                                    ideaHasMore = ideaHasMore,
                                    ideaBreadth = ideaBreadth,
                                    ideaSearchError = ideaSearchError,
                                    ideasFavoritesOnly = ideasFavoritesOnly,
                                    ideaGeneralLoaded = ideaGeneralLoaded,
                                    ideaGeneralLoadGeneration = ideaGeneralLoadGeneration,
                                    ideaGeneralError = ideaGeneralError,
                                ).Content(this)
                            }
                        }
                    }
    }
}
