/*
 * The lazy-list items InvitationsScreenBoxContent emits: the tab header, the create row, the
 * cold-load, refresh and error rows, the missing-event notice, the received-invite rows and one
 * item per tab. Most items hand the screen's state holders, unchanged, to the item classes that
 * draw them (InvitationsScreenItemContent for Mine, GuestPlansSection with
 * InvitationsScreenSectionContent for Others, InvitationsScreenIdeasItem for Ideas).
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.HostProfileTarget
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Test tags of the workspace tabs and the create row. */
internal object InvitationsScreenTags {
    /**
     * Each value is a plain string given to Modifier.testTag, and UI tests find nodes by that
     * exact text. Renaming a constant keeps tests working, but changing a value moves the node out
     * of reach of any test that looks up the old text. Keep the values distinct: two nodes with
     * the same tag make a single-node lookup by that tag fail.
     */
    const val SCREEN = "events.screen"
    /**
     * TAB_MINE, TAB_OTHERS and TAB_IDEAS are paired with their labels in this same order in
     * InvitationTabsHeaderContent. Their positions 0, 1 and 2 are therefore the values selectedTab
     * holds for Mine, From others and Ideas. Reordering the list there changes which tab each
     * stored index selects.
     */
    const val TAB_MINE = "events.tab.mine"
    const val TAB_OTHERS = "events.tab.others"
    const val TAB_IDEAS = "events.tab.ideas"
    /**
     * Tags the full-width OutlinedButton that launches runCreateDraft. The button is disabled
     * whenever busyId holds any value, so a test that taps it while another row action is running
     * sees no effect.
     */
    const val CREATE = "events.create"
    /**
     * Tags the text button that only stores a FernTarget in modePicker. This button makes no
     * network call itself, so a test sees only what the modePicker holder then shows.
     */
    const val CREATE_WITH_FERN = "events.create.fern"
    /**
     * Tags the Import button. Each tap clears importLinkUrl and importCameraDenied before setting
     * importSheetOpen, so the sheet never opens with a link or a camera refusal left over from an
     * earlier visit.
     */
    const val IMPORT = "events.import"
    /**
     * Tags the next-plan TextButton in the tab header. That node exists only while some
     * my_interests row has an upcoming plan and a non-blank calendar id, so a test must set up
     * such a row before looking for it.
     */
    const val NEXT_PLAN = "events.next_plan"
}

/**
 * The pinned tab strip: Mine, From others, Ideas. Picking a tab scrolls the list back to the top.
 * Above it, the next plan the viewer holds a seat in links to its calendar entry.
 */
@Composable
internal fun InvitationTabsHeaderContent(
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    selectedTab: MutableState<Int>,
    scope: CoroutineScope,
    invitationsListState: LazyListState,
    onOpenCalendarEvent: (String) -> Unit,
    copyStrings: Map<String, String>,
) {
    // The Column is filled with the theme's background colour. Without that fill it would be
    // transparent, and list rows passing beneath the pinned header would show through the
    // next-plan link and the tab strip.
    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        // Picks the first my_interests row, in the order the state holds them, whose
        // has_upcoming_plan is exactly true and whose calendar_event_id is non-blank. A null
        // has_upcoming_plan counts as false. The rows are not sorted here, so the server's order
        // decides which plan appears. If state is null, or if no row qualifies, nextPlan is null
        // and the header shows only the tabs. Example: the rows are [has_upcoming_plan=true with a
        // blank calendar id, has_upcoming_plan=true with id "c7"]. The first row is skipped and
        // the button opens "c7".
        val nextPlan = state.value?.my_interests?.firstOrNull { it.has_upcoming_plan == true && !it.calendar_event_id.isNullOrBlank() }
        if (nextPlan != null) {
            // The onClick lambda reads calendar_event_id again through let rather than assuming it
            // is set. The property is nullable, and the check in the firstOrNull predicate does
            // not carry over as a smart cast into this later lambda.
            TextButton(
                onClick = { nextPlan.calendar_event_id?.let(onOpenCalendarEvent) },
                modifier = Modifier.testTag(InvitationsScreenTags.NEXT_PLAN),
            ) {
                // The map supplies the title value for the {title} slot, both in the copy string
                // under the key and in the fallback. Example: a plan titled "Board games" with no
                // copy entry shows "Next: Board games". maxLines = 1 keeps a long title from
                // pushing the tab strip down.
                Text(
                    copyText(copyStrings, "mobile.invitations.next_plan", mapOf("title" to nextPlan.title), "Next: {title}"),
                    maxLines = 1,
                )
            }
        }
        // Each pair holds a test tag and a localized label, and the list order fixes the tab
        // index. Mine is 0, From others is 1 and Ideas is 2. Other code that sets selectedTab by
        // number depends on this order.
        val tabs = listOf(
            InvitationsScreenTags.TAB_MINE to copyText(copyStrings, "mobile.invitations.tab.mine", fallback = "Mine"),
            InvitationsScreenTags.TAB_OTHERS to copyText(copyStrings, "mobile.invitations.tab.others", fallback = "From others"),
            InvitationsScreenTags.TAB_IDEAS to copyText(copyStrings, "mobile.invitations.tab.ideas", fallback = "Ideas"),
        )
        // coerceIn keeps the indicator index within 0 to tabs.size - 1. For example, a stored 5
        // draws the indicator under Ideas (2) and a stored -1 draws it under Mine (0). The
        // selected flags on each Tab below compare the raw value, not the coerced one.
        TabRow(selectedTabIndex = selectedTab.value.coerceIn(0, tabs.size - 1)) {
            // The pair is destructured into the test tag and the label. index is the same number
            // compared against selectedTab.value and written back to it.
            tabs.forEachIndexed { index, (tag, label) ->
                Tab(
                    selected = selectedTab.value == index,
                    onClick = {
                        if (selectedTab.value != index) {
                            // Writing selectedTab only when it differs means tapping the tab that
                            // is already selected does nothing. The list keeps its scroll position
                            // instead of jumping back to the top.
                            selectedTab.value = index
                            // scrollToItem is a suspend function and onClick is not, so the scroll
                            // runs in a coroutine on the caller's scope. The scroll is launched
                            // after the tab index changes, so it applies to the list as recomposed
                            // for the new tab. Item 0 is the first entry of that list.
                            scope.launch { invitationsListState.scrollToItem(0) }
                        }
                    },
                    modifier = Modifier.testTag(tag),
                    text = { Text(label, maxLines = 1) },
                )
            }
        }
    }
}

