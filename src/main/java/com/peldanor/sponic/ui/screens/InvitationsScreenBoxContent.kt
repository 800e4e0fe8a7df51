/*
 * Lays out the invitations screen as one centered, width-capped lazy list whose items are chosen
 * from the load state, the visible tab and whether a single event is open full screen. All mutable
 * state comes from the caller as MutableState, MutableIntState or snapshot collections and is
 * handed on to the item composables, so this function and its children read and write the same
 * holders. When a child writes to one of them, anything that reads it recomposes. Items are
 * emitted top to bottom: a pinned tab header, the create and toolbar rows, then either a cold-load
 * placeholder or the refresh note, error, missing-event notice and invite rows, and last one item
 * holding the whole visible tab.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.HostProfileTarget
import com.peldanor.sponic.ui.components.clearFocusOnScroll
import com.peldanor.sponic.ui.components.clearFocusOnTap
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing

import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in covers experimental foundation APIs used here, such as stickyHeader and the
 * BringIntoViewRequester values passed down. As an extension on BoxWithConstraintsScope, the
 * function can read maxWidth to size the list and align it inside that box. Most parameters are
 * not used here and only pass through to the items. The same holder, such as loading, state or
 * error, goes to several children, so they must share one instance rather than copies.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BoxWithConstraintsScope.InvitationsScreenBoxContent(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    invitationsListState: LazyListState,
    fullScreenEvent: String?,
    scope: CoroutineScope,
    copyStrings: Map<String, String>,
    onOpenCalendarEvent: (String) -> Unit,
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
    visibleTab: Int,
    ideasPersonalizedOnly: MutableState<Boolean>,
    onPersonalizedOnlyChanged: (Boolean) -> Unit,
    ideasClient: SpotkaIdeasClient,
    onOpenPersonalDetails: () -> Unit,
    msgTryAgain: String,
    onCloseFullScreenEvent: () -> Unit,
    effectiveFocusTab: Int,
    effectiveFocusInvitationId: String?,
    onOpenFullScreenEvent: (String) -> Unit,
    focusBringIntoViewRequester: BringIntoViewRequester,
    msgCostNotEditable: String,
    msgCostLocked: String,
    context: Context,
    msgNoMapApp: String,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    onOpenConversation: (String) -> Unit,
    matchesPersonalizedOnly: MutableState<Boolean>,
    sharedInvitationKind: String?,
    sharedInvitationRef: String?,
    fullScreenEventId: String?,
    hideWhy: HideWhyController,
    ideasExplainerDismissed: MutableState<Boolean>,
    initialIdeasId: String?,
    onStartInterestsInterview: () -> Unit,
    onOpenProfileLocation: () -> Unit,
    ideaDeepLinkBringIntoView: BringIntoViewRequester,
    msgLinkUnsafe: String,
    msgNoBrowser: String,
    moreInfoClient: SpotkaMoreInfoClient,
    msgUpdateFailed: String,
    ideasAcquisitionDone: Boolean,
    acquisitionSavingSurface: String?,
    onAcquisitionAnswer: (String, String?, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String?) -> Unit,
    onAcquisitionDefer: (String, String?) -> Unit,
    onAcquisitionTalkToFern: (String, String?) -> Unit,
    msgSearchFailed: String,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    selectedTab: MutableState<Int>,
    busyId: MutableState<String?>,
    fernAvatarUrl: MutableState<String?>,
    modePicker: MutableState<FernTarget?>,
    edits: SnapshotStateMap<String, String>,
    textEntry: MutableState<FernTarget?>,
    importLinkUrl: MutableState<String>,
    importSuggestPhoto: MutableState<Boolean>,
    importCameraDenied: MutableState<Boolean>,
    importSheetOpen: MutableState<Boolean>,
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
    coldLoadTimedOut: MutableState<Boolean>,
    refreshingNoteExhausted: MutableState<Boolean>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    publicDetailPendingId: MutableState<String?>,
    eventOutlineForId: MutableState<String?>,
    eventOutlineLoading: MutableState<Boolean>,
    eventOutline: MutableState<SpotkaInvitationsClient.EventOutlineData?>,
    eventOutlineFailed: MutableState<Boolean>,
    focusTargetSizes: SnapshotStateMap<String, IntSize>,
    feedback: SnapshotStateMap<String, String>,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    attendancePresent: SnapshotStateMap<String, MutableMap<String, Boolean>>,
    meetPrefsSaving: MutableState<Boolean>,
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    decidedSuggestionIds: MutableState<Set<String>>,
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
    cohostEmail: MutableState<String>,
    cohostEmailFromContacts: MutableState<Boolean>,
    cohostTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    contactsPickerInvitation: MutableState<SpotkaInvitationsClient.Invitation?>,
    contactsGuestEmailList: MutableState<List<String>>,
    showContactsSettingsHint: MutableState<Boolean>,
    showContactsOffer: MutableState<Boolean>,
    sharedInvitationPreviewId: MutableState<String?>,
    matchesFullView: MutableState<Boolean>,
    matchesCompactCollapseNonce: MutableState<Int>,
    hostProfileTarget: MutableState<HostProfileTarget?>,
    messageHostText: MutableState<String>,
    messageHostError: MutableState<String?>,
    messageHostTarget: MutableState<MessageHostTarget?>,
    leaveEvent: MutableState<LeaveEventTarget?>,
    reportReason: MutableState<String?>,
    reportDetails: MutableState<String>,
    reportTarget: MutableState<ReportTarget?>,
    matchQuery: MutableState<String>,
    planPhotoUrl: MutableState<String?>,
    matchesFavoritesOnly: MutableState<Boolean>,
    matchesDateFilter: MutableState<IdeaDateFilter.State>,
    matchBreadth: MutableState<Int>,
    matchHasMore: MutableState<Boolean>,
    matchSearchError: MutableState<String?>,
    matchSearchInFlight: MutableState<Boolean>,
    matchUnlockDismissed: MutableState<Boolean>,
    joinConfirm: MutableState<JoinConfirmTarget?>,
    matchesFavoriteResortPending: MutableState<Boolean>,
    matchSearchRuns: MutableState<Int>,
    signalGapSaving: MutableState<Boolean>,
    ideaFilterTags: SnapshotStateList<String>,
    ideaFilterCost: MutableState<String?>,
    ideaSearchInFlight: MutableState<Boolean>,
    ideaSearchError: MutableState<String?>,
    ideaDeepLinkReason: MutableState<String?>,
    ideasBusyId: MutableState<String?>,
    ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    moreInfoOpenKey: MutableState<String?>,
    moreInfoAskedAt: SnapshotStateMap<String, Long>,
    moreInfoDistanceSeq: MutableIntState,
    moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    ideasConvertOverlay: MutableState<Boolean>,
    ideasFavoriteResortPending: MutableState<Boolean>,
    ideaHasMore: MutableState<Boolean>,
    ideaBreadth: MutableState<Int>,
) {
    // The list is at most the wide-layout maximum once the box reaches the breakpoint; below the
    // breakpoint it takes the full maxWidth. On a narrow phone, for example, maxWidth is at most
    // the breakpoint and passes through unchanged.
    val contentMaxWidth =
        if (maxWidth >= INVITATIONS_WIDE_CONTENT_BREAKPOINT)
            // Both constants are Dp values defined outside this function. The comparison is plain
            // Dp ordering, so a maxWidth exactly equal to the breakpoint already takes the wide
            // maximum.
            INVITATIONS_WIDE_CONTENT_MAX_WIDTH
        else
            maxWidth

    // Modifier order matters here. widthIn caps the width first, so fillMaxWidth fills only up to
    // contentMaxWidth. align then centers that column inside the box, and the 20.dp horizontal
    // padding is taken from inside the capped width. If fillMaxWidth came first, the incoming
    // minimum would be the full width and the cap would have no effect. Scrolling and tapping both
    // hand the focus manager and keyboard controller to the shared helpers. The testTag gives
    // tests a stable handle on the list.
    LazyColumn(
        modifier = Modifier
            .widthIn(max = contentMaxWidth)
            .fillMaxWidth()
            .align(Alignment.TopCenter)
            .padding(horizontal = 20.dp)
            .testTag("events.list")
            .clearFocusOnScroll(focusManager, keyboardController)
            .clearFocusOnTap(focusManager, keyboardController),
        state = invitationsListState,
        contentPadding = PaddingValues(top = SponicaSpacing.step1, bottom = 20.dp),
    ) {
        // The tab header is left out while an event is shown full screen, so that view has no tab
        // strip.
        if (fullScreenEvent == null) {
            // A sticky header stays pinned to the top of the viewport while the rows under it
            // scroll. Its fixed key keeps its identity stable across recompositions.
            stickyHeader(key = "invitation-tabs") {
                // The header gets the same selectedTab holder and list state that the rest of the
                // screen uses, plus the coroutine scope, so anything it changes there is seen by
                // every other reader of those holders.
                InvitationTabsHeaderContent(state, selectedTab, scope, invitationsListState, onOpenCalendarEvent, copyStrings)
            }
        }
        // This check reads selectedTab.value directly, while the other tab checks use the
        // visibleTab parameter. The create row therefore follows the shared tab state itself. It
        // is also hidden in full-screen mode.
        if (fullScreenEvent == null && selectedTab.value == 0) {
            // CreateInviteContent receives the same load holders as the loading and error items
            // (state, loading, refreshing, error, loadGeneration and the polling budgets).
            // Whatever it writes to them changes which items this function emits on the next pass.
            item(key = "create-invite") {
                CreateInviteContent(copyStrings, scope, authToken, refreshAuthToken, client, topBarActions, alert, msgCreateFailed, prefs, matchLists, msgLoadFailed, wizardFinisher, msgSignInAgain, busyId, fernAvatarUrl, modePicker, edits, textEntry, importLinkUrl, importSuggestPhoto, importCameraDenied, importSheetOpen, state, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, pendingDeletionIds, deletedInvitationIds, selectedTab, consumedFocusInvitationId, pinnedCreatedInvitationId, localFocusInvitationId, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving)
            }
        }
        // The ideas toolbar is shown only when visibleTab is exactly 2. The when below instead
        // sends every value other than 0 and 1 to the ideas content. With visibleTab 3, for
        // example, the ideas content appears without this toolbar.
        if (visibleTab == 2) {
            item(key = "ideas-toolbar") {
                IdeasToolbarContent(ideasPersonalizedOnly, onPersonalizedOnlyChanged, scope, copyStrings, authToken, refreshAuthToken, ideasClient, onOpenPersonalDetails, ideaResults, ideasState, ideaGeneralResults, ideasFullView, ideasCompactCollapseNonce, ideaGeneralLoading, ideaGeneralLoaded, ideaGeneralLoadGeneration, ideaGeneralError, ideasFavoritesOnly, ideasDateFilter, ideaQuery)
            }
        }
        // A cold load is loading with no response yet. In that case only the placeholder is
        // emitted, together with the header, create and toolbar rows above, and none of the tab
        // content below. If a previous response exists while loading is true, the else branch runs
        // and keeps showing the old data.
        if (loading.value && state.value == null) {
            // The placeholder gets coldLoadTimedOut and the full set of load holders, so a retry
            // started from it writes the same state this check reads.
            item(key = "invites-loading") {
                InvitesLoadingContent(copyStrings, msgTryAgain, scope, matchLists, authToken, refreshAuthToken, client, prefs, topBarActions, msgLoadFailed, coldLoadTimedOut, loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, pendingDeletionIds, deletedInvitationIds)
            }
        } else {
            // The refreshing note needs three things: a refresh running, data already on screen,
            // and the note not yet marked exhausted through refreshingNoteExhausted. A cold load
            // never reaches this branch, so the placeholder and this note never show together.
            if (refreshing.value && state.value != null && !refreshingNoteExhausted.value) {
                item(key = "invites-refreshing") {
                    InvitesRefreshingContent()
                }
            }
            // MutableState.value cannot be smart-cast, so the error is copied to a local. That
            // makes it a non-null String inside the item lambda, fixed at the value read during
            // this pass.
            val loadErr = error.value
            // The error row is emitted alongside any data already loaded, so a failed refresh
            // still leaves the lists below visible.
            if (loadErr != null) {
                item(key = "invites-error") {
                    InvitesErrorContent(loadErr, msgTryAgain, scope, copyStrings, matchLists, authToken, refreshAuthToken, client, prefs, topBarActions, msgLoadFailed, loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, pendingDeletionIds, deletedInvitationIds)
                }
            }
            // This single read of the response is the source for the missing-event check and both
            // invite loops. A null here, meaning nothing loaded, gives empty loops rather than a
            // failure.
            val invitations = state.value
            // The missing check waits until nothing is loading or refreshing. Otherwise an event
            // that a reload is about to bring would briefly show as missing. With no response at
            // all, the check is skipped and no notice appears.
            if (fullScreenEvent != null && invitations != null && !loading.value && !refreshing.value) {
                // The opened event may belong to none of the loaded lists (e.g. a stale deep link).
                val existing =
                    invitations.my_invitations.any { it.id == fullScreenEvent } ||
                        (invitations.my_interests ?: emptyList()).any { it.invitation_id == fullScreenEvent } ||
                        (invitations.invited ?: emptyList()).any { it.invitation_id == fullScreenEvent } ||
                        invitations.matches.any { it.invitation_id == fullScreenEvent } ||
                        (matchResults.value ?: emptyList()).any { it.invitation_id == fullScreenEvent } ||
                        matchGeneralResults.value.any { it.invitation_id == fullScreenEvent }
                // An event counts as present if it appears in any of six sources. my_invitations
                // is matched on id, while every other list is matched on invitation_id. The
                // nullable lists and the two search-result holders count as empty when null. For
                // example, an id found only in matchGeneralResults still counts as existing.
                if (!existing) {
                    // fullScreenEvent is a non-null parameter inside this branch, and this local
                    // passes that id by name to the missing-event item.
                    val missingId = fullScreenEvent
                    item(key = "full-screen-event-missing") {
                        FullScreenEventMissingContent(missingId, copyStrings, onOpenCalendarEvent, onCloseFullScreenEvent, publicDetailPendingId, eventOutlineForId, eventOutlineLoading, eventOutline, eventOutlineFailed)
                    }
                }
            }
            // Invitations the user received are listed only on tab 1, ahead of the tab's own
            // content item.
            if (visibleTab == 1) {
                // Without a response there are no invited rows. invited itself may also be null,
                // and the loop below treats both cases as empty.
                val invitedRows = if (invitations != null) invitations.invited else null

                // Each invitation becomes its own lazy item, so rows compose only as they scroll
                // into view.
                for (invite in invitedRows ?: emptyList()) {
                    // With no event open, every invited row is emitted. With an event open, only
                    // the row whose invitation_id equals it is emitted. For example, with
                    // fullScreenEvent "x" and rows a, x and b, only the item for x is added.
                    if (fullScreenEvent == null || invite.invitation_id == fullScreenEvent) {
                        // LazyColumn keys must be unique. The "member-invite-" prefix keeps these
                        // keys apart from the cohost keys even when the same id appears in both
                        // lists, but two invited rows with the same invitation_id would collide.
                        item(key = "member-invite-" + invite.invitation_id) {
                            MemberInviteContent(effectiveFocusTab, effectiveFocusInvitationId, invite, authToken, fullScreenEvent, copyStrings, onOpenFullScreenEvent, focusBringIntoViewRequester, scope, refreshAuthToken, matchLists, alert, prefs, topBarActions, client, msgLoadFailed, msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain, context, msgNoMapApp, busyId, focusTargetSizes, state, edits, feedback, deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, unpublishBlocked, costEditor, languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving)
                        }
                    }
                }
            }
            // Co-host invitations appear only on tab 0 and never in full-screen mode. That is why
            // this loop, unlike the invited loop, needs no per-row id filter.
            if (visibleTab == 0 && fullScreenEvent == null) {
                val cohostInvites = if (invitations != null) invitations.cohost_invites else null

                // A missing response or a null cohost_invites list gives no rows.
                for (invite in cohostInvites ?: emptyList()) {
                    // The "cohost-" prefix gives each row a key distinct from the invited rows and
                    // the fixed item keys, and the same uniqueness rule applies within this list.
                    item(key = "cohost-" + invite.invitation_id) {
                        CoHostInviteContent(invite, copyStrings, scope, authToken, refreshAuthToken, matchLists, alert, prefs, topBarActions, client, msgLoadFailed, msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain, busyId, edits, feedback, state, deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, unpublishBlocked, costEditor, languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving)
                    }
                }
            }
            // The spacer sits between the invite rows and the tab content. It is dropped in
            // full-screen mode, where the header is also absent.
            if (fullScreenEvent == null) {
                item(key = "tab-spacer") {
                    TabSpacerContent()
                }
            }
            // Each tab's whole body is a single lazy item. Everything inside it is therefore
            // composed together, not row by row. Tab content appears only outside a cold load,
            // because this when sits in the else branch.
            when (visibleTab) {
                // Tab 0 receives invitations, which may still be null, along with the open event
                // id. Its content is emitted even in full-screen mode, and filtering to that event
                // is left to MineTabContent.
                0 -> {
                    item(key = "tab-mine-content") {
                        MineTabContent(invitations, fullScreenEvent, copyStrings, attendancePresent, scope, authToken, refreshAuthToken, matchLists, alert, prefs, topBarActions, client, msgLoadFailed, msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain, busyId, edits, feedback, state, deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, unpublishBlocked, costEditor, languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving, pinnedCreatedInvitationId, ideasClient, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, meetPrefsSaving, ideasState, ideasLoadGeneration, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasSearching, ideasRankPending, decidedSuggestionIds, effectiveFocusTab, effectiveFocusInvitationId, context, focusBringIntoViewRequester, onOpenFullScreenEvent, msgNoMapApp, lifecycleBusyId, heroEditor, heroEditorError, heroBriefAttire, heroBriefScene, heroBriefStyle, heroBriefFingerprint, hostCancel, hostCancelOpenInvite, attendeesHubEmails, pendingHubInviteEmails, attendeesSheetTarget, showNotifRationale, deleteDraftTarget, leaveCohostConfirm, focusTargetSizes, cohostEmail, cohostEmailFromContacts, cohostTarget, contactsPickerInvitation, contactsGuestEmailList, showContactsSettingsHint, showContactsOffer)
                    }
                }
                // Tab 1 receives both the current response and the shared search and general-match
                // holders, which the missing-event check above also reads.
                1 -> {
                    item(key = "tab-matches-content") {
                        MatchesTabContent(fullScreenEvent, invitations, copyStrings, sharedInvitationPreviewId, effectiveFocusTab, effectiveFocusInvitationId, onOpenFullScreenEvent, authToken, refreshAuthToken, focusBringIntoViewRequester, context, alert, msgNoMapApp, busyId, matchesFullView, matchesCompactCollapseNonce, hostProfileTarget, fernAvatarUrl, messageHostText, messageHostError, messageHostTarget, focusTargetSizes, leaveEvent, attendeesSheetTarget, reportReason, reportDetails, reportTarget, matchQuery, matchResults, onOpenCalendarEvent, planPhotoUrl, onOpenConversation, matchesPersonalizedOnly, onPersonalizedOnlyChanged, scope, matchLists, client, onOpenPersonalDetails, ideasClient, prefs, topBarActions, msgLoadFailed, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, selectedTab, matchGeneralResults, matchesFavoritesOnly, matchGeneralLoadGeneration, matchGeneralLoading, matchGeneralError, matchGeneralLoaded, matchesDateFilter, matchBreadth, matchHasMore, matchSearchError, matchSearchInFlight, rankingPollExhausted, matchUnlockDismissed, sharedInvitationKind, sharedInvitationRef, fullScreenEventId, msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain, hideWhy, joinConfirm, state, feedback, edits, deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, unpublishBlocked, costEditor, languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving, matchesFavoriteResortPending, matchSearchRuns, signalGapSaving, ideasState, ideasLoadGeneration, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated, ideasSearching, ideasRankPending)
                    }
                }
                else -> {
                    // Any visibleTab other than 0 or 1 lands here. IdeasTabContent also gets
                    // invitationsListState, the list's own scroll state, plus
                    // ideaDeepLinkBringIntoView, so both this list and the ideas content work from
                    // the same scroll state.
                    item(key = "tab-ideas-content") {
                        IdeasTabContent(ideaFilterTags, initialIdeasId, copyStrings, ideasExplainerDismissed, prefs, ideasLoading, ideasState, ideasRefreshing, ideasError, msgTryAgain, authToken, refreshAuthToken, ideasClient, topBarActions, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msgIdeasLoadSignIn, ideasBetaGated, ideasLoadGeneration, ideasSearching, ideasRankPending, ideasFavoritesOnly, ideaFilterCost, ideaQuery, ideaSearchInFlight, ideaSearchError, ideaGeneralError, ideasPersonalizedOnly, ideaGeneralLoading, ideaGeneralLoaded, ideaGeneralLoadGeneration, ideaGeneralResults, ideaResults, ideasDateFilter, scope, matchLists, client, msgLoadFailed, alert, onStartInterestsInterview, ideasAcquisitionDone, acquisitionSavingSurface, onAcquisitionAnswer, onAcquisitionDecline, onAcquisitionDefer, onAcquisitionTalkToFern, msgSearchFailed, ideaDeepLinkReason, selectedTab, localFocusInvitationId, fernAvatarUrl, signalGapSaving, state, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, pendingDeletionIds, deletedInvitationIds, onOpenProfileLocation, ideasBusyId, ideasAddedToCalendar, ideaDeepLinkBringIntoView, msgSignInAgain, msgUpdateFailed, wizardFinisher, invitationsListState, hideWhy, context, msgNoMapApp, ideasFullView, ideasCompactCollapseNonce, msgLinkUnsafe, msgNoBrowser, moreInfoStacks, moreInfoClient, moreInfoOpenKey, moreInfoAskedAt, moreInfoDistanceSeq, moreInfoDistance, ideasConvertOverlay, ideasFavoriteResortPending, matchesFavoriteResortPending, matchResults, consumedFocusInvitationId, pinnedCreatedInvitationId, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving, heroEditor, heroEditorError, heroBriefAttire, heroBriefScene, heroBriefStyle, heroBriefFingerprint, ideaHasMore, ideaBreadth)
                    }
                }
            }
        }
    }
}
