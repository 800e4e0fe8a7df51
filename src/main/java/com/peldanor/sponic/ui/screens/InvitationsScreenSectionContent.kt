/*
 * Renders the matches section of the invitations screen: an optional card for users who cannot
 * respond yet, the filter toolbar, status rows, one card per match, and the trailing load-more,
 * unlock and reveal controls. The class receives every piece of screen state as a constructor
 * argument, mostly MutableState holders owned by the caller, so reading them during invoke
 * subscribes this section to recomposition and writing them in callbacks feeds back to the owning
 * screen. Match lists come from four sources: the feed in current, search results, the general
 * list and guest plans. On each composition, invoke picks which list to rank, drops guest plans,
 * then applies the date and favorites filters before drawing cards. User actions either write
 * dialog-target states such as joinConfirm, leaveEvent and reportTarget, or launch network helpers
 * in scope that share the same state holders, generation counters and polling budgets.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.HostProfileTarget
import com.peldanor.sponic.ui.components.MatchUnlockCard
import com.peldanor.sponic.ui.components.SponicaAsyncOutlinedButton
import com.peldanor.sponic.ui.components.SponicaAsyncTextButton
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.matchUnlockChips
import com.peldanor.sponic.ui.components.shouldShowMatchUnlockCard
import com.peldanor.sponic.ui.components.shouldShowMatchesEmptyCopy
import com.peldanor.sponic.ui.components.shouldShowNonPersonalizedMatchesReveal
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class is a composable ColumnScope receiver function, so the caller can place it inside a
 * Column as section content. It holds no state of its own: every value is either a snapshot of the
 * current render (current, guestPlans, flags and ids) or a state holder that the callbacks mutate.
 * It must be rebuilt whenever the snapshot values change, because they are plain vals.
 */
