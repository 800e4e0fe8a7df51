/*
 * Fills the content-padding slot of the invitations screen with a composable function object.
 * Given the PaddingValues from the enclosing layout, it emits a full-size BoxWithConstraints inset
 * by that padding and fills it with an InvitationsScreenBodyContent built from every value it
 * holds. Apart from that hand-off it does no work: its fields are plain values (messages,
 * callbacks, clients, tab indexes, flags) beside MutableState, MutableIntState, MutableLongState
 * and snapshot collections owned by the calling screen. State holders are passed by reference, so
 * the content reads and writes the same objects as the screen and changes are seen on both sides.
 * Plain values are fixed when this object is constructed, so a new value reaches the content only
 * through a new instance. Invocation follows the Compose runtime convention: the runtime passes
 * the current Composer and a change bitmask, and the body may be skipped when contentPadding is
 * unchanged.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.HostProfileTarget
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * Padding-content lambda of InvitationsScreen: fills the screen with a BoxWithConstraints
 * and hands all captured screen state on to the inner content lambda.
 */
internal class InvitationsScreenBody(
    val focusManager: FocusManager,
    val keyboardController: SoftwareKeyboardController?,
    val invitationsListState: LazyListState,
    val fullScreenEvent: String?,
    val scope: CoroutineScope,
    val copyStrings: Map<String, String>,
    val onOpenCalendarEvent: (String) -> Unit,
    val authToken: String?,
    val refreshAuthToken: suspend () -> String?,
    val client: SpotkaInvitationsClient,
    val topBarActions: SponicaTopBarActions?,
    val alert: DisappearingAlertController,
    val msgCreateFailed: String,
    val prefs: SharedPreferences,
    val matchLists: MatchListFreshness,
    val msgLoadFailed: String,
    val wizardFinisher: EventWizardFinisher,
    val msgSignInAgain: String,
    val visibleTab: Int,
    val ideasPersonalizedOnly: MutableState<Boolean>,
    val onPersonalizedOnlyChanged: (Boolean) -> Unit,
    val ideasClient: SpotkaIdeasClient,
    val onOpenPersonalDetails: () -> Unit,
    val msgTryAgain: String,
    val onCloseFullScreenEvent: () -> Unit,
    val effectiveFocusTab: Int,
    val effectiveFocusInvitationId: String?,
    val onOpenFullScreenEvent: (String) -> Unit,
    val focusBringIntoViewRequester: BringIntoViewRequester,
    val msgCostNotEditable: String,
    val msgCostLocked: String,
    val context: Context,
    val msgNoMapApp: String,
    val pendingInterestsSearchIdeas: Boolean,
    val onConsumePendingInterestsSearchIdeas: () -> Unit,
    val pendingAutoSearchIdeas: Boolean,
    val onConsumePendingAutoSearchIdeas: () -> Unit,
    val msgIdeasLoadSignIn: String,
    val onOpenConversation: (senderId: String) -> Unit,
    val matchesPersonalizedOnly: MutableState<Boolean>,
    val sharedInvitationKind: String,
    val sharedInvitationRef: String,
    val fullScreenEventId: String,
    val hideWhy: HideWhyController,
    val ideasExplainerDismissed: MutableState<Boolean>,
    val initialIdeasId: String?,
    val onStartInterestsInterview: () -> Unit,
    val onOpenProfileLocation: () -> Unit,
    val ideaDeepLinkBringIntoView: BringIntoViewRequester,
    val msgLinkUnsafe: String,
    val msgNoBrowser: String,
    val moreInfoClient: SpotkaMoreInfoClient,
    val msgUpdateFailed: String,
    val ideasAcquisitionDone: Boolean,
    val acquisitionSavingSurface: String,
    val onAcquisitionAnswer: (categoryId: String, categoryLabel: String, picks: List<String>, openText: List<String>) -> Unit,
    val onAcquisitionDecline: (categoryId: String, categoryLabel: String) -> Unit,
    val onAcquisitionDefer: (categoryId: String, categoryLabel: String) -> Unit,
    val onAcquisitionTalkToFern: (categoryId: String, categoryLabel: String) -> Unit,
    val msgSearchFailed: String,
    val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    val selectedTab: MutableState<Int>,
    val busyId: MutableState<String?>,
    val fernAvatarUrl: MutableState<String?>,
    val modePicker: MutableState<FernTarget?>,
    val edits: SnapshotStateMap<String, String>,
    val textEntry: MutableState<FernTarget?>,
    val importLinkUrl: MutableState<String?>,
    val importSuggestPhoto: MutableState<Boolean>,
    val importCameraDenied: MutableState<Boolean>,
    val importSheetOpen: MutableState<Boolean>,
    val loadGeneration: MutableState<Int>,
    val loading: MutableState<Boolean>,
    val refreshing: MutableState<Boolean>,
    val error: MutableState<String?>,
    val rankingSpinnerBudgetMs: Long,
    val pollIntervalStartMs: Long,
    val pollBudgetMs: Long,
    val pollIntervalCapMs: Long,
    val rankingPollExhausted: MutableState<Boolean>,
    val matchGeneralLoaded: MutableState<Boolean>,
    val matchGeneralError: MutableState<String?>,
    val matchGeneralLoading: MutableState<Boolean>,
    val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    val matchGeneralLoadGeneration: MutableIntState,
    val pendingDeletionIds: MutableState<Set<String>?>,
    val deletedInvitationIds: MutableState<Set<String>?>,
    val consumedFocusInvitationId: MutableState<String?>,
    val pinnedCreatedInvitationId: MutableState<String?>,
    val localFocusInvitationId: MutableState<String?>,
    val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    val wizardSession: MutableLongState,
    val wizardThenInviteId: MutableState<String?>,
    val profileLanguageCodes: MutableState<List<String>>,
    val wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    val wizardDraft: MutableState<EventWizard.Draft>,
    val wizardSteps: MutableState<List<EventWizard.Step>>,
    val wizardDirectMode: MutableState<Boolean>,
    val wizardSkipKeys: MutableState<Set<String>>,
    val wizardStep: MutableIntState,
    val wizardError: MutableState<String?>,
    val wizardSaving: MutableState<Boolean>,
    val ideaResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    val ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    val ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    val ideasFullView: MutableState<Boolean>,
    val ideasCompactCollapseNonce: MutableState<Int>,
    val ideaGeneralLoading: MutableState<Boolean>,
    val ideaGeneralLoaded: MutableState<Boolean>,
    val ideaGeneralLoadGeneration: MutableState<Int>,
    val ideaGeneralError: MutableState<String?>,
    val ideasFavoritesOnly: MutableState<Boolean>,
    val ideasDateFilter: MutableState<IdeaDateFilter.State>,
    val ideaQuery: MutableState<String>,
    val coldLoadTimedOut: MutableState<Boolean>,
    val refreshingNoteExhausted: MutableState<Boolean>,
    val matchResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    val publicDetailPendingId: MutableState<String?>,
    val eventOutlineForId: MutableState<String?>,
    val eventOutlineLoading: MutableState<Boolean>,
    val eventOutline: MutableState<SpotkaInvitationsClient.EventOutlineData?>,
    val eventOutlineFailed: MutableState<Boolean>,
    val focusTargetSizes: SnapshotStateMap<String, IntSize>,
    val feedback: SnapshotStateMap<String, String>,
    val unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    val attendancePresent: SnapshotStateMap<String, Map<String, Boolean>>,
    val meetPrefsSaving: MutableState<Boolean>,
    val ideasLoadGeneration: MutableState<Int>,
    val ideasLoading: MutableState<Boolean>,
    val ideasRefreshing: MutableState<Boolean>,
    val ideasError: MutableState<String?>,
    val ideasBetaGated: MutableState<Boolean>,
    val ideasSearching: MutableState<Boolean>,
    val ideasRankPending: MutableState<Boolean>,
    val decidedSuggestionIds: MutableState<Set<String>>,
    val lifecycleBusyId: MutableState<String?>,
    val heroEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    val heroEditorError: MutableState<String?>,
    val heroBriefAttire: MutableState<String>,
    val heroBriefScene: MutableState<String>,
    val heroBriefStyle: MutableState<String>,
    val heroBriefFingerprint: MutableState<String?>,
    val hostCancel: MutableState<SpotkaInvitationsClient.Invitation?>,
    val hostCancelOpenInvite: MutableState<Boolean>,
    val attendeesHubEmails: SnapshotStateList<String>,
    val pendingHubInviteEmails: MutableState<Pair<String, List<String>>?>,
    val attendeesSheetTarget: MutableState<AttendeesSheetTarget?>,
    val showNotifRationale: MutableState<Boolean>,
    val deleteDraftTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    val leaveCohostConfirm: MutableState<SpotkaInvitationsClient.Invitation?>,
    val cohostEmail: MutableState<String>,
    val cohostEmailFromContacts: MutableState<Boolean>,
    val cohostTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    val contactsPickerInvitation: MutableState<SpotkaInvitationsClient.Invitation?>,
    val contactsGuestEmailList: MutableState<List<String>>,
    val showContactsSettingsHint: MutableState<Boolean>,
    val showContactsOffer: MutableState<Boolean>,
    val sharedInvitationPreviewId: MutableState<String?>,
    val matchesFullView: MutableState<Boolean>,
    val matchesCompactCollapseNonce: MutableState<Int>,
    val hostProfileTarget: MutableState<HostProfileTarget?>,
    val messageHostText: MutableState<String>,
    val messageHostError: MutableState<String?>,
    val messageHostTarget: MutableState<MessageHostTarget?>,
    val leaveEvent: MutableState<LeaveEventTarget?>,
    val reportReason: MutableState<String?>,
    val reportDetails: MutableState<String>,
    val reportTarget: MutableState<ReportTarget?>,
    val matchQuery: MutableState<String>,
    val planPhotoUrl: MutableState<String?>,
    val matchesFavoritesOnly: MutableState<Boolean>,
    val matchesDateFilter: MutableState<IdeaDateFilter.State>,
    val matchBreadth: MutableState<Int>,
    val matchHasMore: MutableState<Boolean>,
    val matchSearchError: MutableState<String?>,
    val matchSearchInFlight: MutableState<Boolean>,
    val matchUnlockDismissed: MutableState<Boolean>,
    val joinConfirm: MutableState<JoinConfirmTarget?>,
    val matchesFavoriteResortPending: MutableState<Boolean>,
    val matchSearchRuns: MutableState<Int>,
    val signalGapSaving: MutableState<Boolean>,
    val ideaFilterTags: SnapshotStateList<String>,
    val ideaFilterCost: MutableState<String>,
    val ideaSearchInFlight: MutableState<Boolean>,
    val ideaSearchError: MutableState<String?>,
    val ideaDeepLinkReason: MutableState<String?>,
    val ideasBusyId: MutableState<String?>,
    val ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    val moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    val moreInfoOpenKey: MutableState<String?>,
    val moreInfoAskedAt: SnapshotStateMap<String, Long>,
    val moreInfoDistanceSeq: MutableIntState,
    val moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    val ideasConvertOverlay: MutableState<Boolean>,
    val ideasFavoriteResortPending: MutableState<Boolean>,
    val ideaHasMore: MutableState<Boolean>,
    val ideaBreadth: MutableState<Int>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    // Called by the Compose runtime each time this slot is composed, as the Function3 the screen
    // handed to its layout. The only value compared for change is contentPadding. The skip
    // decision looks at that comparison and the composer alone; none of the many fields take part
    // in it.
    override fun invoke(contentPadding: PaddingValues, composer: Composer, `$changed`: Int) {
        // Records source-location data for Compose tooling. It affects neither the layout nor the
        // state.
        sourceInformation(composer, "C6206@313121L177602,6202@312993L177730:InvitationsScreen.kt#bnct9u")
        // $dirty starts as the caller's bitmask and is widened below with this method's own
        // comparison, so the skip test reads one combined value instead of two.
        var `$dirty` = `$changed`
        // The bits selected by 6 are zero only when the caller could not tell whether
        // contentPadding changed. Only in that case is the composer asked to compare it with the
        // value stored for this group on the previous pass.
        if (`$changed` and 6 == 0) {
            // composer.changed stores the new padding and returns true when it differs from the
            // stored one. True ORs in 4 and false ORs in 2. For example, if the padding grows
            // because a bottom bar appeared, the result is 4 and the body below runs.
            `$dirty` = `$dirty` or if (composer.changed(contentPadding)) 4 else 2
        }
        // The mask 19 keeps bits 0, 1 and 4, and skipping needs exactly the pattern 18 (bits 4 and
        // 1 set, bit 0 clear) while the composer also reports it is skipping. A padding marked 4
        // leaves bit 1 clear. For example, with a caller mask of 16, 16 or 4 is 20, and 20 and 19
        // is 16, not 18, so the box is emitted again. Marked 2 instead, 18 and 19 is 18, and the
        // group may be skipped.
        if (`$dirty` and 19 == 18 && composer.skipping) {
            // On this path the previously emitted box and everything inside it stay as they were.
            // No field of this object is read, and no new content object is built.
            composer.skipToGroupEnd()
        } else {
            // Trace calls run only while a system trace is recording, so ordinary runs cost just
            // this check. The matching end call below sits behind the same test, keeping start and
            // end paired for any one pass.
            if (isTraceInProgress()) {
                // The key, the dirty mask and the label tag this group in a recorded trace, so
                // time spent composing the invitations screen body can be told apart from the
                // surrounding layout.
                traceEventStart(
                    -922450201, `$dirty`, -1,
                    "com.peldanor.sponic.ui.screens.InvitationsScreen.<anonymous> (InvitationsScreen.kt:6202)",
                )
            }
            // The box fills all available space and is then inset by contentPadding, so nothing
            // inside draws under the bars that produced the padding. BoxWithConstraints exposes
            // the incoming constraints to its content. rememberComposableLambda keeps one lambda
            // object under a fixed key and swaps in the freshly built InvitationsScreenBodyContent
            // each pass; with tracking on, scopes that invoked it recompose and pick up new
            // captured values. The content arguments are positional and in this class's field
            // order, so a new field must be inserted here at the position the content class
            // expects.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .padding(contentPadding),
                null,
                false,
                rememberComposableLambda(
                    -1467744451,
                    true,
                    InvitationsScreenBodyContent(
                        focusManager,
                        keyboardController,
                        invitationsListState,
                        fullScreenEvent,
                        scope,
                        copyStrings,
                        onOpenCalendarEvent,
                        authToken,
                        refreshAuthToken,
                        client,
                        topBarActions,
                        alert,
                        msgCreateFailed,
                        prefs,
                        matchLists,
                        msgLoadFailed,
                        wizardFinisher,
                        msgSignInAgain,
                        visibleTab,
                        ideasPersonalizedOnly,
                        onPersonalizedOnlyChanged,
                        ideasClient,
                        onOpenPersonalDetails,
                        msgTryAgain,
                        onCloseFullScreenEvent,
                        effectiveFocusTab,
                        effectiveFocusInvitationId,
                        onOpenFullScreenEvent,
                        focusBringIntoViewRequester,
                        msgCostNotEditable,
                        msgCostLocked,
                        context,
                        msgNoMapApp,
                        pendingInterestsSearchIdeas,
                        onConsumePendingInterestsSearchIdeas,
                        pendingAutoSearchIdeas,
                        onConsumePendingAutoSearchIdeas,
                        msgIdeasLoadSignIn,
                        onOpenConversation,
                        matchesPersonalizedOnly,
                        sharedInvitationKind,
                        sharedInvitationRef,
                        fullScreenEventId,
                        hideWhy,
                        ideasExplainerDismissed,
                        initialIdeasId,
                        onStartInterestsInterview,
                        onOpenProfileLocation,
                        ideaDeepLinkBringIntoView,
                        msgLinkUnsafe,
                        msgNoBrowser,
                        moreInfoClient,
                        msgUpdateFailed,
                        ideasAcquisitionDone,
                        acquisitionSavingSurface,
                        onAcquisitionAnswer,
                        onAcquisitionDecline,
                        onAcquisitionDefer,
                        onAcquisitionTalkToFern,
                        msgSearchFailed,
                        state,
                        selectedTab,
                        busyId,
                        fernAvatarUrl,
                        modePicker,
                        edits,
                        textEntry,
                        importLinkUrl,
                        importSuggestPhoto,
                        importCameraDenied,
                        importSheetOpen,
                        loadGeneration,
                        loading,
                        refreshing,
                        error,
                        rankingSpinnerBudgetMs,
                        pollIntervalStartMs,
                        pollBudgetMs,
                        pollIntervalCapMs,
                        rankingPollExhausted,
                        matchGeneralLoaded,
                        matchGeneralError,
                        matchGeneralLoading,
                        matchGeneralResults,
                        matchGeneralLoadGeneration,
                        pendingDeletionIds,
                        deletedInvitationIds,
                        consumedFocusInvitationId,
                        pinnedCreatedInvitationId,
                        localFocusInvitationId,
                        languageEditor,
                        costEditor,
                        wizardTarget,
                        wizardSession,
                        wizardThenInviteId,
                        profileLanguageCodes,
                        wizardOpenedDraft,
                        wizardDraftCache,
                        wizardDraft,
                        wizardSteps,
                        wizardDirectMode,
                        wizardSkipKeys,
                        wizardStep,
                        wizardError,
                        wizardSaving,
                        ideaResults,
                        ideasState,
                        ideaGeneralResults,
                        ideasFullView,
                        ideasCompactCollapseNonce,
                        ideaGeneralLoading,
                        ideaGeneralLoaded,
                        ideaGeneralLoadGeneration,
                        ideaGeneralError,
                        ideasFavoritesOnly,
                        ideasDateFilter,
                        ideaQuery,
                        coldLoadTimedOut,
                        refreshingNoteExhausted,
                        matchResults,
                        publicDetailPendingId,
                        eventOutlineForId,
                        eventOutlineLoading,
                        eventOutline,
                        eventOutlineFailed,
                        focusTargetSizes,
                        feedback,
                        unpublishBlocked,
                        attendancePresent,
                        meetPrefsSaving,
                        ideasLoadGeneration,
                        ideasLoading,
                        ideasRefreshing,
                        ideasError,
                        ideasBetaGated,
                        ideasSearching,
                        ideasRankPending,
                        decidedSuggestionIds,
                        lifecycleBusyId,
                        heroEditor,
                        heroEditorError,
                        heroBriefAttire,
                        heroBriefScene,
                        heroBriefStyle,
                        heroBriefFingerprint,
                        hostCancel,
                        hostCancelOpenInvite,
                        attendeesHubEmails,
                        pendingHubInviteEmails,
                        attendeesSheetTarget,
                        showNotifRationale,
                        deleteDraftTarget,
                        leaveCohostConfirm,
                        cohostEmail,
                        cohostEmailFromContacts,
                        cohostTarget,
                        contactsPickerInvitation,
                        contactsGuestEmailList,
                        showContactsSettingsHint,
                        showContactsOffer,
                        sharedInvitationPreviewId,
                        matchesFullView,
                        matchesCompactCollapseNonce,
                        hostProfileTarget,
                        messageHostText,
                        messageHostError,
                        messageHostTarget,
                        leaveEvent,
                        reportReason,
                        reportDetails,
                        reportTarget,
                        matchQuery,
                        planPhotoUrl,
                        matchesFavoritesOnly,
                        matchesDateFilter,
                        matchBreadth,
                        matchHasMore,
                        matchSearchError,
                        matchSearchInFlight,
                        matchUnlockDismissed,
                        joinConfirm,
                        matchesFavoriteResortPending,
                        matchSearchRuns,
                        signalGapSaving,
                        ideaFilterTags,
                        ideaFilterCost,
                        ideaSearchInFlight,
                        ideaSearchError,
                        ideaDeepLinkReason,
                        ideasBusyId,
                        ideasAddedToCalendar,
                        moreInfoStacks,
                        moreInfoOpenKey,
                        moreInfoAskedAt,
                        moreInfoDistanceSeq,
                        moreInfoDistance,
                        ideasConvertOverlay,
                        ideasFavoriteResortPending,
                        ideaHasMore,
                        ideaBreadth,
                    ),
                    composer,
                    54,
                ),
                composer,
                3072,
                6,
            )
            // Closes the trace section opened above, after the box and its content have been
            // emitted. Skipped passes neither open nor close a section, since both calls sit
            // inside the non-skipping branch.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