/**
 * The host's create row on Mine: start a new invitation in the wizard, describe it to Fern, or
 * import one from a link or a flyer photo.
 */
@Composable
internal fun CreateInviteContent(
    copyStrings: Map<String, String>,
    scope: CoroutineScope,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions,
    alert: DisappearingAlertController,
    msgCreateFailed: String,
    prefs: SharedPreferences,
    matchLists: MatchListFreshness,
    msgLoadFailed: String,
    wizardFinisher: EventWizardFinisher,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    fernAvatarUrl: MutableState<String?>,
    modePicker: MutableState<FernTarget?>,
    edits: SnapshotStateMap<String, String>,
    textEntry: MutableState<FernTarget?>,
    importLinkUrl: MutableState<String>,
    importSuggestPhoto: MutableState<Boolean>,
    importCameraDenied: MutableState<Boolean>,
    importSheetOpen: MutableState<Boolean>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
) {
    // busy is true for any non-null busyId, not only for the create and import sentinels. An
    // action running on any invitation row therefore disables all three create buttons below, so a
    // create cannot start until busyId is cleared.
    val busy = busyId.value != null
    // The bottom padding of step3 separates the create card from the rows that follow it in the
    // Mine tab.
    Card(modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step3)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        ) {
            // The card's heading comes from the copy key, with "Host something" as the fallback.
            // Its semibold titleSmall style sets it apart from the buttons below it.
            Text(
                copyText(copyStrings, "mobile.invitations.create.title", fallback = "Host something"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // Only the two sentinel ids "__create__" and "__import__" show the preparing spinner.
            // Any other busyId, such as a row's own invitation id, disables the buttons without
            // showing this progress line.
            if (busyId.value == "__create__" || busyId.value == "__import__") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    // The indicator is 16 dp with a 2 dp stroke, sized to sit inline beside the
                    // one line of preparing text in this Row.
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(copyText(copyStrings, "mobile.invitations.create.preparing", fallback = "Preparing your invitation…"))
                }
            }
            // This button starts an invitation straight away, unlike the Fern and Import buttons,
            // which only change state for other composables to act on. enabled = !busy stops taps
            // while busyId is set.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // runCreateDraft takes a long positional argument list. Many neighbours
                        // share a type: several are MutableState<Boolean>, and several are
                        // MutableState<String?> or invitation holders. Swapping two of them would
                        // still compile but would send updates to the wrong state. Keep this order
                        // matched to runCreateDraft's parameters whenever either side changes.
                        runCreateDraft(
                            alert, msgCreateFailed, msgSignInAgain, busyId, client, topBarActions, authToken,
                            refreshAuthToken, prefs, state, loadGeneration, loading, refreshing, error,
                            rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, scope,
                            msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
                            matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
                            matchGeneralLoadGeneration, pendingDeletionIds, deletedInvitationIds, selectedTab,
                            consumedFocusInvitationId, pinnedCreatedInvitationId, localFocusInvitationId,
                            wizardFinisher, languageEditor, costEditor, wizardTarget, wizardSession,
                            wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache,
                            wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError,
                            wizardSaving,
                        )
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag(InvitationsScreenTags.CREATE),
            ) { Text(copyText(copyStrings, "mobile.invitations.create.cta", fallback = "Create an invitation")) }
            // The secondary actions sit side by side beneath the main create button. Both follow
            // the same busy rule, so neither can open while a create, an import or a row action
            // holds busyId.
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // The target carries the same "__create__" string that the spinner check above
                // uses. Only modePicker changes here; whatever reads that holder decides what
                // follows.
                TextButton(
                    onClick = { modePicker.value = FernTarget("__create__", 0, "create") },
                    enabled = !busy,
                    modifier = Modifier.testTag(InvitationsScreenTags.CREATE_WITH_FERN),
                ) { Text(copyText(copyStrings, "mobile.invitations.create.with_fern", fallback = "Describe it to Fern")) }
                // Clearing the link field and the camera-denied flag before setting
                // importSheetOpen makes each opening start blank. importSuggestPhoto is not
                // touched here, so its value is kept from before.
                TextButton(
                    onClick = {
                        importLinkUrl.value = ""
                        importCameraDenied.value = false
                        importSheetOpen.value = true
                    },
                    enabled = !busy,
                    modifier = Modifier.testTag(InvitationsScreenTags.IMPORT),
                ) { Text(copyText(copyStrings, "mobile.invitations.import.cta", fallback = "Import")) }
            }
        }
    }
}

/** The ideas toolbar row, drawn by [IdeasToolbarItemContent]. */
@Composable
internal fun LazyItemScope.IdeasToolbarContent(
    ideasPersonalizedOnly: MutableState<Boolean>,
    onPersonalizedOnlyChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    copyStrings: Map<String, String>,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    ideasClient: SpotkaIdeasClient,
    onOpenPersonalDetails: () -> Unit,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    ideasFullView: MutableState<Boolean>,
    ideasCompactCollapseNonce: MutableState<Int>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralError: MutableState<String?>,
    ideasFavoritesOnly: MutableState<Boolean>,
    ideasDateFilter: MutableState<IdeaDateFilter.State>,
    ideaQuery: MutableState<String>,
) {
    // IdeasToolbarItemContent returns content that takes a LazyItemScope. Calling it with this
    // draws the toolbar as part of the current lazy item. The arguments are positional, and
    // several neighbours share a type, such as ideaGeneralLoading and ideaGeneralLoaded or
    // ideasFavoritesOnly and ideasFullView. Their order must follow the callee's parameter list.
    IdeasToolbarItemContent(
        ideasPersonalizedOnly, onPersonalizedOnlyChanged, scope, copyStrings, authToken, refreshAuthToken, ideasClient,
        onOpenPersonalDetails, ideaResults, ideasState, ideaGeneralResults, ideasFullView, ideasCompactCollapseNonce,
        ideaGeneralLoading, ideaGeneralLoaded, ideaGeneralLoadGeneration, ideaGeneralError, ideasFavoritesOnly,
        ideasDateFilter, ideaQuery,
    ).invoke(this)
}

