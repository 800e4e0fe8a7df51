/*
 * The Events workspace (Screen.Invitations): the viewer's own invitations (tab 0), matches and
 * joined plans from others (tab 1) and ideas (tab 2). The screen owns every state holder in an
 * InvitationsScreenModel, hydrates the list from the per-user cache, loads the spotka-invitations
 * state, runs the deep-link effects (focus an invitation, open a draft in the wizard, accept an
 * external invite token, open a guest list) and draws the list through InvitationsScreenBody with
 * the sheets and dialogs above it.
 */
// The object InvitationsScreenKt (InvitationsScreenKt.kt) holds the wrappers' bodies under that name.
@file:JvmName("InvitationsScreenComposable")
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.components.LocalDisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.launch

/** The tab an invitation id belongs to: 0 when it is one of the viewer's own or a co-host request (both on Mine), else 1. */
private fun focusTabFor(state: SpotkaInvitationsClient.StateResponse?, id: String?): Int =
    if (id != null && (state?.my_invitations?.any { it.id == id } == true || state?.cohost_invites?.any { it.invitation_id == id } == true)) 0 else 1

/**
 * The Events workspace.
 *
 * The deep-link parameters mirror Screen.Invitations: [externalInviteToken] (invite/:token),
 * [initialTab], [focusInvitationId], [openDraftInvitationId], [fullScreenEventId],
 * [openAttendeesInvitationId], [sharedInvitationKind]/[sharedInvitationRef] and the ideas filters.
 */