internal class InvitationsScreenSectionContent(
    private val current: SpotkaInvitationsClient.StateResponse?,
    private val directSharedPreview: String?,
    private val fullScreenEvent: String?,
    private val matchesPersonalizedOnly: MutableState<Boolean>,
    private val onPersonalizedOnlyChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val copyStrings: Map<String, String>,
    private val matchLists: MatchListFreshness,
    private val authToken: String?,
    private val refreshAuthToken: suspend () -> String?,
    private val client: SpotkaInvitationsClient,
    private val onOpenPersonalDetails: () -> Unit,
    private val matchesHeading: String,
    private val guestPlans: List<SpotkaInvitationsClient.Match>,
    private val ideasClient: SpotkaIdeasClient,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
    private val msgLoadFailed: String,
    private val pendingInterestsSearchIdeas: Boolean,
    private val onConsumePendingInterestsSearchIdeas: () -> Unit,
    private val pendingAutoSearchIdeas: Boolean,
    private val onConsumePendingAutoSearchIdeas: () -> Unit,
    private val msgIdeasLoadSignIn: String,
    private val alert: DisappearingAlertController,
    private val selectedTab: MutableState<Int>,
    private val matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchesFavoritesOnly: MutableState<Boolean>,
    private val matchesFullView: MutableState<Boolean>,
    private val matchesCompactCollapseNonce: MutableState<Int>,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchesDateFilter: MutableState<IdeaDateFilter.State>,
    private val matchQuery: MutableState<String>,
    private val matchBreadth: MutableState<Int>,
    private val matchHasMore: MutableState<Boolean>,
    private val matchSearchError: MutableState<String?>,
    private val matchSearchInFlight: MutableState<Boolean>,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchUnlockDismissed: MutableState<Boolean>,
    private val effectiveFocusTab: Int,
    private val effectiveFocusInvitationId: String?,
    private val onOpenFullScreenEvent: (String) -> Unit,
    private val focusBringIntoViewRequester: BringIntoViewRequester,
    private val sharedInvitationKind: String?,
    private val sharedInvitationRef: String?,
    private val fullScreenEventId: String?,
    private val msgCostNotEditable: String,
    private val msgCostLocked: String,
    private val wizardFinisher: EventWizardFinisher?,
    private val msgSignInAgain: String,
    private val hideWhy: HideWhyController,
    private val context: Context,
    private val msgNoMapApp: String,
    private val busyId: MutableState<String?>,
    private val hostProfileTarget: MutableState<HostProfileTarget?>,
    private val fernAvatarUrl: MutableState<String?>,
    private val focusTargetSizes: SnapshotStateMap<String, IntSize>,
    private val joinConfirm: MutableState<JoinConfirmTarget?>,
    private val leaveEvent: MutableState<LeaveEventTarget?>,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val feedback: SnapshotStateMap<String, String>,
    private val edits: SnapshotStateMap<String, String>,
    private val deletedInvitationIds: MutableState<Set<String>>,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val consumedFocusInvitationId: MutableState<String?>,
    private val localFocusInvitationId: MutableState<String?>,
    private val loadGeneration: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    private val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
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
    private val attendeesSheetTarget: MutableState<AttendeesSheetTarget?>,
    private val matchesFavoriteResortPending: MutableState<Boolean>,
    private val reportReason: MutableState<String?>,
    private val reportDetails: MutableState<String>,
    private val reportTarget: MutableState<ReportTarget?>,
    private val matchSearchRuns: MutableState<Int>,
    private val signalGapSaving: MutableState<Boolean>,
    private val ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    private val ideasLoadGeneration: MutableState<Int>,
    private val ideasLoading: MutableState<Boolean>,
    private val ideasRefreshing: MutableState<Boolean>,
    private val ideasError: MutableState<String?>,
    private val ideasBetaGated: MutableState<Boolean>,
    private val ideasSearching: MutableState<Boolean>,
    private val ideasRankPending: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {

    // Runs top to bottom on every recomposition. The derived lists are recomputed from the state
    // holders each time rather than cached, so a write to any holder read here, such as
    // matchResults or matchesDateFilter, redraws the whole section.
    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        // A null response or a null flag both count as false, so before the first load nothing can
        // be answered except shared invitations (see canRespond below).
        val canRespondToMatches = current?.has_three_published == true

        // The explainer card needs a loaded response in which the user cannot yet respond to
        // matches. It is suppressed in the direct shared preview and, by the nested check, in
        // full-screen event mode, so those focused views stay uncluttered.
        if (current != null && !canRespondToMatches && directSharedPreview == null) {
            if (fullScreenEvent == null) {
                Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                    // selectedTab is passed as the state holder itself, so the card can switch
                    // tabs directly.
                    InvitationsCardContent(copyStrings = copyStrings, selectedTab = selectedTab)
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        // A null response yields an empty feed. Every check below that uses matches or
        // activeMatches then treats the feed as having nothing to show.
        val matches = current?.matches ?: emptyList()
        // The favorites filter is offered once any loaded match (feed, search, general list or variant) is a favorite.
        val hasFavoritedMatches = matches.any { it.is_favorite } ||
            (matchResults.value ?: emptyList()).any { it.is_favorite } ||
            (!matchesPersonalizedOnly.value && (matchGeneralResults.value ?: emptyList()).any { it.is_favorite }) ||
            (current?.match_variants?.values?.any { variant -> variant.matches.any { it.is_favorite } } == true)
        // Captured once so the ranking, filtering and empty-message branches below all see the
        // same favorites setting during this composition.
        val showMatchFavoritesOnly = matchesFavoritesOnly.value
        // The toolbar is hidden in shared preview and full-screen mode. Its clear-search action
        // resets query, results, breadth, has-more and error together. Setting matchResults back
        // to null is what ends search mode, because showingMatchSearch is derived only from that
        // value.
        if (directSharedPreview == null && fullScreenEvent == null) {
            IdeasToolbarRow(
                fullView = matchesFullView.value,
                onShowFullView = { matchesFullView.value = true },
                onShowCompactView = {
                    matchesFullView.value = false
                    matchesCompactCollapseNonce.value += 1
                },
                personalizedOnly = matchesPersonalizedOnly.value,
                onPersonalizedOnlyChanged = { checked ->
                    matchesPersonalizedOnly.value = checked
                    onPersonalizedOnlyChanged(checked)
                    if (checked) {
                        // Turning on personalized-only bumps the generation counter that
                        // loadGeneralMatches also receives, so an earlier load can be told apart
                        // from the current state. The loading, error and loaded flags are then
                        // cleared, which hides the general-list spinner and error row.
                        matchGeneralLoadGeneration.intValue += 1
                        matchGeneralLoading.value = false
                        matchGeneralError.value = null
                        matchGeneralLoaded.value = false
                    } else {
                        // Turning personalized-only off always starts a fresh general-list load in
                        // scope. The toggle writes matchesPersonalizedOnly first, so the
                        // general-mode branches below take effect on the next recomposition, even
                        // while the load is still running.
                        scope.launch {
                            loadGeneralMatches(
                                copyStrings, matchLists, matchGeneralLoading, matchGeneralLoadGeneration,
                                matchGeneralLoaded, matchGeneralError, client, authToken,
                                refreshAuthToken, matchGeneralResults,
                            )
                        }
                    }
                },
                onEditPersonalDetails = onOpenPersonalDetails,
                favoritesFilter = IdeaFavoritesFilter.State(matchesFavoritesOnly.value, hasFavoritedMatches),
                onFavoritesFilterChanged = { matchesFavoritesOnly.value = it },
                dateFilter = matchesDateFilter.value,
                onDateFilterChanged = { matchesDateFilter.value = it },
                searchQuery = matchQuery.value,
                onSearchQueryChanged = { matchQuery.value = it },
                onClearSearch = {
                    matchQuery.value = ""; matchResults.value = null
                    matchBreadth.value = 0; matchHasMore.value = false; matchSearchError.value = null
                },
                copyStrings = copyStrings,
                switchSource = "mobile.invitations.matches",
            )
        }
        // A blank heading draws nothing and adds no bottom padding.
        if (matchesHeading.isNotBlank()) {
            Text(
                text = matchesHeading,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = SponicaSpacing.step2),
            )
        }
        // Whether the search progress row appears is left entirely to VectorSearchUi.showProgress,
        // based on the in-flight flag and the current query text.
        if (VectorSearchUi.showProgress(matchSearchInFlight.value, matchQuery.value)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(
                    copyText(copyStrings, "mobile.invitations.searching", fallback = "Searching…"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // A search error appears as soon as matchSearchError is set and stays until something
        // clears it, for example the toolbar's clear-search action.
        matchSearchError.value?.let { searchError ->
            Text(searchError, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = SponicaSpacing.step2))
        }
        // The general-list spinner shows only in general mode, and is suppressed while a search is
        // in flight, so the search progress row is the one shown in that case.
        if (!matchesPersonalizedOnly.value && matchGeneralLoading.value && !matchSearchInFlight.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(
                    copyText(copyStrings, "mobile.invitations.searching", fallback = "Searching…"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The general-list error is hidden in personalized-only mode and during a search, but it
        // stays in matchGeneralError, so it reappears once both conditions clear.
        val generalError = matchGeneralError.value?.takeIf { !matchesPersonalizedOnly.value && !matchSearchInFlight.value }
        if (generalError != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step2),
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the error text take the row's remaining width, pushing the retry
                // button to the end.
                Text(generalError, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                // Unlike the toggle above, the retry calls loadGeneralMatches directly from the
                // async button's click handler instead of going through scope.launch.
                SponicaAsyncTextButton(
                    onClick = {
                        loadGeneralMatches(
                            copyStrings, matchLists, matchGeneralLoading, matchGeneralLoadGeneration,
                            matchGeneralLoaded, matchGeneralError, client, authToken,
                            refreshAuthToken, matchGeneralResults,
                        )
                    },
                ) { SearchRetryLabel(copyStrings = copyStrings) }
            }
        }
        // Search mode depends only on matchResults being non-null. An empty result list still
        // counts as search mode, which leads to the search-specific empty message below rather
        // than the feed one.
        val showingMatchSearch = matchResults.value != null
        // Ended invitations are removed from the feed here. The full-screen lookup below reads
        // current.matches directly, so an ended event can still be opened full-screen.
        val activeMatches = matches.filter { !invitationIsOver(it) }
        // Branches are checked in order: search results win outright. Next, favorites-only or
        // general mode merges the active feed with the general list. Otherwise, in
        // personalized-only mode, the list comes from either the provisional general cards or the
        // active feed.
        val rankedMatches = when {
            matchResults.value != null -> matchResults.value ?: emptyList()
            showMatchFavoritesOnly || !matchesPersonalizedOnly.value ->
                mergePersonalizedWithGeneralMatches(activeMatches, matchGeneralResults.value ?: emptyList())
            else -> {
                // Cards without a shared-invitation kind come from ranking.
                val hasRankedCards = activeMatches.any { it.shared_invitation_kind == null }
                // generalCards can hold cards even in personalized-only mode, because turning
                // personalized-only on does not clear matchGeneralResults.
                val generalCards = matchGeneralResults.value ?: emptyList()
                // The decision receives the mode, whether any ranked card exists, the general-list
                // size, a constant false and the loaded flag. When it returns true, the general
                // cards stand in for the feed.
                if (shouldUseProvisionalGeneralMatches(
                        matchesPersonalizedOnly.value, hasRankedCards, generalCards.size, false,
                        matchGeneralLoaded.value,
                    )
                ) {
                    generalCards
                } else {
                    // With ranked cards present, or when the check declines, only the active feed
                    // is shown, including shared-invitation cards.
                    activeMatches
                }
            }
        }
        // Guest plans are compared by invitation_id only, so a match sharing an id with a guest
        // plan is dropped even if other fields differ.
        val guestPlanIds = guestPlans.map { it.invitation_id }.toSet()
        // Guest plans are removed only outside search. For example, with guestPlanIds {a} and
        // ranked [a, b], the feed shows [b], while a search returning [a, b] shows both.
        val shownMatchesBase = if (showingMatchSearch) rankedMatches else rankedMatches.filter { it.invitation_id !in guestPlanIds }
        // The date filter runs before the favorites filter, and both run after guest-plan removal,
        // so the favorites empty message is reached only after every earlier step has been
        // applied.
        val range = matchesDateFilter.value.range
        // Each match's start and end times are passed as accessors, so IdeaDateFilter.filter can
        // test a range against both ends.
        val afterDate = IdeaDateFilter.filter(shownMatchesBase, range, { it.event_starts_at }, { it.event_ends_at })
        // Full-screen event mode picks the selected event from every loaded list, ignoring the filters.
        val shownMatches = when {
            // The concatenation order is feed, then search, then general, and distinctBy keeps the
            // first occurrence. If an id appears in the feed and in the general list, the feed
            // copy is the one drawn.
            fullScreenEvent != null ->
                (current?.matches.orEmpty() + matchResults.value.orEmpty() + matchGeneralResults.value.orEmpty())
                    .filter { it.invitation_id == fullScreenEvent }
                    .distinctBy { it.invitation_id }
            // Favorites-only filters the already date-filtered list, so both filters apply
            // together.
            showMatchFavoritesOnly -> afterDate.filter { it.is_favorite }
            else -> afterDate
        }
        // Shown-match reporting is skipped in search mode, including in full-screen mode when
        // search results exist.
        if (!showingMatchSearch) {
            // The key combines the rank run, the number of shown cards and the respond flag. For
            // example, run r1 with 5 cards the user can respond to gives "r1:5:true", and no
            // response gives "none:0:false". Reordering or swapping cards without changing the
            // count or run keeps the key, so the effect does not run again.
            val matchesShownKey = "${current?.rank_run_id ?: "none"}:${shownMatches.size}:$canRespondToMatches"
            // LaunchedEffect cancels and restarts whenever the key changes. It reports the
            // shownMatches list captured in the composition that produced the new key.
            LaunchedEffect(matchesShownKey) {
                reportShownMatches(shownMatches, canRespondToMatches)
            }
        }
        // This block covers the plain feed view only. Search, shared preview and full-screen mode
        // fall through to the else-if branch.
        if (!showingMatchSearch && directSharedPreview == null && fullScreenEvent == null) {
            // Ranking counts as active only while the server reports ranking_pending and local
            // polling has not exhausted its budget. After exhaustion the spinner stops, even if
            // the server still reports pending.
            val rankingActive = current?.ranking_pending == true && !rankingPollExhausted.value
            // The finding-matches spinner appears only while the active feed is empty. Once any
            // active match arrives, the cards replace it, even if ranking continues.
            if (rankingActive && activeMatches.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        copyText(copyStrings, "mobile.invitations.finding_matches", fallback = "Finding your matches…"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The filter-specific empty messages take precedence over the general empty copy. They
            // wait for any general-list load to finish so the message does not flash while the
            // list is filling.
            if (shownMatches.isEmpty() && !matchGeneralLoading.value &&
                (showMatchFavoritesOnly || matchesDateFilter.value.isActive)
            ) {
                // When favorites-only and a date range are both active, the favorites message is
                // used.
                Text(
                    if (showMatchFavoritesOnly) {
                        copyText(copyStrings, "mobile.invitations.matches.favorites_empty", fallback = "No favorite events match these filters.")
                    } else {
                        copyText(copyStrings, "mobile.invitations.matches.date_empty", fallback = "No events match these dates.")
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else if (shownMatches.isEmpty() && activeMatches.isEmpty() && !rankingActive && !matchGeneralLoading.value) {
                // The generic empty copy requires no filter, an empty active feed, no active
                // ranking and no general-list load. shouldShowMatchesEmptyCopy then decides using
                // the same arguments that the unlock-card check below receives.
                val emptyChips = matchUnlockChips(current?.match_unlock)
                if (shouldShowMatchesEmptyCopy(
                        emptyChips,
                        shownMatches.size,
                        matchesPersonalizedOnly.value,
                        showMatchFavoritesOnly,
                        matchesDateFilter.value.isActive,
                        showingMatchSearch,
                        matchGeneralLoading.value,
                        current?.ranking_pending == true,
                        matchUnlockDismissed.value,
                        current?.visible_match_target,
                    )
                ) {
                    // The interest_cap reason swaps in a message about leaving a joined plan. Any
                    // other reason, or none, gets the default message.
                    Text(
                        if (current?.matches_empty_reason == "interest_cap") {
                            copyText(
                                copyStrings, "mobile.invitations.matches.empty_cap_joined",
                                fallback = "You are holding all the open plans you can. Leave one you joined to see more.",
                            )
                        } else {
                            copyText(
                                copyStrings, "mobile.invitations.matches.empty",
                                fallback = "No strong matches yet. Fern will keep looking as new invitations appear.",
                            )
                        },
                        modifier = if (current != null) Modifier.testTag("events.empty") else Modifier,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else if (shownMatches.isEmpty() && !matchSearchInFlight.value && fullScreenEvent == null) {
            // This branch handles search mode and the direct shared preview, never full-screen
            // mode, and waits until no search is in flight. The message precedence is favorites,
            // then dates, then the search message.
            Text(
                when {
                    showMatchFavoritesOnly ->
                        copyText(copyStrings, "mobile.invitations.matches.favorites_empty", fallback = "No favorite events match these filters.")
                    matchesDateFilter.value.isActive ->
                        copyText(copyStrings, "mobile.invitations.matches.date_empty", fallback = "No events match these dates.")
                    else ->
                        copyText(copyStrings, "mobile.invitations.matches.search_empty", fallback = "No events match your search. Try different words.")
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Each card gets its own lambdas capturing match, so callbacks act on the card they were
        // built for even if the list changes before they run.
        shownMatches.forEachIndexed { index, match ->
            val heldMatch = isHeldSeat(match.viewer_interest_state)
            // A card is the focus target only when the effective focus tab is 1 and a non-blank
            // focus id equals this card's id. A blank id never matches.
            val isFocusTarget = effectiveFocusTab == 1 &&
                !effectiveFocusInvitationId.isNullOrBlank() &&
                match.invitation_id == effectiveFocusInvitationId
            // The impression source string separates full-screen views from list views of the same
            // invitation.
            val impressionTracking = impressionModifier(
                authToken,
                match.invitation_id,
                if (fullScreenEvent != null) "event_full_screen" else "invitations_matches",
                false,
            )
            // busyId holds at most one invitation id, so while any action on one card runs, only
            // that card reports busy.
            val busy = busyId.value == match.invitation_id
            // A shared-invitation card can always be answered. For example, a user without three
            // published invitations can still respond to a card whose shared_invitation_kind is
            // set.
            val canRespond = canRespondToMatches || match.shared_invitation_kind != null
            // Full-screen mode always uses the full layout, whatever the compact/full toggle says.
            val fullView = matchesFullView.value || fullScreenEvent != null
            // The compact toolbar action increments this nonce, so each card can detect a new
            // collapse request even when matchesFullView was already false.
            val collapseNonce = matchesCompactCollapseNonce.value
            val hostedByLabel = copyText(copyStrings, "mobile.invitations.hosted_by", fallback = "Hosted by:")
            val cohostedByLabel = copyText(copyStrings, "mobile.invitations.cohosted_by", fallback = "Co-hosted by:")
            val joinLabel = copyText(copyStrings, "mobile.invitations.join.cta", fallback = "Join")
            // The invited-by label needs both a shared kind and a ref. A blank host name becomes
            // "A member", and any pronoun other than her, him or them falls back to them. For
            // example, host_pronoun "xe" yields "{host} invited you to join them".
            val invitedByLabel = if (match.shared_invitation_kind != null && match.shared_invitation_ref != null) {
                copyText(
                    copyStrings,
                    "mobile.invitations.shared.invited_by",
                    mapOf(
                        "host" to (match.host_display_name?.takeIf { !it.isBlank() } ?: "A member"),
                        "pronoun" to (match.host_pronoun?.takeIf { it in setOf("her", "him", "them") } ?: "them"),
                    ),
                    "{host} invited you to join {pronoun}",
                )
            } else {
                // Non-shared matches pass a null label.
                null
            }
            val interestedLabel = copyText(copyStrings, "mobile.invitations.join.interested", fallback = "Add to favorites")
            val leaveLabel = copyText(copyStrings, "mobile.invitations.cancel.cta", fallback = "Leave event")
            // A blank host id counts as missing, so no host-profile callback is built and null
            // goes to the card.
            val hostUserId = match.host_user_id?.takeIf { !it.isBlank() }
            val onHostClick: (() -> Unit)? = hostUserId?.let { hostId ->
                {
                    // The profile target copies the host fields at click time. A blank display
                    // name falls back to "Member", and the avatar and blurb pass through as they
                    // are, including null.
                    hostProfileTarget.value = HostProfileTarget(
                        hostId,
                        match.host_display_name?.takeIf { !it.isBlank() } ?: "Member",
                        match.host_avatar_url,
                        match.host_blurb,
                    )
                }
            }
            // The avatar URL is read once here, so every card in this composition gets the same
            // value.
            val fernAvatar = fernAvatarUrl.value
            // In full-screen mode no open-full-screen callback is given, so a card cannot open
            // another full-screen view of itself.
            val onOpenFullScreen: (() -> Unit)? = if (fullScreenEvent != null) {
                null
            } else {
                { onOpenFullScreenEvent(match.invitation_id) }
            }
            // Only the focus card records its measured size in focusTargetSizes, keyed by
            // invitation id, and registers with the shared bring-into-view requester. Because of
            // that, the requester scrolls to at most one matching card per id.
            val cardModifier = if (isFocusTarget) {
                impressionTracking
                    .onSizeChanged { focusTargetSizes[match.invitation_id] = it }
                    .bringIntoViewRequester(focusBringIntoViewRequester)
            } else {
                impressionTracking
            }
            // Joining does not act immediately: it fills joinConfirm for a confirmation step. The
            // interested count falls back to the preview size when the server gives no count. The
            // when-label prefers a fixed start/end window over time windows. The location is the
            // first candidate, and a blank label becomes null.
            val onJoin = {
                val capability = sharedCapabilityForJoin(
                    match.shared_invitation_kind, match.shared_invitation_ref,
                    sharedInvitationKind, sharedInvitationRef, fullScreenEventId, match.invitation_id,
                )
                joinConfirm.value = JoinConfirmTarget(
                    match.invitation_id,
                    match.capacity,
                    match.host_display_name?.takeIf { !it.isBlank() } ?: "Member",
                    match.interested_count ?: (match.interested_preview ?: emptyList()).size,
                    capability?.first,
                    capability?.second,
                    match.title,
                    formatFixedEventWhen(match.event_starts_at, match.event_ends_at)
                        ?: compactWindowLabel(match.time_windows),
                    formatLocationLabel((match.location_candidates ?: emptyList()).firstOrNull()).takeIf { !it.isBlank() },
                )
            }
            // Leaving also goes through a confirmation target. A missing min_capacity defaults to
            // 2, and missing previews, windows or candidates become empty lists, so the
            // confirmation never sees nulls for them.
            val onLeave = {
                leaveEvent.value = LeaveEventTarget(
                    match.invitation_id,
                    match.host_display_name?.takeIf { !it.isBlank() } ?: "Member",
                    match.host_avatar_url,
                    match.interested_preview ?: emptyList(),
                    match.capacity,
                    match.min_capacity ?: 2,
                    interestedCount = match.interested_count ?: (match.interested_preview ?: emptyList()).size,
                    title = match.title,
                    timeWindows = match.time_windows ?: emptyList(),
                    eventStartsAt = match.event_starts_at,
                    eventEndsAt = match.event_ends_at,
                    locations = match.location_candidates ?: emptyList(),
                )
            }
            // The rank run id is attached only for feed cards in a loaded response, not for search
            // results, so a dismissal recorded from a search has no run id.
            val onMutate = {
                val rankRunId = if (!showingMatchSearch && current != null) current.rank_run_id else null
                launchMutate(
                    scope, busyId, matchLists, alert, edits, feedback, msgCostNotEditable, msgCostLocked,
                    copyStrings, msgSignInAgain, authToken, refreshAuthToken, prefs, topBarActions, state,
                    deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId,
                    selectedTab, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs,
                    pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, msgLoadFailed, rankingPollExhausted,
                    matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
                    matchGeneralLoadGeneration, client, unpublishBlocked, costEditor, wizardFinisher,
                    languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes,
                    wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode,
                    wizardSkipKeys, wizardStep, wizardError, wizardSaving, match.invitation_id,
                    {
                        // The hide action goes in as a lambda, so nothing runs until launchMutate
                        // calls it. It receives every list holder (state, matchResults,
                        // matchGeneralResults) so the match can be removed from whichever list
                        // holds it.
                        hideMatchFromFeed(
                            match, state, prefs, topBarActions, matchResults, matchGeneralResults, copyStrings,
                            alert, scope, busyId, msgSignInAgain, client, authToken, refreshAuthToken, hideWhy,
                        )
                    },
                    reloadAfter = false,
                ) {
                    // The trailing lambda records the dismissal with the rank run id captured when
                    // this callback was built, not when it runs.
                    recordMatchDismissal(client, match, rankRunId, feedback, it)
                }
            }
            // Map opening receives the alert controller and the no-map-app message, so a missing
            // map app ends in an alert.
            val onOpenMaps = { candidate: SpotkaInvitationsClient.LocationCandidate ->
                openMaps(context, alert, msgNoMapApp, candidate)
            }
            // Missing confirmed attendees become an empty list, so the sheet always receives a
            // list.
            val onShowAttendees = {
                attendeesSheetTarget.value = AttendeesSheetTarget(
                    match.invitation_id,
                    match.title,
                    match.confirmed_attendees ?: emptyList(),
                )
            }
            // The favorite toggle receives all three list holders and the resort-pending flag, so
            // a change can be applied to whichever list holds the match.
            val onToggleFavorite = {
                onMatchFavoriteToggle(
                    scope, busyId, alert, msgSignInAgain, client, authToken, refreshAuthToken, prefs,
                    topBarActions, matchesFavoriteResortPending, state, matchResults, matchGeneralResults,
                    copyStrings, match,
                )
            }
            // The explicit Unit makes the lambda return Unit instead of the Job that scope.launch
            // returns. onDone goes to sendClaimFeedback, so completion is reported after the
            // network call rather than when the click returns.
            val onClaimFeedback = { factor: String, subtype: String, claimKey: String, direction: String, onDone: (Boolean, Int?, String?) -> Unit ->
                scope.launch {
                    sendClaimFeedback(
                        direction, copyStrings, alert, onDone, client, match, factor, subtype, claimKey,
                        authToken, refreshAuthToken,
                    )
                }
                Unit
            }
            // Each time a report opens, the reason is preset to "spam" and the details cleared, so
            // input from an earlier report does not carry over.
            val onReport = {
                reportReason.value = "spam"
                reportDetails.value = ""
                reportTarget.value = ReportTarget(
                    match.invitation_id,
                    match.host_user_id?.takeIf { !it.isBlank() },
                    match.title,
                )
            }
            // The card gets its position index and the auth token together with its refresher as a
            // pair. Everything else was prepared above, so the card itself only calls these
            // callbacks.
            MatchInvitationCard(
                index, match, busy, heldMatch, canRespond, fullView, isFocusTarget, collapseNonce,
                hostedByLabel, cohostedByLabel, joinLabel, invitedByLabel, interestedLabel, leaveLabel,
                copyStrings, onJoin, onLeave, onMutate, onOpenMaps, onHostClick, onShowAttendees,
                onToggleFavorite, onClaimFeedback, onReport, fernAvatar, cardModifier,
                onOpenFullScreen = onOpenFullScreen,
                auth = authToken to refreshAuthToken,
            )
            // The spacer follows every card, including the last, before the trailing controls.
            Spacer(Modifier.height(SponicaSpacing.step3))
        }
        // Load-more appears only in search mode, when the server reported more results, outside
        // full-screen mode and while no search is running. That prevents two overlapping page
        // requests from this button.
        if (fullScreenEvent == null && showingMatchSearch && matchHasMore.value && !matchSearchInFlight.value) {
            // The breadth, run counter and result holders all go to loadMoreMatchSearch, which can
            // widen the current query and append to matchResults.
            SponicaAsyncOutlinedButton(
                onClick = {
                    loadMoreMatchSearch(
                        matchBreadth, matchLists, matchQuery, matchSearchRuns, matchSearchInFlight,
                        matchSearchError, client, authToken, refreshAuthToken, state, matchGeneralResults,
                        matchResults, matchHasMore,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                shape = SponicShapes.button,
            ) { LoadMoreMatchesLabel(copyStrings = copyStrings) }
        }
        // The unlock card is skipped in full-screen and shared preview modes. In search mode,
        // whether it shows is left to shouldShowMatchUnlockCard, which receives
        // showingMatchSearch.
        if (fullScreenEvent == null && directSharedPreview == null) {
            // The chips are built from current.match_unlock again rather than reusing the
            // empty-state chips, because that value exists only inside the empty branch.
            val unlockChips = matchUnlockChips(current?.match_unlock)
            // Dismissing the card sets matchUnlockDismissed, which this check and the empty-copy
            // check both receive, so dismissal can affect the empty message as well.
            if (shouldShowMatchUnlockCard(
                    unlockChips,
                    shownMatches.size,
                    matchesPersonalizedOnly.value,
                    showMatchFavoritesOnly,
                    matchesDateFilter.value.isActive,
                    showingMatchSearch,
                    matchGeneralLoading.value,
                    current?.ranking_pending == true,
                    matchUnlockDismissed.value,
                    current?.visible_match_target,
                )
            ) {
                // Saving interests receives the ranking poll budgets, generation counters and
                // ideas state, so a save can reload the invitations feed and the ideas list.
                // signalGapSaving is passed both as the card's busy value and as the holder the
                // save updates.
                MatchUnlockCard(
                    unlockChips,
                    copyStrings,
                    signalGapSaving.value,
                    { interests ->
                        saveSignalGapInterests(
                            scope, signalGapSaving, alert, copyStrings, ideasClient, authToken, refreshAuthToken,
                            ideasState, state, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs,
                            pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, msgLoadFailed,
                            rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading,
                            matchGeneralResults, matchLists, matchGeneralLoadGeneration, client, prefs,
                            topBarActions, pendingDeletionIds, deletedInvitationIds, pendingInterestsSearchIdeas,
                            onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas,
                            onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, ideasLoadGeneration, ideasLoading,
                            ideasRefreshing, ideasError, ideasBetaGated, ideasSearching, ideasRankPending, interests,
                        )
                    },
                    { matchUnlockDismissed.value = true },
                    { chip ->
                        applyMatchUnlockChip(
                            chip, copyStrings, authToken, refreshAuthToken, prefs, topBarActions,
                            pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas,
                            onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, ideasLoadGeneration, ideasState,
                            ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasClient, ideasSearching,
                            ideasRankPending, loadGeneration, state, loading, refreshing, error,
                            rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, scope,
                            msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
                            matchGeneralLoading, matchGeneralResults, matchLists, matchGeneralLoadGeneration, client,
                            pendingDeletionIds, deletedInvitationIds,
                        )
                    },
                )
                // The spacer is added only when the unlock card is drawn.
                Spacer(Modifier.height(SponicaSpacing.step3))
            }
        }
        // The reveal check uses the active feed size rather than the filtered count, and uses the
        // same ranking-active rule as the spinner: pending and polling not exhausted.
        val showNonPersonalizedReveal = shouldShowNonPersonalizedMatchesReveal(
            activeMatches.size,
            matchesPersonalizedOnly.value,
            showMatchFavoritesOnly,
            matchesDateFilter.value.isActive,
            matchGeneralLoading.value,
            current?.ranking_pending == true && !rankingPollExhausted.value,
        )
        // The reveal button is hidden in full-screen and search modes even when the check above
        // passes.
        if (fullScreenEvent == null && !showingMatchSearch && showNonPersonalizedReveal) {
            // Revealing receives matchesPersonalizedOnly together with the general-list holders,
            // so it can change the mode and load the general list in one step. The label gets the
            // active feed, so its wording can depend on how many personalized matches exist.
            OutlinedButton(
                onClick = {
                    revealNonPersonalizedMatches(
                        scope, matchesPersonalizedOnly, copyStrings, matchLists, matchGeneralLoading,
                        matchGeneralLoadGeneration, matchGeneralLoaded, matchGeneralError, client, authToken,
                        refreshAuthToken, matchGeneralResults,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                shape = SponicShapes.button,
            ) { RevealNonPersonalizedLabel(activeMatches = activeMatches, copyStrings = copyStrings) }
        }
    }
}