/** The cold-load row: a spinner, or a retry once the load outlasted its budget. */
@Composable
internal fun LazyItemScope.InvitesLoadingContent(
    copyStrings: Map<String, String>,
    msgTryAgain: String,
    scope: CoroutineScope,
    matchLists: MatchListFreshness,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    client: SpotkaInvitationsClient,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    msgLoadFailed: String,
    coldLoadTimedOut: MutableState<Boolean>,
    loadGeneration: MutableState<Int>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
) {
    // The loading item is built from the screen's loader holders and drawn at once in this lazy
    // item scope. It receives coldLoadTimedOut along with everything reloadInvitations needs, so
    // the retry it offers can run the same loader as the error row. The arguments are positional
    // and must keep the callee's order.
    InvitationsLoadingItemContent(
        copyStrings, msgTryAgain, scope, matchLists, authToken, refreshAuthToken, client, prefs, topBarActions,
        msgLoadFailed, coldLoadTimedOut, loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs,
        pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded,
        matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, pendingDeletionIds,
        deletedInvitationIds,
    ).invoke(this)
}

/** A small note while a refresh runs over data already shown. */
@Composable
internal fun InvitesRefreshingContent() {
    // The Row only centres a small spinner with no text. The step2 bottom padding keeps it clear
    // of the first row of data that is already on screen during the refresh.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step2),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At 14 dp with a 2 dp stroke, this indicator is smaller than the 16 dp one in the create
        // card and the 20 dp one used for a missing event.
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
    }
}

/** The load error, with a retry that runs the screen's loader again. */
@Composable
internal fun InvitesErrorContent(
    message: String,
    msgTryAgain: String,
    scope: CoroutineScope,
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    client: SpotkaInvitationsClient,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    msgLoadFailed: String,
    loadGeneration: MutableState<Int>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
) {
    // The row carries EventsTestTags.ERROR rather than a tag from InvitationsScreenTags. A test
    // that looks for the load error must use that tag.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = SponicaSpacing.step2).testTag(EventsTestTags.ERROR),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        // weight(1f) lets the message take all the width left over by the button. A long error
        // then wraps within its own column, while the retry button keeps its size at the end of
        // the row.
        Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        // The retry runs in a coroutine because reloadInvitations suspends. It uses the authToken
        // captured when this row was last composed, with refreshAuthToken passed along as well.
        TextButton(onClick = {
            scope.launch {
                // reloadInvitations takes the same long positional list used by the loading row.
                // The scope is passed in as well, so the reload can launch further work on it. The
                // argument order must follow reloadInvitations' parameter list. Several neighbours
                // share types, such as loading and refreshing or matchGeneralLoaded and
                // matchGeneralLoading, and the compiler would not catch a swap between them.
                reloadInvitations(
                    loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                    pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                    matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
                    matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
                    pendingDeletionIds, deletedInvitationIds,
                )
            }
        }) { Text(msgTryAgain) }
    }
}

/**
 * An event opened full screen that no loaded list holds: its outline (title, when, where and why
 * it is gone) is fetched once, with a way back to the events and, when it has one, to the
 * calendar entry.
 */