@Composable
fun InvitationsScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    topBarActions: SponicaTopBarActions,
    modifier: Modifier = Modifier,
    externalInviteToken: String? = null,
    initialTab: Int = 1,
    focusInvitationId: String? = null,
    openDraftInvitationId: String? = null,
    fullScreenEventId: String? = null,
    openAttendeesInvitationId: String? = null,
    sharedInvitationKind: String? = null,
    sharedInvitationRef: String? = null,
    ideasQuery: String? = null,
    ideasTags: String? = null,
    ideasCost: String? = null,
    ideaId: String? = null,
    onSelectedTabChanged: (Int) -> Unit = {},
    onOpenFullScreenEvent: (String) -> Unit = {},
    onCloseFullScreenEvent: () -> Unit = {},
    onOpenCalendarEvent: (String) -> Unit = {},
    onOpenConversation: (String) -> Unit = {},
    onOpenInvitationAssist: (invitationId: String, title: String) -> Unit = { _, _ -> },
    onOpenPersonalDetails: () -> Unit = {},
    onOpenProfileLocation: () -> Unit = {},
    onStartInterestsInterview: () -> Unit = {},
    onOpenDraftInvitationConsumed: () -> Unit = {},
    onIdeasFilterConsumed: () -> Unit = {},
    onPersonalizedOnlyChanged: (Boolean) -> Unit = {},
    pendingInterestsSearchIdeas: Boolean = false,
    onConsumePendingInterestsSearchIdeas: () -> Unit = {},
    pendingAutoSearchIdeas: Boolean = false,
    onConsumePendingAutoSearchIdeas: () -> Unit = {},
    ideasAcquisitionDone: Boolean = true,
    acquisitionSavingSurface: String? = null,
    onAcquisitionAnswer: (categoryId: String, categoryLabel: String?, picks: List<String>, openText: List<String>) -> Unit = { _, _, _, _ -> },
    onAcquisitionDecline: (categoryId: String, categoryLabel: String?) -> Unit = { _, _ -> },
    onAcquisitionDefer: (categoryId: String, categoryLabel: String?) -> Unit = { _, _ -> },
    onAcquisitionTalkToFern: (categoryId: String, categoryLabel: String?) -> Unit = { _, _ -> },
    initialListIndex: Int = 0,
    initialListOffset: Int = 0,
    onListScrollChanged: (Int, Int) -> Unit = { _, _ -> },
) {
    // Platform handles read from composition locals. The context backs the preferences lookup and
    // goes to the body and overlays. The view goes only to the focus effect.
    val context = LocalContext.current
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The alert controller is handed to the external-invite, shared-invitation, body and overlay
    // code. Each of them reports to the user through this one controller.
    val alert = LocalDisappearingAlertController.current
    // The scope belongs to this composition, so coroutines launched from it are cancelled when the
    // screen leaves. It is captured by the model and also passed to the hydrate, external-invite
    // and body code.
    val scope = rememberCoroutineScope()
    // The list state is created before the model so that one instance is stored as
    // m.invitationsListState. The restore, scroll-report and favorites effects all reach the list
    // through that field.
    val listState = rememberLazyListState()
    // Keyed on context, so the preferences object is looked up again only when the context
    // changes. The same private file seeds the explainer flag and is passed to the hydrate,
    // external-invite and ideas effects, the body and the overlays.
    val prefs = remember(context) { context.getSharedPreferences("sponica_prefs", android.content.Context.MODE_PRIVATE) }
    // The remember call has no keys, so the model and its three clients are built once per entry
    // into composition. A later change of initialTab does not rebuild it and is applied by the
    // restoreInitialTab effect instead. The explainer flag is read from preferences before the
    // model is first used and defaults to false when the preference was never written.
    val m = remember {
        InvitationsScreenModel(
            scope = scope,
            client = SpotkaInvitationsClient(),
            ideasClient = SpotkaIdeasClient(),
            moreInfoClient = SpotkaMoreInfoClient(),
            invitationsListState = listState,
            initialTab = initialTab,
        ).apply { ideasExplainerDismissed.value = prefs.getBoolean(IDEAS_EXPLAINER_DISMISSED_PREF, false) }
    }
    // When signed out, the empty string stands in for the token. This non-null form goes to the
    // match search, the body and the overlays. The nullable authToken keys the effects and guards
    // the shared-invitation link.
    val token = authToken.orEmpty()
    // Rebuilt on every recomposition; each message is resolved once, in the constructor, from the
    // current copyStrings.
    val msg = InvitationsMessages(copyStrings)

    // The open event: the route's full-screen id, shown on the tab that lists it.
    val fullScreenEvent = fullScreenEventId?.takeIf { it.isNotBlank() }
    // A focus set by this screen wins over one that came from the route or a shared link. The
    // value is null when neither is set.
    val effectiveFocusInvitationId = m.localFocusInvitationId.value ?: m.sharedFocusInvitationId.value
    // Examples: with a local focus the tab is 0 whatever the state holds. With a shared focus and
    // a handled shared key, it is the stored sharedFocusTab. Once state is loaded, an id found in
    // my_invitations or in cohost_invites' invitation_id gives 0, and any other id, or none at
    // all, gives 1.
    val effectiveFocusTab = when {
        // A locally set focus is sent to tab 0 without a lookup.
        m.localFocusInvitationId.value != null -> 0
        // The stored shared tab counts only after handledSharedInvitationKey is set.
        // openSharedInvitation receives both of these holders.
        m.sharedFocusInvitationId.value != null && m.handledSharedInvitationKey.value != null -> m.sharedFocusTab.intValue
        // Until the state is loaded, the tab the route asked for (e.g. a push type's) stays: a guess
        // of Others would be reported back to the route and could outlive the loaded answer.
        m.state.value == null -> m.selectedTab.value
        else -> focusTabFor(m.state.value, effectiveFocusInvitationId)
    }
    // An open full-screen event overrides the chosen tab and is resolved the same way as a focus.
    // While state is still null, focusTabFor finds no match and returns 1, so such an event is
    // shown on Others until the load answers.
    val visibleTab = if (fullScreenEvent != null) focusTabFor(m.state.value, fullScreenEvent) else m.selectedTab.value

    // Keyed on initialTab, so a new tab from the route is applied again without rebuilding the
    // model.
    LaunchedEffect(initialTab) { restoreInitialTab(initialTab, m.selectedTab) }
    // Null or blank ids are ignored. A later null does not clear an earlier shared focus, so it
    // stays until other code resets it.
    LaunchedEffect(focusInvitationId) {
        focusInvitationId?.takeIf { it.isNotBlank() }?.let { m.sharedFocusInvitationId.value = it }
    }
    // Runs on every selected-tab change, including the first composition. The helper also gets the
    // model's sawInitialTab holder and the current tab.
    LaunchedEffect(m.selectedTab.value) { notifySelectedTabChanged(onSelectedTabChanged, m.sawInitialTab, m.selectedTab) }
    // Cache first, then the network, whenever the account or the language changes.
    LaunchedEffect(authToken, topBarActions.language.code) {
        // Restarted whenever the token or the top bar's language code changes, which cancels any
        // run still in flight. It shares m.loadGeneration, m.state, m.loading, m.refreshing and
        // m.error with the external-invite effect and the body. It also gets the spinner budget
        // and the poll start, budget and cap constants.
        hydrateAndLoadInvitations(
            topBarActions, prefs, m.hydratedKey, m.state, m.loadGeneration, m.loading, m.refreshing, m.error,
            INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS,
            INVITATIONS_POLL_INTERVAL_CAP_MS, scope, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded,
            m.matchGeneralError, m.matchGeneralLoading, m.matchGeneralResults, copyStrings, m.matchLists,
            m.matchGeneralLoadGeneration, m.client, authToken, refreshAuthToken, m.pendingDeletionIds,
            m.deletedInvitationIds,
        )
    }
    // The general (non-personalized) lists, when the member asked to see everything.
    LaunchedEffect(authToken, m.matchesPersonalizedOnly.value) {
        // Keyed on authToken and on the matches personalized-only flag, so toggling that flag
        // restarts it. The ideas flag is not a key. It receives both the ideas and the matches
        // general holders with their separate load generations.
        loadInvitationsScreenLists(
            m.matchesPersonalizedOnly.value, copyStrings, m.ideaGeneralLoading, m.ideaGeneralLoaded,
            m.ideaGeneralLoadGeneration, m.ideaGeneralError, m.ideasClient, authToken, refreshAuthToken,
            m.ideaGeneralResults, m.matchLists, m.matchGeneralLoading, m.matchGeneralLoadGeneration, m.matchGeneralLoaded,
            m.matchGeneralError, m.client, m.matchGeneralResults,
        )
    }
    // An open event that no loaded list holds: the general matches, its public card or its outline.
    LaunchedEffect(fullScreenEvent, m.state.value, m.loading.value, m.refreshing.value) {
        // Keyed on state, loading and refreshing as well as the target, so it runs again each time
        // a load starts or ends. It gets the blank-filtered id and also the raw route id. Its
        // attempted-id and generation holders, the tab and focus holders and
        // onCloseFullScreenEvent let it switch tabs or close the view.
        loadFullScreenEvent(
            fullScreenEvent, m.publicDetailAttemptedIds, fullScreenEventId, onCloseFullScreenEvent, m.eventOutline,
            m.eventOutlineFailed, m.eventOutlineLoading, m.eventOutlineForId, m.publicDetailLastTargetId, m.state,
            m.loading, m.refreshing, m.matchResults, m.matchGeneralResults, m.eventOutlineGeneration,
            m.publicDetailGeneration, m.publicDetailPendingId, copyStrings, m.matchLists, m.matchGeneralLoading,
            m.matchGeneralLoadGeneration, m.matchGeneralLoaded, m.matchGeneralError, m.client, authToken,
            refreshAuthToken, m.sharedFocusInvitationId, m.sharedFocusTab, m.selectedTab,
        )
    }
    // Restarted on every change of loading, so each load gets its own watch against the spinner
    // budget. The outcome lands in coldLoadTimedOut, which the body reads.
    LaunchedEffect(m.loading.value) { coldLoadTimeoutWatch(INVITATIONS_RANKING_SPINNER_BUDGET_MS, m.loading, m.coldLoadTimedOut) }
    // Same pattern for refreshing, writing refreshingNoteExhausted for the body.
    LaunchedEffect(m.refreshing.value) { refreshingNoteExhaustedWatch(INVITATIONS_RANKING_SPINNER_BUDGET_MS, m.refreshing, m.refreshingNoteExhausted) }
    // Each change of matchQuery cancels the coroutine started for the previous text before a new
    // one begins. Unlike most effects it gets the non-null token.
    LaunchedEffect(m.matchQuery.value) {
        matchSearchDebounce(
            m.matchQuery, m.matchResults, m.matchBreadth, m.matchHasMore, m.matchSearchError, m.matchSearchInFlight,
            m.matchLists, m.matchSearchRuns, m.client, token, refreshAuthToken, m.state, m.matchGeneralResults,
        )
    }
    // The third key is a loaded-or-not boolean rather than the state itself. The effect therefore
    // restarts when state first arrives, not on every refresh of it.
    LaunchedEffect(effectiveFocusInvitationId, effectiveFocusTab, m.state.value != null) {
        invitationsScreenFocusEffect(
            effectiveFocusInvitationId, effectiveFocusTab, m.focusTargetSizes, m.focusBringIntoViewRequester, view,
            copyStrings, m.consumedFocusInvitationId, m.selectedTab, m.state, m.sharedFocusInvitationId,
            m.localFocusInvitationId,
        )
    }
    // Keyed on state, so a draft id that arrives before the first load is tried again once state
    // is there. The consumed holder and the callback let it mark the id handled. The wizard
    // holders let it open the draft in the wizard.
    LaunchedEffect(openDraftInvitationId, m.state.value) {
        openDraftInvitation(
            openDraftInvitationId, onOpenDraftInvitationConsumed, m.consumedOpenDraftInvitationId, m.state,
            m.selectedTab, m.pinnedCreatedInvitationId, m.consumedFocusInvitationId, m.localFocusInvitationId,
            m.wizardFinisher, m.languageEditor, m.costEditor, m.wizardTarget, m.wizardSession, m.wizardThenInviteId,
            m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft, m.wizardSteps,
            m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving,
        )
    }
    // Restarted when the invite token or the auth token changes; handledExternalToken is passed
    // alongside. It receives the same load holders, poll constants and preferences as the hydrate
    // effect.
    LaunchedEffect(externalInviteToken, authToken) {
        handleExternalInvite(
            externalInviteToken, authToken, alert, copyStrings, m.client, m.handledExternalToken,
            m.externalInvitePreview, m.externalInvitePreviewLoading, m.loadGeneration, m.state, m.loading,
            m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS,
            INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS, scope, msg.loadFailed,
            m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError, m.matchGeneralLoading,
            m.matchGeneralResults, m.matchLists, m.matchGeneralLoadGeneration, refreshAuthToken, prefs,
            topBarActions, m.pendingDeletionIds, m.deletedInvitationIds,
        )
    }
    // A guest-list deep link opens the attendees sheet of that invitation once it is loaded.
    LaunchedEffect(openAttendeesInvitationId, m.state.value) {
        // A null or blank id ends the effect at once.
        val id = openAttendeesInvitationId?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // The effect runs again on every state change. This guard opens the sheet only once per
        // id, so a later refresh does not reopen a sheet the viewer closed.
        if (m.openedAttendeesInvitationId.value == id) return@LaunchedEffect
        // Only the viewer's own invitations are searched. If the id is missing or state is not
        // loaded, nothing is marked yet, so the next state change tries again.
        val inv = m.state.value?.my_invitations?.firstOrNull { it.id == id } ?: return@LaunchedEffect
        // Marked before the sheet opens, so later state updates stop at the guard above.
        m.openedAttendeesInvitationId.value = id
        // The guest list belongs to an own invitation, so the Mine tab is shown.
        m.selectedTab.value = 0
        // canInviteHub is true only for the exact status "published". Null confirmed_attendees
        // becomes an empty list.
        m.attendeesSheetTarget.value = AttendeesSheetTarget(
            inv.id, inv.title, inv.confirmed_attendees.orEmpty(), canInviteHub = inv.status == "published", invitation = inv,
        )
    }
    LaunchedEffect(sharedInvitationKind, sharedInvitationRef, authToken) {
        // Nothing happens until kind, ref and token are all non-blank. A token that appears later
        // changes a key and re-runs this check.
        if (!sharedInvitationKind.isNullOrBlank() && !sharedInvitationRef.isNullOrBlank() && !authToken.isNullOrBlank()) {
            // Both messages carry English fallbacks. handledSharedInvitationKey, set through this
            // call, also gates the shared tab in effectiveFocusTab above.
            openSharedInvitation(
                sharedInvitationKind, sharedInvitationRef, alert,
                copyText(copyStrings, "mobile.invitations.shared.open_failed", fallback = "Couldn't open that shared event."),
                onOpenFullScreenEvent, copyStrings,
                copyText(copyStrings, "mobile.invitations.shared.sign_in", fallback = "Sign in to open this shared event."),
                m.handledSharedInvitationKey, m.client, authToken, refreshAuthToken, m.matchQuery, m.matchResults,
                m.matchesFavoritesOnly, topBarActions, m.state, m.sharedInvitationPreviewId, m.sharedFocusInvitationId,
                m.sharedFocusTab, m.selectedTab,
            )
        }
    }
    // The Unit key runs this once per entry into composition. didRestoreList is the same holder
    // the scroll reporter below receives.
    LaunchedEffect(Unit) {
        restoreListPosition(initialListIndex, initialListOffset, m.didRestoreList, m.selectedTab, m.invitationsListState)
    }
    // One long-lived coroutine. It shares didRestoreList with the restore effect and reports
    // through onListScrollChanged.
    LaunchedEffect(Unit) { reportListScroll(m.didRestoreList, m.invitationsListState, onListScrollChanged, m.selectedTab) }
    // One long-lived coroutine handles the pending favorites re-sorts for both ideas and matches
    // on the shared list state.
    LaunchedEffect(Unit) {
        favoritesScrollEffect(
            m.invitationsListState, m.ideasFavoriteResortPending, m.ideasState, m.ideaResults,
            m.ideaGeneralResults, m.matchesFavoriteResortPending, m.state, m.matchResults, m.matchGeneralResults,
        )
    }
    // Restarted when any of the three route filters changes; onIdeasFilterConsumed lets the helper
    // tell the route they were taken.
    LaunchedEffect(ideasQuery, ideasTags, ideasCost) {
        ideasFilterInitEffect(ideasQuery, ideasTags, ideasCost, m.ideaFilterTags, onIdeasFilterConsumed, m.ideaFilterCost, m.ideaQuery)
    }
    IdeasTabEffects(
        m, authToken, refreshAuthToken, topBarActions, copyStrings, prefs, msg.ideasLoadSignIn, msg.searchFailed, ideaId,
        pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas,
    )

    // Rebuilt on every recomposition. The result is called with the Scaffold padding below. The
    // personalized-only toggle lambda writes the model's ideas flag before telling the caller, so
    // the body sees the new value without waiting for the route.
    val body = InvitationsScreenBody(
        focusManager, keyboardController, m.invitationsListState, fullScreenEvent, scope, copyStrings,
        onOpenCalendarEvent, token, refreshAuthToken, m.client, topBarActions, alert, msg.createFailed, prefs,
        m.matchLists, msg.loadFailed, m.wizardFinisher, msg.signInAgain, visibleTab, m.ideasPersonalizedOnly,
        { checked -> m.ideasPersonalizedOnly.value = checked; onPersonalizedOnlyChanged(checked) },
        m.ideasClient, onOpenPersonalDetails, msg.tryAgain, onCloseFullScreenEvent, effectiveFocusTab,
        effectiveFocusInvitationId, onOpenFullScreenEvent, m.focusBringIntoViewRequester, msg.costNotEditable,
        msg.costLocked, context, msg.noMapApp, pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
        pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas, msg.ideasLoadSignIn, onOpenConversation,
        m.matchesPersonalizedOnly, sharedInvitationKind, sharedInvitationRef, fullScreenEventId, m.hideWhy,
        m.ideasExplainerDismissed, ideaId, onStartInterestsInterview, onOpenProfileLocation,
        m.ideaDeepLinkBringIntoView, msg.linkUnsafe, msg.noBrowser, m.moreInfoClient, msg.updateFailed,
        ideasAcquisitionDone, acquisitionSavingSurface, onAcquisitionAnswer, onAcquisitionDecline,
        onAcquisitionDefer, onAcquisitionTalkToFern, msg.searchFailed, m.state, m.selectedTab, m.busyId,
        m.fernAvatarUrl, m.modePicker, m.edits, m.textEntry, m.importLinkUrl, m.importSuggestPhoto,
        m.importCameraDenied, m.importSheetOpen, m.loadGeneration, m.loading, m.refreshing, m.error,
        INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS,
        INVITATIONS_POLL_INTERVAL_CAP_MS, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError,
        m.matchGeneralLoading, m.matchGeneralResults, m.matchGeneralLoadGeneration, m.pendingDeletionIds,
        m.deletedInvitationIds, m.consumedFocusInvitationId, m.pinnedCreatedInvitationId, m.localFocusInvitationId,
        m.languageEditor, m.costEditor, m.wizardTarget, m.wizardSession, m.wizardThenInviteId,
        m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft, m.wizardSteps,
        m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving, m.ideaResults,
        m.ideasState, m.ideaGeneralResults, m.ideasFullView, m.ideasCompactCollapseNonce, m.ideaGeneralLoading,
        m.ideaGeneralLoaded, m.ideaGeneralLoadGeneration, m.ideaGeneralError, m.ideasFavoritesOnly,
        m.ideasDateFilter, m.ideaQuery, m.coldLoadTimedOut, m.refreshingNoteExhausted, m.matchResults,
        m.publicDetailPendingId, m.eventOutlineForId, m.eventOutlineLoading, m.eventOutline, m.eventOutlineFailed,
        m.focusTargetSizes, m.feedback, m.unpublishBlocked, m.attendancePresent, m.meetPrefsSaving,
        m.ideasLoadGeneration, m.ideasLoading, m.ideasRefreshing, m.ideasError, m.ideasBetaGated,
        m.ideasSearching, m.ideasRankPending, m.decidedSuggestionIds, m.lifecycleBusyId, m.heroEditor,
        m.heroEditorError, m.heroBriefAttire, m.heroBriefScene, m.heroBriefStyle, m.heroBriefFingerprint,
        m.hostCancel, m.hostCancelOpenInvite, m.attendeesHubEmails, m.pendingHubInviteEmails,
        m.attendeesSheetTarget, m.showNotifRationale, m.deleteDraftTarget, m.leaveCohostConfirm, m.cohostEmail,
        m.cohostEmailFromContacts, m.cohostTarget, m.contactsPickerInvitation, m.contactsGuestEmailList,
        m.showContactsSettingsHint, m.showContactsOffer, m.sharedInvitationPreviewId, m.matchesFullView,
        m.matchesCompactCollapseNonce, m.hostProfileTarget, m.messageHostText, m.messageHostError,
        m.messageHostTarget, m.leaveEvent, m.reportReason, m.reportDetails, m.reportTarget, m.matchQuery,
        m.planPhotoUrl, m.matchesFavoritesOnly, m.matchesDateFilter, m.matchBreadth, m.matchHasMore,
        m.matchSearchError, m.matchSearchInFlight, m.matchUnlockDismissed, m.joinConfirm,
        m.matchesFavoriteResortPending, m.matchSearchRuns, m.signalGapSaving, m.ideaFilterTags, m.ideaFilterCost,
        m.ideaSearchInFlight, m.ideaSearchError, m.ideaDeepLinkReason, m.ideasBusyId, m.ideasAddedToCalendar,
        m.moreInfoStacks, m.moreInfoOpenKey, m.moreInfoAskedAt, m.moreInfoDistanceSeq, m.moreInfoDistance,
        m.ideasConvertOverlay, m.ideasFavoriteResortPending, m.ideaHasMore, m.ideaBreadth,
    )
    // The caller's modifier comes first; the screen then fills the space and carries the SCREEN
    // test tag.
    Box(modifier = modifier.fillMaxSize().testTag(InvitationsScreenTags.SCREEN)) {
        // The publish-invite target is provided only around the Scaffold. The overlays below are
        // siblings outside that provider.
        CompositionLocalProvider(LocalPublishInviteTarget provides m.publishInviteTarget) { Scaffold { padding -> body(padding) } }
        // Drawn after the Scaffold in the same Box, so overlays sit above it. They get the whole
        // model rather than single holders, plus the non-null token.
        InvitationsScreenOverlays(
            m = m,
            copyStrings = copyStrings,
            msg = msg,
            authToken = token,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            alert = alert,
            prefs = prefs,
            context = context,
            onOpenInvitationAssist = onOpenInvitationAssist,
            onOpenConversation = onOpenConversation,
            onOpenFullScreenEvent = onOpenFullScreenEvent,
        )
    }
}

