/*
 * Renders the ideas section of the invitations screen as a Compose fragment built from state
 * holders and callbacks that the caller owns and shares. Calling the instance shows up to five
 * parts in order: a notice for a missing deep-linked idea, an empty or onboarding message chosen
 * from the filter, search and interest state, one card per idea to render, a progress row for
 * general results, and an acquisition card followed by a load-more or show-all button. The
 * MutableState and snapshot-map fields are shared with the helper functions that the buttons call,
 * such as saveSignalGapInterests, submitCustomInterest, searchIdeasNow and the per-idea
 * actions. Those helpers write back into the same holders, and recomposition redraws this content
 * from what they write. Plain lists and booleans such as ideasToRender or showingIdeaSearch are
 * fixed for one instance, so the caller must build a new instance to change them.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import com.peldanor.sponic.ui.components.AcquisitionCard
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SignalGapCard
import com.peldanor.sponic.ui.components.SponicaAsyncOutlinedButton
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/*
 * Content of the ideas section on the invitations screen: the missing deep-link
 * notice, the empty, searching and personalizing states, the idea cards and the
 * more-results controls.
 */
internal class `IdeasSectionContent`(
    val missingDeepLinkedIdea: String?,
    val client: SpotkaInvitationsClient,
    val ideasClient: SpotkaIdeasClient,
    val prefs: SharedPreferences,
    val authToken: String,
    val refreshAuthToken: (suspend () -> String?)?,
    val topBarActions: SponicaTopBarActions,
    val copyStrings: Map<String, String>,
    val alert: DisappearingAlertController,
    val scope: CoroutineScope,
    val context: Context,
    val initialIdeasId: String?,
    val matchLists: MatchListFreshness,
    val loadGeneration: MutableState<Int>,
    val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    val loading: MutableState<Boolean>,
    val refreshing: MutableState<Boolean>,
    val error: MutableState<String?>,
    val rankingPollExhausted: MutableState<Boolean>,
    val matchGeneralLoaded: MutableState<Boolean>,
    val matchGeneralError: MutableState<String?>,
    val matchGeneralLoading: MutableState<Boolean>,
    val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    val matchGeneralLoadGeneration: MutableIntState,
    val ideasToRender: List<SpotkaIdeasClient.Idea>,
    val ideasToRenderBase: List<SpotkaIdeasClient.Idea>,
    val facetIdeas: List<SpotkaIdeasClient.Idea>,
    val ideasAfterDate: List<SpotkaIdeasClient.Idea>,
    val showFavoritesOnly: Boolean,
    val dateFilterActive: Boolean,
    val showingIdeaSearch: Boolean,
    val hasIdeaStructuredFilters: Boolean,
    val ideasCatalogEmpty: Boolean,
    val ideasAcquisitionDone: Boolean,
    val ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    val ideasLoadGeneration: MutableState<Int>,
    val ideasLoading: MutableState<Boolean>,
    val ideasRefreshing: MutableState<Boolean>,
    val ideasError: MutableState<String?>,
    val ideaSearchInFlight: MutableState<Boolean>,
    val ideasBetaGated: MutableState<Boolean>,
    val ideaQuery: MutableState<String>,
    val ideasPersonalizedOnly: MutableState<Boolean>,
    val ideasRankPending: MutableState<Boolean>,
    val ideasSearching: MutableState<Boolean>,
    val ideaGeneralLoading: MutableState<Boolean>,
    val ideaDeepLinkReason: MutableState<String?>,
    val ideaDeepLinkBringIntoView: BringIntoViewRequester,
    val pendingDeletionIds: MutableState<Set<String>>,
    val deletedInvitationIds: MutableState<Set<String>>,
    val signalGapSaving: MutableState<Boolean>,
    val fernAvatarUrl: MutableState<String?>,
    val ideasBusyId: MutableState<String?>,
    val ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    val ideasCompactCollapseNonce: MutableState<Int>,
    val ideasFullView: MutableState<Boolean>,
    val moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    val selectedTab: MutableState<Int>,
    val localFocusInvitationId: MutableState<String?>,
    val wizardSession: MutableLongState,
    val wizardFinisher: EventWizardFinisher,
    val invitationsListState: LazyListState,
    val hideWhy: HideWhyController,
    val rankingSpinnerBudgetMs: Long,
    val pollIntervalStartMs: Long,
    val pollBudgetMs: Long,
    val pollIntervalCapMs: Long,
    val msgSignInAgain: String,
    val msgUpdateFailed: String,
    val msgSearchFailed: String,
    val msgIdeasLoadSignIn: String,
    val msgLoadFailed: String,
    val msgNoBrowser: String,
    val msgNoMapApp: String,
    val msgLinkUnsafe: String,
    val pendingInterestsSearchIdeas: Boolean,
    val onConsumePendingInterestsSearchIdeas: () -> Unit,
    val pendingAutoSearchIdeas: Boolean,
    val onConsumePendingAutoSearchIdeas: () -> Unit,
    val onStartInterestsInterview: () -> Unit,
    val onOpenProfileLocation: () -> Unit,
    val onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    val onAcquisitionTalkToFern: (String, String) -> Unit,
    val onAcquisitionDefer: (String, String) -> Unit,
    val onAcquisitionDecline: (String, String) -> Unit,
    val acquisitionSavingSurface: String,
    val moreInfoClient: SpotkaMoreInfoClient,
    val moreInfoOpenKey: MutableState<String?>,
    val moreInfoAskedAt: SnapshotStateMap<String, Long>,
    val moreInfoDistanceSeq: MutableIntState,
    val moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    val ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    val ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    val ideasConvertOverlay: MutableState<Boolean>,
    val ideasFavoriteResortPending: MutableState<Boolean>,
    val matchesFavoriteResortPending: MutableState<Boolean>,
    val matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    val consumedFocusInvitationId: MutableState<String?>,
    val pinnedCreatedInvitationId: MutableState<String?>,
    val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    val wizardThenInviteId: MutableState<String?>,
    val profileLanguageCodes: MutableState<List<String>>,
    val wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    val wizardDraft: MutableState<EventWizard.Draft?>,
    val wizardSteps: MutableState<List<EventWizard.Step>>,
    val wizardDirectMode: MutableState<Boolean>,
    val wizardSkipKeys: MutableState<Set<String>>,
    val wizardStep: MutableIntState,
    val wizardError: MutableState<String?>,
    val wizardSaving: MutableState<Boolean>,
    val heroEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val heroEditorError: MutableState<String?>,
    val heroBriefAttire: MutableState<String>,
    val heroBriefScene: MutableState<String>,
    val heroBriefStyle: MutableState<String>,
    val heroBriefFingerprint: MutableState<String?>,
    val ideaHasMore: MutableState<Boolean>,
    val ideaBreadth: MutableState<Int>,
    val ideaSearchError: MutableState<String?>,
    val ideasFavoritesOnly: MutableState<Boolean>,
    val ideaGeneralLoaded: MutableState<Boolean>,
    val ideaGeneralLoadGeneration: MutableState<Int>,
    val ideaGeneralError: MutableState<String?>,
) {

    // The opt-in covers the experimental foundation APIs this function uses, such as attaching a
    // bring-into-view requester to the deep-linked card. The function is invoked with the
    // ColumnScope of the enclosing section column.
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(sectionGroup: ColumnScope) {
        // The notice exists only while missingDeepLinkedIdea is non-null. Its value is the
        // LaunchedEffect key, so the resolve call starts once per distinct message rather than on
        // every recomposition, and it is cancelled when the notice leaves composition.
        missingDeepLinkedIdea?.let { safeMessage ->
            LaunchedEffect(safeMessage) {
                // Receives the deep-link reason, tab and focus states together with the ideas
                // client and the token refresher, so it can act on the missing idea from the
                // effect's coroutine without going through this class.
                resolveMissingDeepLinkedIdea(
                    ideaDeepLinkReason,
                    ideasClient,
                    safeMessage,
                    authToken,
                    refreshAuthToken,
                    selectedTab,
                    localFocusInvitationId,
                )
            }
            // The card is gated on missingDeepLinkedIdea and not on ideaDeepLinkReason, so it
            // stays visible until an instance is built with that value set to null.
            Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                // copyText looks the message up in copyStrings by key and falls back to the
                // English sentence when the key is absent.
                Text(copyText(copyStrings, "mobile.invitations.ideas.deep_link_missing", fallback = "This idea is no longer available."))
                // Dismiss only clears ideaDeepLinkReason. The LaunchedEffect above is not
                // restarted, because its key is the unchanged message.
                OutlinedButton(onClick = { ideaDeepLinkReason.value = null }) { Text(copyStrings["mobile.dismiss"] ?: "Dismiss") }
            }
        }

        // The empty-state messages wait while a search request is in flight, so an empty list is
        // not reported as "no results" before the response arrives.
        if (ideasToRender.isEmpty() && !ideaSearchInFlight.value) {
            // emptyFilterKind gets the favorites and date flags plus the counts at each filtering
            // stage (facet list, after the date filter, final list). Only its "date" and
            // "favorites" results are handled here; any other result falls through to the search
            // and signal-gap handling.
            val emptyKind = IdeaDateFilter.emptyFilterKind(
                showFavoritesOnly,
                dateFilterActive,
                facetIdeas.size,
                ideasAfterDate.size,
                ideasToRender.size,
            )

            // The branches are tested in order and the first true one wins. A "date" result that
            // fails its extra guard lands in the else branch, not in the favorites branch.
            when {
                // The date message appears only when there was something to filter: facet ideas
                // exist, a search is showing, or structured filters are set. Otherwise an empty
                // catalog would be blamed on the dates.
                emptyKind == "date" &&
                    (facetIdeas.isNotEmpty() || showingIdeaSearch || hasIdeaStructuredFilters) -> {
                    Text(
                        copyText(
                            copyStrings,
                            "mobile.invitations.ideas.date_empty",
                            fallback = "No ideas match these dates.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // The favorites message does not check the facet or search state, so it shows
                // whenever emptyFilterKind reports "favorites".
                emptyKind == "favorites" -> {
                    Text(
                        copyText(
                            copyStrings,
                            "mobile.invitations.ideas.favorites_empty",
                            fallback = "No favorite ideas match these filters.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                else -> {
                    // The query is trimmed and lowercased with Locale.ROOT so matching does not
                    // change with the device language. Outside search it is empty, which forces
                    // chipMatch to false.
                    val query =
                        if (showingIdeaSearch) ideaQuery.value.trim().lowercase(java.util.Locale.ROOT) else ""
                    // chipMatch is a case-insensitive substring test against each chip's slug and
                    // optional label. For example, the query "yog" matches a chip with slug
                    // "yoga". The trailing == true turns a missing state, signal gap or chip list
                    // into false.
                    val chipMatch =
                        query.isNotEmpty() &&
                                ideasState.value?.signal_gap?.chip_options?.any { chip ->
                                    chip.slug.lowercase(java.util.Locale.ROOT).contains(query) ||
                                            (chip.label?.lowercase(java.util.Locale.ROOT)?.contains(query) ==
                                                true)
                                } == true
                    // When the search text names a known interest chip, the empty search result is
                    // replaced by a signal-gap card that offers just those chips, instead of the
                    // plain "no match" text.
                    if (chipMatch) {
                        // This applies the same slug-or-label predicate as chipMatch and must stay
                        // identical to it. Because chipMatch already found at least one chip, the
                        // filtered list is never empty here. The emptyList fallback only covers a
                        // null chip list.
                        val filteredGap =
                            ideasState.value?.signal_gap?.copy(
                                chip_options = ideasState.value?.signal_gap?.chip_options
                                    ?.filter { chip ->
                                        chip.slug.lowercase(java.util.Locale.ROOT)
                                            .contains(query) ||
                                                (chip.label?.lowercase(java.util.Locale.ROOT)
                                                    ?.contains(query) == true)
                                    } ?: emptyList(),
                            )
                        // The save callback passes saveSignalGapInterests both the ideas state and
                        // the invitation, match and polling state. Saving interests can therefore
                        // refresh ideas and invitations together, using the ranking spinner and
                        // poll-interval budgets given to this class.
                        SignalGapCard(
                            filteredGap,
                            copyStrings,
                            fernAvatarUrl.value,
                            signalGapSaving.value,
                            topBarActions.language.code,
                            { interests ->
                                saveSignalGapInterests(
                                    scope, signalGapSaving, alert, copyStrings, ideasClient, authToken,
                                    refreshAuthToken ?: { null }, ideasState, state, loadGeneration, loading, refreshing, error,
                                    rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs,
                                    msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
                                    matchGeneralLoading, matchGeneralResults, matchLists, matchGeneralLoadGeneration,
                                    client, prefs, topBarActions, pendingDeletionIds, deletedInvitationIds,
                                    pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                                    pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn,
                                    ideasLoadGeneration, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated,
                                    ideasSearching, ideasRankPending, interests,
                                )
                            },
                            onStartInterestsInterview,
                            { text ->
                                // The third callback saves an interest typed in the member's own
                                // words, then reloads ideas and invitations with the same state
                                // holders and poll settings.
                                submitCustomInterest(
                                    text, copyStrings, authToken, refreshAuthToken ?: { null }, prefs, topBarActions,
                                    pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                                    pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn,
                                    ideasLoadGeneration, ideasState, ideasLoading, ideasRefreshing, ideasError,
                                    ideasBetaGated, ideasClient, ideasSearching, ideasRankPending, loadGeneration,
                                    state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                                    pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted,
                                    matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
                                    matchLists, matchGeneralLoadGeneration, client, pendingDeletionIds,
                                    deletedInvitationIds,
                                )
                            },
                        )
                    } else if (showingIdeaSearch || (hasIdeaStructuredFilters && !ideasCatalogEmpty)) {
                        // When no chip matches, the generic "no match" text appears only for an
                        // active search, or for structured filters over a non-empty catalog.
                        // Otherwise this block draws nothing and the onboarding block below
                        // decides what to show.
                        Text(
                            copyText(
                                copyStrings,
                                "mobile.invitations.ideas.search_empty",
                                fallback = "No social ideas match your search. Try different words.",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        // This block is independent of the one above, and both can render in the same pass. It
        // reads ideasToRenderBase, the list before filters, and stays quiet during search, after
        // an error or while either load is running, so the onboarding states only describe a
        // settled, empty catalog.
        if (!showingIdeaSearch && ideasToRenderBase.isEmpty() && ideasError.value == null && !ideasLoading.value && !ideaGeneralLoading.value) {
            // A missing or blank city from the server falls back to "Warsaw". The result is used
            // both in the searching message and as the generate button's label.
            val city =
                ideasState.value?.city?.takeIf { it.isNotBlank() }
                    ?: "Warsaw"
            // The order decides which state wins when several hold at once. A running search beats
            // the signal-gap card, an unsupported city beats rank-pending, and interest_state
            // "none" without a signal gap falls through to the interview card further down.
            when {
                // While ideasSearching is true, this spinner row replaces every other onboarding
                // state, including the generate button that set the flag.
                ideasSearching.value -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = SponicaSpacing.step2),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The spinner is sized by hand to sit on the text baseline; the
                        // rank-pending row below uses the spacing token instead.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        // The map argument fills the {city} placeholder in either the copy string
                        // or the fallback, so the text names the city resolved above.
                        Text(
                            copyText(
                                copyStrings,
                                "mobile.invitations.ideas.searching",
                                mapOf("city" to city),
                                "Searching {city} for ideas…",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // The signal-gap card here shows every chip the server sent, unlike the search
                // branch above, which narrows them to the query. Its callbacks are the same save
                // and reload paths.
                ideasState.value?.interest_state == "none" && ideasState.value?.signal_gap != null ->
                    SignalGapCard(
                        ideasState.value?.signal_gap,
                        copyStrings,
                        fernAvatarUrl.value,
                        signalGapSaving.value,
                        topBarActions.language.code,
                        { interests ->
                            saveSignalGapInterests(
                                scope, signalGapSaving, alert, copyStrings, ideasClient, authToken,
                                refreshAuthToken ?: { null }, ideasState, state, loadGeneration, loading, refreshing, error,
                                rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs,
                                msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
                                matchGeneralLoading, matchGeneralResults, matchLists, matchGeneralLoadGeneration,
                                client, prefs, topBarActions, pendingDeletionIds, deletedInvitationIds,
                                pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                                pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn,
                                ideasLoadGeneration, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated,
                                ideasSearching, ideasRankPending, interests,
                            )
                        },
                        onStartInterestsInterview,
                        { text ->
                            // This is the same save-and-reload path as the search-branch card, so
                            // an interest typed on either card refreshes ideas and invitations.
                            submitCustomInterest(
                                text, copyStrings, authToken, refreshAuthToken ?: { null }, prefs, topBarActions,
                                pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                                pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn,
                                ideasLoadGeneration, ideasState, ideasLoading, ideasRefreshing, ideasError,
                                ideasBetaGated, ideasClient, ideasSearching, ideasRankPending, loadGeneration,
                                state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                                pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted,
                                matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
                                matchLists, matchGeneralLoadGeneration, client, pendingDeletionIds,
                                deletedInvitationIds,
                            )
                        },
                    )

                // The unsupported-city card is chosen from the server's reason field alone. It
                // appears only after the searching and signal-gap cases have been ruled out.
                ideasState.value?.reason == "unsupported_city" ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        // This text and the button label below have no English fallback and depend
                        // entirely on copyStrings.
                        Text(
                            copyStrings["mobile.invitations.ideas.unsupported_city"]
                                ?: "",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The caller's profile-location handler is passed through unchanged; this
                        // class never changes the city itself.
                        OutlinedButton(onClick = onOpenProfileLocation) {
                            Text(
                                copyStrings["mobile.invitations.ideas.change_location"]
                                    ?: "",
                            )
                        }
                    }

                // Rank-pending is checked after the city check, so an unsupported city never shows
                // the "personalizing" spinner.
                ideasRankPending.value -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                    ) {
                        // The spinner uses the step4 spacing token as its size, so it scales with
                        // the theme's spacing scale.
                        CircularProgressIndicator(modifier = Modifier.size(SponicaSpacing.step4))
                        // The text follows the spinner in the same row, and the row's
                        // spacedBy(step2) keeps them apart.
                        Text(
                            copyText(copyStrings, "mobile.invitations.ideas.personalizing", fallback = "Personalizing ideas for you…"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // The generate button appears only when the server reports both has_signal and
                // can_search_now true. A null can_search_now counts as false, and the case falls
                // through to the interview check and then the generic text.
                ideasState.value?.interest_state == "has_signal" && ideasState.value?.can_search_now == true -> {
                    // A Column stacks the explanation above a full-width button with step2
                    // spacing.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                    ) {
                        // This line explains why the list is empty even though the user already
                        // has interests.
                        Text(
                            copyText(copyStrings, "mobile.invitations.ideas.empty_generated", fallback = "No personalized ideas yet — generate some."),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // searchIdeasNow receives ideasSearching and ideasBusyId to mark the
                        // request, plus the list and load states so it can reload afterwards. The
                        // button is disabled while ideasSearching is true. On the next
                        // recomposition the spinner branch at the top of this when also takes
                        // over.
                        SponicaPrimaryButton(
                            onClick = {
                                searchIdeasNow(
                                    scope,
                                    ideasSearching,
                                    ideasBusyId,
                                    ideasClient,
                                    authToken,
                                    refreshAuthToken,
                                    ideasRankPending,
                                    prefs,
                                    topBarActions,
                                    pendingInterestsSearchIdeas,
                                    onConsumePendingInterestsSearchIdeas,
                                    pendingAutoSearchIdeas,
                                    onConsumePendingAutoSearchIdeas,
                                    copyStrings,
                                    msgIdeasLoadSignIn,
                                    ideasLoadGeneration,
                                    ideasState,
                                    ideasLoading,
                                    ideasRefreshing,
                                    ideasError,
                                    ideasBetaGated,
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !ideasSearching.value,
                            shape = SponicShapes.button,
                        ) {
                            // The button's label is only the resolved city name, with no verb from
                            // copyStrings.
                            Text(city)
                        }
                    }
                }

                // This branch is reached only after the state has loaded. A null interest_state,
                // or "none" without a signal gap, invites the interview. A null ideasState skips
                // to the generic text.
                ideasState.value != null &&
                    (ideasState.value?.interest_state == null || ideasState.value?.interest_state == "none") ->
                    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                        // This copy key has an English fallback; the button label below has none.
                        Text(copyText(copyStrings, "mobile.invitations.ideas.start_interview", fallback = "Tell Fern what you like."))
                        // Starting the interview from here uses the same caller callback the
                        // signal-gap cards receive.
                        OutlinedButton(onClick = onStartInterestsInterview) {
                            Text(copyStrings["mobile.invitations.ideas.start_interview_button"] ?: "")
                        }
                    }

                else ->
                    Text(
                        copyText(
                            copyStrings,
                            "mobile.invitations.tab_ideas_empty",
                            fallback = "Fern is watching the city for you.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
            }
        }
        // One card is composed per idea in ideasToRender, the list after filters, each followed by
        // a spacer. The index is passed through so IdeaCard knows the card's position.
        ideasToRender.forEachIndexed { index, idea ->
            val sourceKey = idea.sourceKey
            // A local entry in ideasAddedToCalendar, keyed by sourceKey, overrides the server's
            // on_calendar. A stored false hides a server true until the map entry changes. With no
            // entry, a null on_calendar counts as not added.
            val isAdded = ideasAddedToCalendar[sourceKey] ?: (idea.on_calendar == true)
            // Dismissal is read from the idea's state string. Only the exact value "dismissed"
            // counts.
            val isDismissed = idea.state == "dismissed"
            // This flag marks the card whose id equals the idea id the screen was opened with.
            val isDeepLinked = idea.id == initialIdeasId
            // The link handler is null when safeExternalUrl yields no URL for ticket_url, so
            // IdeaCard receives no handler for that idea.
            val onOpenUrl: (() -> Unit)? =
                safeExternalUrl(idea.ticket_url)?.let { safeUrl ->
                    {
                        // openUrlSafely receives two alert messages: one for a link it rejects and
                        // one for when no browser can open it. Failures therefore surface through
                        // the shared alert controller.
                        openUrlSafely(
                            url = safeUrl,
                            alert = alert,
                            unsafeMessage = msgLinkUnsafe,
                            context = context,
                            unavailableMessage = msgNoBrowser,
                        )
                    }
                }
            // The guide link follows the same pattern through safeGuideUrl, and its handler is
            // null when that returns null.
            val onOpenGuide: (() -> Unit)? =
                safeGuideUrl(idea.guide_url)?.let { safeGuideUrl ->
                    {
                        // This uses the same opener and messages as the ticket link, so both
                        // failure cases read the same to the user.
                        openUrlSafely(
                            url = safeGuideUrl,
                            alert = alert,
                            unsafeMessage = msgLinkUnsafe,
                            context = context,
                            unavailableMessage = msgNoBrowser,
                        )
                    }
                }
            // More info is offered only for subjects that already have a card stack.
            val subjectKey =
                SpotkaMoreInfoClient.subjectFor(idea.city_event_id, idea.activity_id)?.key
                    ?.takeIf { moreInfoStacks.containsKey(it) }
            // The more-info handler exists only when the subject key was resolved and already has
            // a stack in moreInfoStacks, as the comment above requires.
            val onMoreInfo: (() -> Unit)? =
                subjectKey?.let { key ->
                    {
                        // revealMoreInfo is given the subject key and the shared stacks map, so
                        // repeated taps on the same idea work against the same entry.
                        revealMoreInfo(
                            key = key,
                            scope = scope,
                            openKey = moreInfoOpenKey,
                            askedAt = moreInfoAskedAt,
                            stacks = moreInfoStacks,
                            prefs = prefs,
                            distanceSeq = moreInfoDistanceSeq,
                            distance = moreInfoDistance,
                            client = moreInfoClient,
                            authToken = authToken,
                            refreshAuthToken = refreshAuthToken,
                        )
                    }
                }
            // The busy flag is true whenever any idea has an action pending, not only this one.
            // One request in flight therefore marks every card busy.
            IdeaCard(
                index,
                idea,
                ideasBusyId.value != null,
                isAdded,
                isDismissed,
                ideasFullView.value,
                isDeepLinked,
                ideasCompactCollapseNonce.value,
                copyStrings,
                topBarActions.language.code,
                idea.canConvertToInvitation,
                {
                    // addIdeaToCalendar receives the calendar map and sourceKey, so it can record
                    // the new state under the same key the card reads above, alongside the busy id
                    // and the ideas list states.
                    toggleCalendar(
                        ideasAddedToCalendar = ideasAddedToCalendar,
                        ideaSourceKey = sourceKey,
                        idea = idea,
                        copyStrings = copyStrings,
                        ideasClient = ideasClient,
                        scope = scope,
                        ideasBusyIdState = ideasBusyId,
                        authToken = authToken,
                        refreshAuthToken = refreshAuthToken,
                        alert = alert,
                        msgSignInAgain = msgSignInAgain,
                        prefs = prefs,
                        topBarActions = topBarActions,
                        msgUpdateFailed = msgUpdateFailed,
                        ideasLoadGenerationState = ideasLoadGeneration,
                        ideasState = ideasState,
                        ideaResults = ideaResults,
                        ideaGeneralResults = ideaGeneralResults,
                        selectedTabState = selectedTab,
                        ideasConvertOverlayState = ideasConvertOverlay,
                    )
                },
                {
                    // toggleIdeaFavorite receives both the ideas states and the match states,
                    // together with their resort-pending flags, so favoriting an idea can reorder
                    // both lists.
                    toggleIdeaFavorite(
                        idea, sourceKey, ideasClient, prefs, topBarActions, ideasFavoriteResortPending,
                        ideasLoadGeneration, ideasState, ideaResults, ideaGeneralResults,
                        matchesFavoriteResortPending, state, matchResults, matchGeneralResults, scope, ideasBusyId,
                        authToken, refreshAuthToken, alert, msgSignInAgain, copyStrings, msgUpdateFailed,
                        selectedTab, ideasConvertOverlay,
                    )
                },
                { kind, reason, detail, localeTag, onDone ->
                    recordIdeaFeedback(
                        scope = scope,
                        idea = idea,
                        copyStrings = copyStrings,
                        alert = alert,
                        ideasClient = ideasClient,
                        authToken = authToken,
                        refreshAuthToken = refreshAuthToken,
                        factor = kind,
                        subtype = reason,
                        claimKey = detail,
                        direction = localeTag,
                        onDone = onDone,
                    )
                },
                {
                    // Converting an idea to an invitation touches the invitation list, polling,
                    // wizard, ideas and focus state at once. It therefore receives nearly every
                    // holder, and it needs the LazyListState to scroll the invitations list.
                    convertIdeaToInvitation(
                        sourceKey, ideasBusyId, ideasConvertOverlay, ideasClient, idea, state, loadGeneration,
                        loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs,
                        pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                        matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
                        matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
                        pendingDeletionIds, deletedInvitationIds, selectedTab, consumedFocusInvitationId,
                        pinnedCreatedInvitationId, localFocusInvitationId, wizardFinisher, languageEditor,
                        costEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes,
                        wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode,
                        wizardSkipKeys, wizardStep, wizardError, wizardSaving, alert, invitationsListState,
                        pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas,
                        onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, ideasLoadGeneration, ideasState,
                        ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasSearching, ideasRankPending,
                        heroEditor, heroEditorError, heroBriefAttire, heroBriefScene, heroBriefStyle,
                        heroBriefFingerprint, msgSignInAgain, msgUpdateFailed, ideaResults, ideaGeneralResults,
                    )
                },
                {
                    // hideIdea receives the hideWhy controller along with the ideas states and
                    // busy id, so hiding can go through that controller as well as update the
                    // list.
                    hideIdea(
                        idea, sourceKey, ideasClient, alert, copyStrings, prefs, topBarActions,
                        ideasLoadGeneration, ideasState, ideaResults, ideaGeneralResults, scope, ideasBusyId,
                        authToken, refreshAuthToken, msgSignInAgain, msgUpdateFailed, selectedTab,
                        ideasConvertOverlay, hideWhy,
                    )
                },
                onOpenUrl,
                onOpenGuide,
                onMoreInfo,
                {
                    // Maps are opened from the venue name and district rather than coordinates,
                    // and msgNoMapApp covers the case where no app can handle the request.
                    openIdeaMaps(context, alert, msgNoMapApp, idea.venue_name, idea.district)
                },
                fernAvatarUrl.value,
                if (!initialIdeasId.isNullOrBlank() && idea.id == initialIdeasId) {
                    // The requester is attached only when initialIdeasId is non-blank and matches,
                    // so at most the deep-linked card receives it and a blank id never gets
                    // scrolled into view.
                    Modifier.bringIntoViewRequester(ideaDeepLinkBringIntoView)
                } else {
                    // Every other card gets a plain Modifier, so the requester is never shared
                    // between cards.
                    Modifier
                },
            )
            // Every card, including the last, is followed by a step3 gap.
            Spacer(Modifier.height(SponicaSpacing.step3))
        }
        // While general ideas load outside search, a spinner row is appended below the cards
        // already shown. The empty block above also stays quiet during this load.
        if (!showingIdeaSearch && ideaGeneralLoading.value) {
            // The row is full width with vertical padding so it lines up with the searching row
            // above.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = SponicaSpacing.step2),
            ) {
                // A small 16 dp, 2 dp stroke spinner keeps the row compact.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                // This text reports that more ideas are still being matched.
                Text(
                    copyText(copyStrings, "mobile.invitations.ideas.vector_matching_more", fallback = "Vector matching more ideas…"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // interest_refine is read once and passed whole to AcquisitionCard as its refine data.
        val activityPrefs = ideasState.value?.interest_refine
        // Despite its name, this holds the card part of interest_refine. Its attribute,
        // presentation and options decide whether the card shows.
        val topInterestIds = activityPrefs?.card
        // Longer lists offer the interests card only when someone else showed interest.
        val showFernInterests =
            ideasToRender.size <= 3 ||
            ideasToRender.any { (it.others_interested_count ?: 0) > 0 }
        // Every condition must hold. For example, with six ideas and none having
        // others_interested_count above zero, showFernInterests is false and the card stays
        // hidden; with three ideas it can show. The card is also kept away from search, favorites,
        // general loading, a has_signal user and the signal-gap case. The equality test on
        // topInterestIds's attribute_id holds only when topInterestIds is non-null, which lets the
        // next two conditions read it directly.
        val showAcquisition =
            !showingIdeaSearch &&
            ideasPersonalizedOnly.value &&
            !showFavoritesOnly &&
            !ideaGeneralLoading.value &&
            showFernInterests &&
            !ideasAcquisitionDone &&
            ideasState.value?.interest_state != "has_signal" &&
            !(ideasState.value?.interest_state == "none" && ideasState.value?.signal_gap != null) &&
            topInterestIds?.attribute_id == "act_interest_coverage" &&
            topInterestIds.presentation == "multi" &&
            !topInterestIds.options.isNullOrEmpty()
        // When shown, the card sits after the cards and the loading row and before the
        // more-results button.
        if (showAcquisition) {
            // Saving is shown only while acquisitionSavingSurface equals "activity_prefs", so a
            // save started from another surface does not show a spinner here. Answers and declines
            // go to the caller's callbacks.
            AcquisitionCard(
                surfaceBlock = activityPrefs,
                copyStrings = copyStrings,
                fernAvatarUrl = fernAvatarUrl.value,
                saving = acquisitionSavingSurface == "activity_prefs",
                onAnswer = onAcquisitionAnswer,
                onDecline = onAcquisitionDecline,
                onDefer = onAcquisitionDefer,
                onTalkToFern = onAcquisitionTalkToFern,
                modifier = Modifier.padding(bottom = SponicaSpacing.step3),
            )
        }
        // During search, load-more appears only when shouldShowMore approves ideaHasMore together
        // with the in-flight flag. The show-all branch is an else-if, so the two buttons never
        // appear together.
        if (showingIdeaSearch && IdeaDateFilter.shouldShowMore(ideaHasMore.value, ideaSearchInFlight.value)) {
            // This is a suspend lambda because SponicaAsyncOutlinedButton takes a suspending
            // click. searchIdeasMore receives the query, breadth, results and hasMore holders, so
            // it can append results and update whether more remain.
            val loadMoreIds: suspend () -> Unit = {
                searchIdeasMore(
                    breadth = ideaBreadth,
                    msgSearchFailed = msgSearchFailed,
                    ideaQuery = ideaQuery,
                    inFlight = ideaSearchInFlight,
                    error = ideaSearchError,
                    ideasClient = ideasClient,
                    authToken = authToken,
                    refreshAuthToken = refreshAuthToken,
                    state = ideasState,
                    ideasFavoritesOnly = ideasFavoritesOnly,
                    ideasPersonalizedOnly = ideasPersonalizedOnly,
                    generalResults = ideaGeneralResults,
                    results = ideaResults,
                    hasMore = ideaHasMore,
                )
            }
            // The async button runs loadMoreIds itself. This code sets no flag before the call, so
            // it relies on ideaSearchInFlight inside searchIdeasMore.
            SponicaAsyncOutlinedButton(
                onClick = loadMoreIds,
                modifier = Modifier.fillMaxWidth(),
                shape = SponicShapes.button,
            ) {
                // The label comes only from copyStrings, with no English fallback.
                Text(copyStrings["mobile.invitations.ideas.load_more"] ?: "")
            }
        } else if (!showingIdeaSearch && ideasPersonalizedOnly.value && !showFavoritesOnly && !ideaGeneralLoading.value) {
            // Personalized-only list: offer to reveal the general ideas as well.
            OutlinedButton(
                onClick = {
                    revealNonPersonalizedIdeas(
                        scope,
                        ideasPersonalizedOnly,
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
                },
                modifier = Modifier.fillMaxWidth(),
                shape = SponicShapes.button,
            ) {
                // The click runs revealNonPersonalizedIdeas with the personalized-only flag and
                // the general loading, loaded, generation, error and results holders. Once
                // ideaGeneralLoading turns true, this button's own condition fails and the loading
                // row above appears in its place.
                Text(copyStrings["mobile.invitations.ideas.show_all"] ?: "")
            }
        }
        // The open more-info stack shows in a sheet over the tab until it is closed.
        moreInfoOpenKey.value?.let { key ->
            moreInfoStacks[key]?.let { cards ->
                val sourceUrl = ideasToRender.firstOrNull {
                    SpotkaMoreInfoClient.subjectFor(it.city_event_id, it.activity_id)?.key == key
                }?.public_event_url
                MoreInfoSheet(cards, copyStrings, sourceUrl) { moreInfoOpenKey.value = null }
            }
        }
    }
}