@Composable
internal fun FullScreenEventMissingContent(
    missingId: String,
    copyStrings: Map<String, String>,
    onOpenCalendarEvent: (String) -> Unit,
    onCloseFullScreenEvent: () -> Unit,
    publicDetailPendingId: MutableState<String?>,
    eventOutlineForId: MutableState<String?>,
    eventOutlineLoading: MutableState<Boolean>,
    eventOutline: MutableState<SpotkaInvitationsClient.EventOutlineData?>,
    eventOutlineFailed: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = SponicaSpacing.step3),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        // The stored outline counts only when eventOutlineForId names this missingId. Example: an
        // outline was fetched for "a" and the screen now opens "b". Here outline is null, so
        // unless a load is running, the generic "isn't available" text shows instead of the stale
        // title.
        val outline = eventOutline.value?.takeIf { eventOutlineForId.value == missingId }
        when {
            // The spinner takes precedence over any outline whenever the public detail lookup is
            // pending for this id or eventOutlineLoading is set. eventOutlineLoading is not tied
            // to an id, so any outline load in progress shows the spinner here.
            publicDetailPendingId.value == missingId || eventOutlineLoading.value ->
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            // An outline is drawn only when it matches missingId and nothing is loading. Inside
            // it, the card may still be null, so each field below is read with a safe call.
            outline != null -> {
                // card is the outline's own nested outline. A null card leaves the title empty and
                // the detail lines absent, while the reason and calendar link still show.
                val card = outline.outline
                // An empty string stands in for a null card or title, so the layout keeps its
                // title line even when there is no text to put in it.
                Text(card?.title ?: "", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The detail lines keep the fixed order of when, location and cost. Null fields
                // are dropped, and so are blank ones. Example: when_text "tonight", location_text
                // null and cost_text "  " produce one line, "tonight".
                listOfNotNull(card?.when_text, card?.location_text, card?.cost_text).filter { it.isNotBlank() }.forEach {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Two candidates go to eventOutlineReasonFallback: the server's reason_text, and a
                // copy string looked up under the key that eventOutlineReasonCopyKey builds from
                // the reason code. That string falls back to "This event is no longer available."
                // The helper chooses which line is shown.
                Text(
                    eventOutlineReasonFallback(
                        outline.reason_text,
                        copyText(copyStrings, eventOutlineReasonCopyKey(outline.reason), fallback = "This event is no longer available."),
                    ),
                )
                // The calendar button appears only when the outline carries a non-blank
                // calendar_event_id. calendarId is captured once, so the click opens exactly the
                // id that was checked.
                outline.calendar_event_id?.takeIf { it.isNotBlank() }?.let { calendarId ->
                    TextButton(onClick = { onOpenCalendarEvent(calendarId) }) {
                        Text(copyText(copyStrings, "mobile.invitations.open_in_calendar", fallback = "Open in calendar"))
                    }
                }
            }
            else -> Text(
                copyText(copyStrings, "mobile.invitations.full_screen.missing", fallback = "This event isn't available any more."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The back button sits outside the when block, so it shows in all three cases: spinner,
        // outline and missing text. BackToEventsButtonContent returns content that is drawn with
        // the button's row scope.
        TextButton(onClick = onCloseFullScreenEvent) { BackToEventsButtonContent(copyStrings)(this) }
    }
}

/** The received member invitation rows. */
@Composable
internal fun LazyItemScope.MemberInviteContent(
    effectiveFocusTab: Int,
    effectiveFocusInvitationId: String?,
    invite: SpotkaInvitationsClient.MemberInvite,
    authToken: String,
    fullScreenEvent: String?,
    copyStrings: Map<String, String>,
    onOpenFullScreenEvent: (String) -> Unit,
    focusBringIntoViewRequester: BringIntoViewRequester,
    scope: CoroutineScope,
    refreshAuthToken: suspend () -> String?,
    matchLists: MatchListFreshness,
    alert: DisappearingAlertController,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    client: SpotkaInvitationsClient,
    msgLoadFailed: String,
    msgCostNotEditable: String,
    msgCostLocked: String,
    wizardFinisher: EventWizardFinisher,
    msgSignInAgain: String,
    context: Context,
    msgNoMapApp: String,
    busyId: MutableState<String?>,
    focusTargetSizes: SnapshotStateMap<String, IntSize>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingDeletionIds: MutableState<Set<String>>,
    consumedFocusInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    selectedTab: MutableState<Int>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
) {
    // MemberInviteItemContent is built from this invite and the screen's holders, and then drawn
    // with this lazy item scope through its Content method. The call passes over sixty arguments
    // by position. Neighbours such as consumedFocusInvitationId and localFocusInvitationId share a
    // type, so their order must match the class's constructor exactly.
    MemberInviteItemContent(
        effectiveFocusTab, effectiveFocusInvitationId, invite, authToken, fullScreenEvent, copyStrings,
        onOpenFullScreenEvent, focusBringIntoViewRequester, scope, refreshAuthToken, matchLists, alert, prefs,
        topBarActions, client, msgLoadFailed, msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain,
        context, msgNoMapApp, busyId, focusTargetSizes, state, edits, feedback, deletedInvitationIds,
        pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading,
        refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs,
        rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
        matchGeneralLoadGeneration, unpublishBlocked, costEditor, languageEditor, wizardTarget, wizardSession,
        wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps,
        wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving,
    ).Content(this)
}

/** A pending co-host invitation row. */
@Composable
internal fun LazyItemScope.CoHostInviteContent(
    invite: SpotkaInvitationsClient.CoHostInvite,
    copyStrings: Map<String, String>,
    scope: CoroutineScope,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    matchLists: MatchListFreshness,
    alert: DisappearingAlertController,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    client: SpotkaInvitationsClient,
    msgLoadFailed: String,
    msgCostNotEditable: String,
    msgCostLocked: String,
    wizardFinisher: EventWizardFinisher,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingDeletionIds: MutableState<Set<String>>,
    consumedFocusInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    selectedTab: MutableState<Int>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
) {
    // CoHostInviteItemContent is built from the co-host invite and the shared holders, and then
    // called with this lazy item scope. Unlike the member invite row, it receives no focus,
    // context or full-screen arguments. Its positional order, including the run of wizard holders,
    // must follow the constructor's parameters.
    CoHostInviteItemContent(
        invite, copyStrings, scope, authToken, refreshAuthToken, matchLists, alert, prefs, topBarActions, client,
        msgLoadFailed, msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain, busyId, edits, feedback,
        state, deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId,
        selectedTab, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
        pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError,
        matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, unpublishBlocked, costEditor,
        languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft,
        wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError,
        wizardSaving,
    ).invoke(this)
}

/** Space between the invite rows and the tab's content. */
@Composable
internal fun TabSpacerContent() {
    // A fixed step2 gap separates the last invite row from the tab content that follows it.
    Spacer(Modifier.height(SponicaSpacing.step2))
}

/** Tab 0: the viewer's track record, attendance check-ins and own invitations. */
@Composable
internal fun LazyItemScope.MineTabContent(
    invitations: SpotkaInvitationsClient.StateResponse?,
    fullScreenEvent: String?,
    copyStrings: Map<String, String>,
    attendancePresent: SnapshotStateMap<String, MutableMap<String, Boolean>>,
    scope: CoroutineScope,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    matchLists: MatchListFreshness,
    alert: DisappearingAlertController,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    client: SpotkaInvitationsClient,
    msgLoadFailed: String,
    msgCostNotEditable: String,
    msgCostLocked: String,
    wizardFinisher: EventWizardFinisher,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingDeletionIds: MutableState<Set<String>>,
    consumedFocusInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    selectedTab: MutableState<Int>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
    pinnedCreatedInvitationId: MutableState<String?>,
    ideasClient: SpotkaIdeasClient,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    meetPrefsSaving: MutableState<Boolean>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    decidedSuggestionIds: MutableState<Set<String>>,
    effectiveFocusTab: Int,
    effectiveFocusInvitationId: String?,
    context: Context,
    focusBringIntoViewRequester: BringIntoViewRequester,
    onOpenFullScreenEvent: (String) -> Unit,
    msgNoMapApp: String,
    lifecycleBusyId: MutableState<String?>,
    heroEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    heroEditorError: MutableState<String?>,
    heroBriefAttire: MutableState<String>,
    heroBriefScene: MutableState<String>,
    heroBriefStyle: MutableState<String>,
    heroBriefFingerprint: MutableState<String?>,
    hostCancel: MutableState<SpotkaInvitationsClient.Invitation?>,
    hostCancelOpenInvite: MutableState<Boolean>,
    attendeesHubEmails: SnapshotStateList<String>,
    pendingHubInviteEmails: MutableState<Pair<String, List<String>>?>,
    attendeesSheetTarget: MutableState<AttendeesSheetTarget?>,
    showNotifRationale: MutableState<Boolean>,
    deleteDraftTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    leaveCohostConfirm: MutableState<SpotkaInvitationsClient.Invitation?>,
    focusTargetSizes: SnapshotStateMap<String, IntSize>,
    cohostEmail: MutableState<String>,
    cohostEmailFromContacts: MutableState<Boolean>,
    cohostTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    contactsPickerInvitation: MutableState<SpotkaInvitationsClient.Invitation?>,
    contactsGuestEmailList: MutableState<List<String>>,
    showContactsSettingsHint: MutableState<Boolean>,
    showContactsOffer: MutableState<Boolean>,
) {
    // InvitationsScreenItemContent receives both the invitations snapshot and the state holder,
    // and then draws with this lazy item scope. The argument list is positional. It includes long
    // runs of same-typed holders, such as the hero brief strings, the cohost fields and the
    // contacts flags, so any reordering must be mirrored in the callee's constructor.
    InvitationsScreenItemContent(
        invitations, fullScreenEvent, copyStrings, attendancePresent, scope, authToken, refreshAuthToken, matchLists,
        alert, prefs, topBarActions, client, msgLoadFailed, msgCostNotEditable, msgCostLocked, wizardFinisher,
        msgSignInAgain, busyId, edits, feedback, state, deletedInvitationIds, pendingDeletionIds,
        consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading, refreshing, error,
        rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted,
        matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration,
        unpublishBlocked, costEditor, languageEditor, wizardTarget, wizardSession, wizardThenInviteId,
        profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode,
        wizardSkipKeys, wizardStep, wizardError, wizardSaving, pinnedCreatedInvitationId, ideasClient,
        pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas,
        onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, meetPrefsSaving, ideasState, ideasLoadGeneration,
        ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasSearching, ideasRankPending,
        decidedSuggestionIds, effectiveFocusTab, effectiveFocusInvitationId, context, focusBringIntoViewRequester,
        onOpenFullScreenEvent, msgNoMapApp, lifecycleBusyId, heroEditor, heroEditorError, heroBriefAttire,
        heroBriefScene, heroBriefStyle, heroBriefFingerprint, hostCancel, hostCancelOpenInvite, attendeesHubEmails,
        pendingHubInviteEmails, attendeesSheetTarget, showNotifRationale, deleteDraftTarget, leaveCohostConfirm,
        focusTargetSizes, cohostEmail, cohostEmailFromContacts, cohostTarget, contactsPickerInvitation,
        contactsGuestEmailList, showContactsSettingsHint, showContactsOffer,
    ).invoke(this)
}

/** A joined plan drawn as a match card when no loaded list carries its card. */
internal fun myInterestAsMatch(row: SpotkaInvitationsClient.MyInterest): SpotkaInvitationsClient.Match =
    SpotkaInvitationsClient.Match(
        invitation_id = row.invitation_id,
        host_display_name = row.host_display_name,
        host_avatar_url = row.host_avatar_url,
        host_user_id = row.host_user_id,
        hero_image_url = row.hero_image_url,
        host_blurb = row.host_blurb,
        title = row.title,
        description = row.description.orEmpty(),
        theme = row.theme,
        activity_title = row.activity_title,
        time_windows = row.time_windows,
        event_starts_at = row.event_starts_at,
        event_ends_at = row.event_ends_at,
        source_city_event_id = row.source_city_event_id,
        source_city_event_url = row.source_city_event_url,
        location_candidates = row.location_candidates,
        cost_model = row.cost_model ?: "free",
        price_pln = row.price_pln,
        expected_cost = row.expected_cost,
        constraints = row.constraints,
        capacity = row.capacity,
        min_capacity = row.min_capacity,
        languages = row.languages,
        gender_preference = row.gender_preference,
        guest_pitch = row.guest_pitch,
        interested_count = row.interested_count,
        interested_preview = row.interested_preview,
        confirmed_attendees = row.confirmed_attendees,
        confirmed_attendee_count = row.confirmed_attendee_count,
        viewer_interest_state = row.state,
        host_reliability = row.host_reliability,
    )

/**
 * Tab 1: the plans the viewer holds a seat in (GuestPlansSection), then the matches section with
 * its toolbar, search, cards, load more and unlock card (InvitationsScreenSectionContent).
 */
@Composable
internal fun LazyItemScope.MatchesTabContent(
    fullScreenEvent: String?,
    invitations: SpotkaInvitationsClient.StateResponse?,
    copyStrings: Map<String, String>,
    sharedInvitationPreviewId: MutableState<String?>,
    effectiveFocusTab: Int,
    effectiveFocusInvitationId: String?,
    onOpenFullScreenEvent: (String) -> Unit,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    focusBringIntoViewRequester: BringIntoViewRequester,
    context: Context,
    alert: DisappearingAlertController,
    msgNoMapApp: String,
    busyId: MutableState<String?>,
    matchesFullView: MutableState<Boolean>,
    matchesCompactCollapseNonce: MutableState<Int>,
    hostProfileTarget: MutableState<HostProfileTarget?>,
    fernAvatarUrl: MutableState<String?>,
    messageHostText: MutableState<String>,
    messageHostError: MutableState<String?>,
    messageHostTarget: MutableState<MessageHostTarget?>,
    focusTargetSizes: SnapshotStateMap<String, IntSize>,
    leaveEvent: MutableState<LeaveEventTarget?>,
    attendeesSheetTarget: MutableState<AttendeesSheetTarget?>,
    reportReason: MutableState<String?>,
    reportDetails: MutableState<String>,
    reportTarget: MutableState<ReportTarget?>,
    matchQuery: MutableState<String>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    onOpenCalendarEvent: (String) -> Unit,
    planPhotoUrl: MutableState<String?>,
    onOpenConversation: (String) -> Unit,
    matchesPersonalizedOnly: MutableState<Boolean>,
    onPersonalizedOnlyChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    matchLists: MatchListFreshness,
    client: SpotkaInvitationsClient,
    onOpenPersonalDetails: () -> Unit,
    ideasClient: SpotkaIdeasClient,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    msgLoadFailed: String,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    selectedTab: MutableState<Int>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchesFavoritesOnly: MutableState<Boolean>,
    matchGeneralLoadGeneration: MutableIntState,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchesDateFilter: MutableState<IdeaDateFilter.State>,
    matchBreadth: MutableState<Int>,
    matchHasMore: MutableState<Boolean>,
    matchSearchError: MutableState<String?>,
    matchSearchInFlight: MutableState<Boolean>,
    rankingPollExhausted: MutableState<Boolean>,
    matchUnlockDismissed: MutableState<Boolean>,
    sharedInvitationKind: String?,
    sharedInvitationRef: String?,
    fullScreenEventId: String?,
    msgCostNotEditable: String,
    msgCostLocked: String,
    wizardFinisher: EventWizardFinisher,
    msgSignInAgain: String,
    hideWhy: HideWhyController,
    joinConfirm: MutableState<JoinConfirmTarget?>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    feedback: SnapshotStateMap<String, String>,
    edits: SnapshotStateMap<String, String>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingDeletionIds: MutableState<Set<String>>,
    consumedFocusInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
    matchesFavoriteResortPending: MutableState<Boolean>,
    matchSearchRuns: MutableState<Int>,
    signalGapSaving: MutableState<Boolean>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
) {
    // Plans the viewer holds a seat in, each drawn from the freshest card any list carries.
    val known = (invitations?.matches.orEmpty() + matchResults.value.orEmpty() + matchGeneralResults.value)
        .associateBy { it.invitation_id }
    // Only rows whose state passes isHeldSeat are kept. In full-screen mode the list is narrowed
    // further to the row for that event, so there is at most that one row. In list mode every held
    // seat stays.
    val pendingPlanRows = invitations?.my_interests.orEmpty()
        .filter { isHeldSeat(it.state) }
        .filter { fullScreenEvent == null || it.invitation_id == fullScreenEvent }
    // known keeps the last card for each id, because associateBy overwrites earlier entries. A
    // card found in the general results therefore wins over one from search, which wins over
    // state's matches. The found card is copied with the row's own state, since my_interests
    // decides the seat state. When no list has the card, myInterestAsMatch builds one, with
    // cost_model "free" when the row has none.
    val guestPlans = pendingPlanRows.map { row ->
        known[row.invitation_id]?.copy(viewer_interest_state = row.state) ?: myInterestAsMatch(row)
    }
    // The Column orders the tab's parts: plans first, then the matches section, then the photo
    // link and the calendar link. The section and the two links come after the plans whenever they
    // show.
    Column(modifier = Modifier.fillMaxWidth()) {
        // The heading and plans appear only when at least one held seat exists. With no seats, the
        // tab goes straight to the matches section.
        if (guestPlans.isNotEmpty()) {
            Text(
                copyText(copyStrings, "mobile.invitations.your_plans", fallback = "Your plans"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = SponicaSpacing.step2),
            )
            // guestPlans is a map over pendingPlanRows, so both lists have the same length and
            // order. The section can pair each card with its row by position. Anything that
            // filters or sorts one of the two lists must do the same to the other before this
            // call.
            val plans = GuestPlansSection(
                fullScreenEvent, copyStrings, guestPlans, pendingPlanRows, effectiveFocusTab, effectiveFocusInvitationId,
                onOpenFullScreenEvent, authToken, refreshAuthToken, focusBringIntoViewRequester, context, alert,
                msgNoMapApp, busyId, matchesFullView, matchesCompactCollapseNonce, hostProfileTarget, fernAvatarUrl,
                messageHostText, messageHostError, messageHostTarget, focusTargetSizes, leaveEvent, attendeesSheetTarget,
                reportReason, reportDetails, reportTarget,
            )
            // The plans content runs here inside the Column, above the matches section.
            with(plans) { invoke() }
            // The group chat button needs full-screen mode. When fullScreenEvent is null, the
            // predicate rejects every row, so list mode never shows it. In full-screen mode
            // pendingPlanRows holds at most the opened event, so the button belongs to that plan
            // when it has a non-blank group_conversation_id.
            pendingPlanRows.firstOrNull { !it.group_conversation_id.isNullOrBlank() && fullScreenEvent != null }?.let { row ->
                TextButton(onClick = { row.group_conversation_id?.let(onOpenConversation) }) {
                    Text(copyText(copyStrings, "mobile.invitations.open_group_chat", fallback = "Open the group chat"))
                }
            }
        }
        // A joined plan shows once, among the plans, unless the member is searching.
        val matchesHeading = if (fullScreenEvent == null && guestPlans.isNotEmpty()) {
            // The heading is used only in list mode when plans are shown above it, to separate the
            // matches from them. In every other case an empty string is passed. Example: a viewer
            // with no held seats gets "", and the section is drawn without this heading.
            copyText(copyStrings, "mobile.invitations.matches.heading", fallback = "More invitations for you")
        } else {
            ""
        }
        // The section shows in list mode, and in full-screen mode only when no held seat matches
        // the event. A full-screen event the viewer holds a seat in is then drawn once, by
        // GuestPlansSection, and not a second time as a match card.
        if (fullScreenEvent == null || guestPlans.isEmpty()) {
            // Arguments are passed by name here, so renaming or reordering the section's
            // parameters cannot silently move a value into the wrong slot. directSharedPreview
            // passes the shared preview id only when it equals fullScreenEvent, and is otherwise
            // null.
            val section = InvitationsScreenSectionContent(
                current = invitations,
                directSharedPreview = sharedInvitationPreviewId.value?.takeIf { it == fullScreenEvent },
                fullScreenEvent = fullScreenEvent,
                matchesPersonalizedOnly = matchesPersonalizedOnly,
                onPersonalizedOnlyChanged = onPersonalizedOnlyChanged,
                scope = scope,
                copyStrings = copyStrings,
                matchLists = matchLists,
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                client = client,
                onOpenPersonalDetails = onOpenPersonalDetails,
                matchesHeading = matchesHeading,
                guestPlans = guestPlans,
                ideasClient = ideasClient,
                prefs = prefs,
                topBarActions = topBarActions,
                msgLoadFailed = msgLoadFailed,
                pendingInterestsSearchIdeas = pendingInterestsSearchIdeas,
                onConsumePendingInterestsSearchIdeas = onConsumePendingInterestsSearchIdeas,
                pendingAutoSearchIdeas = pendingAutoSearchIdeas,
                onConsumePendingAutoSearchIdeas = onConsumePendingAutoSearchIdeas,
                msgIdeasLoadSignIn = msgIdeasLoadSignIn,
                alert = alert,
                selectedTab = selectedTab,
                matchResults = matchResults,
                matchGeneralResults = matchGeneralResults,
                matchesFavoritesOnly = matchesFavoritesOnly,
                matchesFullView = matchesFullView,
                matchesCompactCollapseNonce = matchesCompactCollapseNonce,
                matchGeneralLoadGeneration = matchGeneralLoadGeneration,
                matchGeneralLoading = matchGeneralLoading,
                matchGeneralError = matchGeneralError,
                matchGeneralLoaded = matchGeneralLoaded,
                matchesDateFilter = matchesDateFilter,
                matchQuery = matchQuery,
                matchBreadth = matchBreadth,
                matchHasMore = matchHasMore,
                matchSearchError = matchSearchError,
                matchSearchInFlight = matchSearchInFlight,
                rankingPollExhausted = rankingPollExhausted,
                matchUnlockDismissed = matchUnlockDismissed,
                effectiveFocusTab = effectiveFocusTab,
                effectiveFocusInvitationId = effectiveFocusInvitationId,
                onOpenFullScreenEvent = onOpenFullScreenEvent,
                focusBringIntoViewRequester = focusBringIntoViewRequester,
                sharedInvitationKind = sharedInvitationKind,
                sharedInvitationRef = sharedInvitationRef,
                fullScreenEventId = fullScreenEventId,
                msgCostNotEditable = msgCostNotEditable,
                msgCostLocked = msgCostLocked,
                wizardFinisher = wizardFinisher,
                msgSignInAgain = msgSignInAgain,
                hideWhy = hideWhy,
                context = context,
                msgNoMapApp = msgNoMapApp,
                busyId = busyId,
                hostProfileTarget = hostProfileTarget,
                fernAvatarUrl = fernAvatarUrl,
                focusTargetSizes = focusTargetSizes,
                joinConfirm = joinConfirm,
                leaveEvent = leaveEvent,
                state = state,
                feedback = feedback,
                edits = edits,
                deletedInvitationIds = deletedInvitationIds,
                pendingDeletionIds = pendingDeletionIds,
                consumedFocusInvitationId = consumedFocusInvitationId,
                localFocusInvitationId = localFocusInvitationId,
                loadGeneration = loadGeneration,
                loading = loading,
                refreshing = refreshing,
                error = error,
                rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                pollIntervalStartMs = pollIntervalStartMs,
                pollBudgetMs = pollBudgetMs,
                pollIntervalCapMs = pollIntervalCapMs,
                unpublishBlocked = unpublishBlocked,
                costEditor = costEditor,
                languageEditor = languageEditor,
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
                attendeesSheetTarget = attendeesSheetTarget,
                matchesFavoriteResortPending = matchesFavoriteResortPending,
                reportReason = reportReason,
                reportDetails = reportDetails,
                reportTarget = reportTarget,
                matchSearchRuns = matchSearchRuns,
                signalGapSaving = signalGapSaving,
                ideasState = ideasState,
                ideasLoadGeneration = ideasLoadGeneration,
                ideasLoading = ideasLoading,
                ideasRefreshing = ideasRefreshing,
                ideasError = ideasError,
                ideasBetaGated = ideasBetaGated,
                ideasSearching = ideasSearching,
                ideasRankPending = ideasRankPending,
            )
            // The section's content runs inside the same Column, after the plans block, so matches
            // always appear below the viewer's plans.
            section(this)
        }
        // The photo link shows whenever planPhotoUrl holds a value, in either mode, as the URL
        // text on one line. Tapping it sets the holder back to null, which removes the button.
        planPhotoUrl.value?.let { url ->
            TextButton(onClick = { planPhotoUrl.value = null }) { Text(url, maxLines = 1) }
        }
        // The search covers all my_interests rows, not only held seats, and matches only the row
        // whose invitation_id equals fullScreenEvent. It shows a calendar link when that row has a
        // non-blank calendar_event_id. The id is read again through let inside the click lambda
        // because the field is nullable.
        invitations?.my_interests?.firstOrNull { it.invitation_id == fullScreenEvent && !it.calendar_event_id.isNullOrBlank() }?.let { row ->
            TextButton(onClick = { row.calendar_event_id?.let(onOpenCalendarEvent) }) {
                Text(copyText(copyStrings, "mobile.invitations.open_in_calendar", fallback = "Open in calendar"))
            }
        }
    }
}

/** Tab 2: the ideas, drawn by [InvitationsScreenIdeasItem]. */
@Composable
internal fun LazyItemScope.IdeasTabContent(
    ideaFilterTags: SnapshotStateList<String>,
    initialIdeasId: String?,
    copyStrings: Map<String, String>,
    ideasExplainerDismissed: MutableState<Boolean>,
    prefs: SharedPreferences,
    ideasLoading: MutableState<Boolean>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    msgTryAgain: String,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    ideasClient: SpotkaIdeasClient,
    topBarActions: SponicaTopBarActions,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    ideasBetaGated: MutableState<Boolean>,
    ideasLoadGeneration: MutableState<Int>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    ideasFavoritesOnly: MutableState<Boolean>,
    ideaFilterCost: MutableState<String?>,
    ideaQuery: MutableState<String>,
    ideaSearchInFlight: MutableState<Boolean>,
    ideaSearchError: MutableState<String?>,
    ideaGeneralError: MutableState<String?>,
    ideasPersonalizedOnly: MutableState<Boolean>,
    ideaGeneralLoading: MutableState<Boolean>,
    ideaGeneralLoaded: MutableState<Boolean>,
    ideaGeneralLoadGeneration: MutableState<Int>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideasDateFilter: MutableState<IdeaDateFilter.State>,
    scope: CoroutineScope,
    matchLists: MatchListFreshness,
    client: SpotkaInvitationsClient,
    msgLoadFailed: String,
    alert: DisappearingAlertController,
    onStartInterestsInterview: () -> Unit,
    ideasAcquisitionDone: Boolean,
    acquisitionSavingSurface: String?,
    onAcquisitionAnswer: (String, String?, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String?) -> Unit,
    onAcquisitionDefer: (String, String?) -> Unit,
    onAcquisitionTalkToFern: (String, String?) -> Unit,
    msgSearchFailed: String,
    ideaDeepLinkReason: MutableState<String?>,
    selectedTab: MutableState<Int>,
    localFocusInvitationId: MutableState<String?>,
    fernAvatarUrl: MutableState<String?>,
    signalGapSaving: MutableState<Boolean>,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    onOpenProfileLocation: () -> Unit,
    ideasBusyId: MutableState<String?>,
    ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    ideaDeepLinkBringIntoView: BringIntoViewRequester,
    msgSignInAgain: String,
    msgUpdateFailed: String,
    wizardFinisher: EventWizardFinisher,
    invitationsListState: LazyListState,
    hideWhy: HideWhyController,
    context: Context,
    msgNoMapApp: String,
    ideasFullView: MutableState<Boolean>,
    ideasCompactCollapseNonce: MutableState<Int>,
    msgLinkUnsafe: String,
    msgNoBrowser: String,
    moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    moreInfoClient: SpotkaMoreInfoClient,
    moreInfoOpenKey: MutableState<String?>,
    moreInfoAskedAt: SnapshotStateMap<String, Long>,
    moreInfoDistanceSeq: MutableIntState,
    moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    ideasConvertOverlay: MutableState<Boolean>,
    ideasFavoriteResortPending: MutableState<Boolean>,
    matchesFavoriteResortPending: MutableState<Boolean>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>,
    heroEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    heroEditorError: MutableState<String?>,
    heroBriefAttire: MutableState<String>,
    heroBriefScene: MutableState<String>,
    heroBriefStyle: MutableState<String>,
    heroBriefFingerprint: MutableState<String?>,
    ideaHasMore: MutableState<Boolean>,
    ideaBreadth: MutableState<Int>,
) {
    // The ideas item is built with named arguments. Two names change on the way in: client becomes
    // invitationsClient and state becomes invitationsState. The item also receives the invitations
    // loader holders, such as loadGeneration and the poll budgets, beside its own ideas holders.
    // Any change to the invitations loader's parameters must reach this call too.
    val item = InvitationsScreenIdeasItem(
        prefs = prefs,
        ideasExplainerDismissed = ideasExplainerDismissed,
        ideasState = ideasState,
        ideasLoading = ideasLoading,
        ideasRefreshing = ideasRefreshing,
        ideasError = ideasError,
        ideasClient = ideasClient,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        ideasLoadGeneration = ideasLoadGeneration,
        ideaFilterTags = ideaFilterTags,
        ideaFilterCost = ideaFilterCost,
        ideasFavoritesOnly = ideasFavoritesOnly,
        ideaQuery = ideaQuery,
        ideaSearchInFlight = ideaSearchInFlight,
        ideaResults = ideaResults,
        ideaSearchError = ideaSearchError,
        ideaGeneralResults = ideaGeneralResults,
        ideaGeneralError = ideaGeneralError,
        ideasPersonalizedOnly = ideasPersonalizedOnly,
        ideasDateFilter = ideasDateFilter,
        ideaGeneralLoaded = ideaGeneralLoaded,
        ideaGeneralLoadGeneration = ideaGeneralLoadGeneration,
        ideaGeneralLoading = ideaGeneralLoading,
        ideasSearching = ideasSearching,
        msgTryAgain = msgTryAgain,
        msgIdeasLoadSignIn = msgIdeasLoadSignIn,
        initialIdeasId = initialIdeasId,
        topBarActions = topBarActions,
        pendingInterestsSearchIdeas = pendingInterestsSearchIdeas,
        onConsumePendingInterestsSearchIdeas = onConsumePendingInterestsSearchIdeas,
        pendingAutoSearchIdeas = pendingAutoSearchIdeas,
        onConsumePendingAutoSearchIdeas = onConsumePendingAutoSearchIdeas,
        ideasBetaGated = ideasBetaGated,
        ideasRankPending = ideasRankPending,
        matchLists = matchLists,
        ideasBusyId = ideasBusyId,
        ideasAddedToCalendar = ideasAddedToCalendar,
        invitationsClient = client,
        msgSignInAgain = msgSignInAgain,
        msgUpdateFailed = msgUpdateFailed,
        msgLoadFailed = msgLoadFailed,
        msgSearchFailed = msgSearchFailed,
        wizardFinisher = wizardFinisher,
        selectedTab = selectedTab,
        ideasFullView = ideasFullView,
        ideasCompactCollapseNonce = ideasCompactCollapseNonce,
        copyStrings = copyStrings,
        context = context,
        msgLinkUnsafe = msgLinkUnsafe,
        msgNoBrowser = msgNoBrowser,
        msgNoMapApp = msgNoMapApp,
        moreInfoStacks = moreInfoStacks,
        moreInfoClient = moreInfoClient,
        moreInfoOpenKey = moreInfoOpenKey,
        hideWhy = hideWhy,
        moreInfoAskedAt = moreInfoAskedAt,
        moreInfoDistanceSeq = moreInfoDistanceSeq,
        moreInfoDistance = moreInfoDistance,
        ideaDeepLinkReason = ideaDeepLinkReason,
        ideaDeepLinkBringIntoView = ideaDeepLinkBringIntoView,
        ideasConvertOverlay = ideasConvertOverlay,
        ideasFavoriteResortPending = ideasFavoriteResortPending,
        matchesFavoriteResortPending = matchesFavoriteResortPending,
        ideaHasMore = ideaHasMore,
        ideaBreadth = ideaBreadth,
        onOpenProfileLocation = onOpenProfileLocation,
        onStartInterestsInterview = onStartInterestsInterview,
        ideasAcquisitionDone = ideasAcquisitionDone,
        acquisitionSavingSurface = acquisitionSavingSurface,
        onAcquisitionAnswer = onAcquisitionAnswer,
        onAcquisitionDecline = onAcquisitionDecline,
        onAcquisitionDefer = onAcquisitionDefer,
        onAcquisitionTalkToFern = onAcquisitionTalkToFern,
        invitationsListState = invitationsListState,
        fernAvatarUrl = fernAvatarUrl,
        signalGapSaving = signalGapSaving,
        invitationsState = state,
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
        matchResults = matchResults,
        pendingDeletionIds = pendingDeletionIds,
        deletedInvitationIds = deletedInvitationIds,
        consumedFocusInvitationId = consumedFocusInvitationId,
        pinnedCreatedInvitationId = pinnedCreatedInvitationId,
        localFocusInvitationId = localFocusInvitationId,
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
        scope = scope,
        alert = alert,
    )
    // The ideas item is drawn here. Its Content runs with item as the receiver, inside this
    // function's lazy item scope.
    with(item) { Content() }
}