/** The screen's message strings, each from the copy table with its English fallback. */
internal class InvitationsMessages(copyStrings: Map<String, String>) {
    /**
     * Each property looks up its copy key and uses the English text when the key is absent from
     * copyStrings.
     */
    val createFailed = copyText(copyStrings, "mobile.invitations.create_failed", fallback = "Couldn't create the invitation. Try again.")
    /**
     * loadFailed is the message shared by the hydrate effect, the external-invite effect and the
     * body.
     */
    val loadFailed = copyText(copyStrings, "mobile.invitations.load_failed", fallback = "Couldn't load your events. Try again.")
    val signInAgain = copyText(copyStrings, "mobile.invitations.sign_in_again", fallback = "Please sign in again.")
    val tryAgain = copyText(copyStrings, "mobile.common.try_again", fallback = "Try again")
    val costNotEditable = copyText(copyStrings, "mobile.invitations.cost_not_editable", fallback = "The cost can't be changed for this event.")
    val costLocked = copyText(copyStrings, "mobile.invitations.cost_locked", fallback = "Guests have joined, so the cost is locked.")
    val noMapApp = copyText(copyStrings, "mobile.invitations.no_map_app", fallback = "No map app found.")
    /**
     * ideasLoadSignIn and searchFailed go both to the ideas effects and to the body.
     */
    val ideasLoadSignIn = copyText(copyStrings, "mobile.ideas.load_sign_in", fallback = "Sign in to see ideas.")
    val linkUnsafe = copyText(copyStrings, "mobile.common.link_unsafe", fallback = "That link can't be opened.")
    val noBrowser = copyText(copyStrings, "mobile.common.no_browser", fallback = "No browser found.")
    val updateFailed = copyText(copyStrings, "mobile.common.update_failed", fallback = "Couldn't save that. Try again.")
    val searchFailed = copyText(copyStrings, "mobile.common.search_failed", fallback = "Search failed. Try again.")
}
