/*
 * The invitations screen's state, created once per screen and shared by reference with every
 * piece of the screen. Each holder is the one the body, the list items, the loaders and the sheets
 * read and write, so a write anywhere is seen everywhere. Plain values (messages, budgets,
 * clients) are fixed for the life of the model.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import com.peldanor.sponic.ui.components.HostProfileTarget
import kotlinx.coroutines.CoroutineScope

/** From this width on, the list is capped and centered. */
internal val INVITATIONS_WIDE_CONTENT_BREAKPOINT = 720.dp

/** The list's width cap on wide screens. */
internal val INVITATIONS_WIDE_CONTENT_MAX_WIDTH = 640.dp

/** How long a cold load or a ranking may spin before the screen offers a retry or stops the note. */
internal const val INVITATIONS_RANKING_SPINNER_BUDGET_MS = 12_000L

/** First wait between ranking polls; each later wait grows by the same step. */
internal const val INVITATIONS_POLL_INTERVAL_START_MS = 1_500L

/** Total time spent polling a pending ranking. */
internal const val INVITATIONS_POLL_BUDGET_MS = 45_000L

/** Longest wait between two ranking polls. */
internal const val INVITATIONS_POLL_INTERVAL_CAP_MS = 6_000L

/** The screen's publish-sheet target, for the cards that open the sheet (InvitationsScreen provides it). */
internal val LocalPublishInviteTarget = staticCompositionLocalOf<MutableState<SpotkaInvitationsClient.Invitation?>> { mutableStateOf(null) }

/** Every state holder of the invitations screen. */
internal class InvitationsScreenModel(
    val scope: CoroutineScope,
    val client: SpotkaInvitationsClient,
    val ideasClient: SpotkaIdeasClient,
    val moreInfoClient: SpotkaMoreInfoClient,
    val invitationsListState: LazyListState,
    initialTab: Int,
) {
    /**
     * Handed to every mutation, which passes it on to invitationsScreenLoad whenever the state is
     * read again: after a successful change, and after an edit_conflict or invitation_not_found
     * refusal.
     */
    val matchLists = MatchListFreshness()
    val hideWhy = HideWhyController()
    /**
     * A separate requester from ideaDeepLinkBringIntoView, so the focused invitation and the
     * deep-linked idea each scroll their own target into view.
     */
    val focusBringIntoViewRequester = BringIntoViewRequester()
    val ideaDeepLinkBringIntoView = BringIntoViewRequester()
    /**
     * Written only through the finisher's callback below, which stores the Boolean it is given.
     */
    val wizardSaveBusy: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Declared after wizardSaveBusy, because properties are set in declaration order. The callback
     * therefore always finds its holder set, even if the finisher calls it while it is still being
     * built.
     */
    val wizardFinisher = EventWizardFinisher(scope) { wizardSaveBusy.value = it }

    /**
     * Null until the first load. A successful mutation rebuilds it with patchedState: a row whose
     * id matches the returned invitation is replaced whole. A row matching only the status patch
     * keeps each field the patch leaves null. For example, a patch {id "x", status "paused",
     * version null} changes row x's status and keeps its version. While this holder is null,
     * patching does nothing.
     */
    val state: MutableState<SpotkaInvitationsClient.StateResponse?> = mutableStateOf(null)
    val hydratedKey: MutableState<String?> = mutableStateOf(null)
    /**
     * Only tabs 0 to 2 exist, so any other start is clamped: 5 opens tab 2, and -1 opens tab 0.
     */
    val selectedTab: MutableState<Int> = mutableStateOf(initialTab.coerceIn(0, 2))
    val sawInitialTab: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Holds the key of the row a mutation runs for: the id, or the id plus busySuffix (id "a" with
     * ":hero" gives "a:hero"). A mutation clears it afterwards only if it still holds that same
     * key, so a later mutation that has taken it over keeps its mark.
     */
    val busyId: MutableState<String?> = mutableStateOf(null)
    val fernAvatarUrl: MutableState<String?> = mutableStateOf(null)
    val modePicker: MutableState<FernTarget?> = mutableStateOf(null)
    /**
     * Keyed by invitation id. A successful mutation removes that row's entry; a refusal leaves it,
     * so the member's typed text survives a failed save.
     */
    val edits: SnapshotStateMap<String, String> = mutableStateMapOf()
    val textEntry: MutableState<FernTarget?> = mutableStateOf(null)
    val proposal: MutableState<Pair<FernTarget, SpotkaInvitationsClient.ImproveProposal>?> = mutableStateOf(null)
    val importLinkUrl: MutableState<String> = mutableStateOf("")
    val importSuggestPhoto: MutableState<Boolean> = mutableStateOf(false)
    val importCameraDenied: MutableState<Boolean> = mutableStateOf(false)
    val importSheetOpen: MutableState<Boolean> = mutableStateOf(false)
    /**
     * A plain counter that starts at zero with each model, so it counts only for as long as this
     * screen's model lives.
     */
    val photoImportAttemptsThisHour: MutableIntState = mutableIntStateOf(0)
    val importBusy: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Passed into invitationsScreenLoad with loading, refreshing and error on every reload a
     * mutation starts.
     */
    val loadGeneration: MutableState<Int> = mutableStateOf(0)
    val loading: MutableState<Boolean> = mutableStateOf(false)
    val refreshing: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<String?> = mutableStateOf(null)
    val rankingPollExhausted: MutableState<Boolean> = mutableStateOf(false)
    val matchGeneralLoaded: MutableState<Boolean> = mutableStateOf(false)
    val matchGeneralError: MutableState<String?> = mutableStateOf(null)
    val matchGeneralLoading: MutableState<Boolean> = mutableStateOf(false)
    val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>> = mutableStateOf(emptyList())
    val matchGeneralLoadGeneration: MutableIntState = mutableIntStateOf(0)
    /**
     * Both deletion sets are replaced whole, never changed in place. A MutableState only notifies
     * readers on assignment, so any change must assign a new Set. Both sets go into every reload.
     */
    val pendingDeletionIds: MutableState<Set<String>> = mutableStateOf(emptySet())
    val deletedInvitationIds: MutableState<Set<String>> = mutableStateOf(emptySet())
    val consumedFocusInvitationId: MutableState<String?> = mutableStateOf(null)
    val sharedFocusInvitationId: MutableState<String?> = mutableStateOf(null)
    /**
     * Starts at 1, the middle of the three tabs that selectedTab allows.
     */
    val sharedFocusTab: MutableIntState = mutableIntStateOf(1)
    val handledSharedInvitationKey: MutableState<String?> = mutableStateOf(null)
    val pinnedCreatedInvitationId: MutableState<String?> = mutableStateOf(null)
    val localFocusInvitationId: MutableState<String?> = mutableStateOf(null)
    val consumedOpenDraftInvitationId: MutableState<String?> = mutableStateOf(null)
    /**
     * When a mutation returns an invitation with this id, the language editor is closed, as is
     * costEditor below.
     */
    val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val costEditor: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    /**
     * When a mutation returns an invitation with the same id, the open wizard is pointed at that
     * fresh copy, so it works on the saved version.
     */
    val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val wizardSession: MutableLongState = mutableLongStateOf(EventWizardFinisher.NONE)
    val wizardThenInviteId: MutableState<String?> = mutableStateOf(null)
    val profileLanguageCodes: MutableState<List<String>> = mutableStateOf(emptyList())
    val wizardOpenedDraft: MutableState<EventWizard.Draft?> = mutableStateOf(null)
    /**
     * An immutable Map inside a MutableState. Adding a draft means assigning a new map; changing
     * the old one would not be seen.
     */
    val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>> = mutableStateOf(emptyMap())
    val wizardDraft: MutableState<EventWizard.Draft?> = mutableStateOf(null)
    /**
     * Starts with the full EventWizard.STEPS list. Holding the list here lets the screen narrow
     * it, together with wizardSkipKeys and wizardDirectMode.
     */
    val wizardSteps: MutableState<List<EventWizard.Step>> = mutableStateOf(EventWizard.STEPS)
    val wizardDirectMode: MutableState<Boolean> = mutableStateOf(false)
    val wizardSkipKeys: MutableState<Set<String>> = mutableStateOf(emptySet())
    val wizardStep: MutableIntState = mutableIntStateOf(0)
    val wizardError: MutableState<String?> = mutableStateOf(null)
    val wizardSaving: MutableState<Boolean> = mutableStateOf(false)
    val ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?> = mutableStateOf(null)
    val ideasState: MutableState<SpotkaIdeasClient.ListResponse?> = mutableStateOf(null)
    val ideasHydratedKey: MutableState<String> = mutableStateOf("")
    val ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>> = mutableStateOf(emptyList())
    val ideasFullView: MutableState<Boolean> = mutableStateOf(false)
    val ideasCompactCollapseNonce: MutableState<Int> = mutableStateOf(0)
    val ideaGeneralLoading: MutableState<Boolean> = mutableStateOf(false)
    val ideaGeneralLoaded: MutableState<Boolean> = mutableStateOf(false)
    val ideaGeneralLoadGeneration: MutableState<Int> = mutableStateOf(0)
    val ideaGeneralError: MutableState<String?> = mutableStateOf(null)
    val ideasFavoritesOnly: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Its own IdeaDateFilter.State, apart from matchesDateFilter, so the two tabs' date filters
     * never affect each other.
     */
    val ideasDateFilter: MutableState<IdeaDateFilter.State> = mutableStateOf(IdeaDateFilter.State())
    val ideaQuery: MutableState<String> = mutableStateOf("")
    val coldLoadTimedOut: MutableState<Boolean> = mutableStateOf(false)
    val refreshingNoteExhausted: MutableState<Boolean> = mutableStateOf(false)
    val matchResults: MutableState<List<SpotkaInvitationsClient.Match>?> = mutableStateOf(null)
    val publicDetailPendingId: MutableState<String?> = mutableStateOf(null)
    val eventOutlineForId: MutableState<String?> = mutableStateOf(null)
    val eventOutlineLoading: MutableState<Boolean> = mutableStateOf(false)
    val eventOutline: MutableState<SpotkaInvitationsClient.EventOutlineData?> = mutableStateOf(null)
    val eventOutlineFailed: MutableState<Boolean> = mutableStateOf(false)
    val eventOutlineGeneration: MutableState<Int> = mutableStateOf(0)
    val publicDetailGeneration: MutableState<Int> = mutableStateOf(0)
    val publicDetailLastTargetId: MutableState<String?> = mutableStateOf(null)
    /**
     * A plain MutableSet, not snapshot state: adding an id triggers no recomposition. Only code
     * that reads it later sees the change.
     */
    val publicDetailAttemptedIds: MutableSet<String> = mutableSetOf()
    val focusTargetSizes: SnapshotStateMap<String, IntSize> = mutableStateMapOf()
    /**
     * Per-row lines keyed by invitation id. When a refusal carries field errors and no onError
     * handler is given, they are joined with newlines. For example, errors {title: "Too long",
     * cost: "Required"} become "Too long\nRequired". A successful mutation on that row removes its
     * entry.
     */
    val feedback: SnapshotStateMap<String, String> = mutableStateMapOf()
    val unpublishBlocked: MutableState<UnpublishBlockedTarget?> = mutableStateOf(null)
    /**
     * Replacing the inner map stored at a key is observed. Changing an entry inside that inner map
     * is not, because the inner map is a plain MutableMap.
     */
    val attendancePresent: SnapshotStateMap<String, MutableMap<String, Boolean>> = mutableStateMapOf()
    val meetPrefsSaving: MutableState<Boolean> = mutableStateOf(false)
    val ideasLoadGeneration: MutableState<Int> = mutableStateOf(0)
    val ideasLoading: MutableState<Boolean> = mutableStateOf(false)
    val ideasRefreshing: MutableState<Boolean> = mutableStateOf(false)
    val ideasError: MutableState<String?> = mutableStateOf(null)
    val ideasBetaGated: MutableState<Boolean> = mutableStateOf(false)
    val ideasSearching: MutableState<Boolean> = mutableStateOf(false)
    val ideasRankPending: MutableState<Boolean> = mutableStateOf(false)
    val decidedSuggestionIds: MutableState<Set<String>> = mutableStateOf(emptySet())
    /**
     * A separate holder from busyId, so its mark is not cleared when a mutation clears busyId.
     */
    val lifecycleBusyId: MutableState<String?> = mutableStateOf(null)
    val heroEditor: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val heroEditorError: MutableState<String?> = mutableStateOf(null)
    val heroBriefAttire: MutableState<String> = mutableStateOf("")
    val heroBriefScene: MutableState<String> = mutableStateOf("")
    val heroBriefStyle: MutableState<String> = mutableStateOf("")
    val heroBriefFingerprint: MutableState<String?> = mutableStateOf(null)
    val hostCancel: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val hostCancelConfirm: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val hostCancelOpenInvite: MutableState<Boolean> = mutableStateOf(false)
    val cancelEventConfirm: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    /**
     * A SnapshotStateList, so adding or removing an email is observed in place. The List fields
     * held in a MutableState, such as attendeesHubInvites, must instead be reassigned.
     */
    val attendeesHubEmails: SnapshotStateList<String> = mutableStateListOf()
    val attendeesHubInvites: MutableState<List<SpotkaInvitationsClient.ExternalInvite>> = mutableStateOf(emptyList())
    val attendeesHubLoading: MutableState<Boolean> = mutableStateOf(false)
    val attendeesHubBusy: MutableState<Boolean> = mutableStateOf(false)
    val pendingHubInviteEmails: MutableState<Pair<String, List<String>>?> = mutableStateOf(null)
    val attendeesSheetTarget: MutableState<AttendeesSheetTarget?> = mutableStateOf(null)
    val personalInviteName: MutableState<String> = mutableStateOf("")
    val personalInviteRows: MutableState<List<SpotkaInvitationsClient.PersonalEventInviteRow>> = mutableStateOf(emptyList())
    val personalInviteLoading: MutableState<Boolean> = mutableStateOf(false)
    val personalInviteCreating: MutableState<Boolean> = mutableStateOf(false)
    val personalInviteRevokingId: MutableState<String?> = mutableStateOf(null)
    val personalInviteShareText: MutableState<String?> = mutableStateOf(null)
    val personalInviteShownId: MutableState<String?> = mutableStateOf(null)
    val personalInviteError: MutableState<String?> = mutableStateOf(null)
    val memberInviteEmail: MutableState<String> = mutableStateOf("")
    val showNotifRationale: MutableState<Boolean> = mutableStateOf(false)
    val deleteDraftTarget: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val leaveCohostConfirm: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val cohostEmail: MutableState<String> = mutableStateOf("")
    val cohostEmailFromContacts: MutableState<Boolean> = mutableStateOf(false)
    val cohostTarget: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val contactsPickerInvitation: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    val contactsGuestEmailList: MutableState<List<String>> = mutableStateOf(emptyList())
    val contactsPickerRequest: MutableState<ContactsPickerMode?> = mutableStateOf(null)
    val showContactsSettingsHint: MutableState<Boolean> = mutableStateOf(false)
    val showContactsOffer: MutableState<Boolean> = mutableStateOf(false)
    /**
     * This holder only reaches the cards when the screen provides it through
     * LocalPublishInviteTarget. Without that provider, a card would write to the local's default
     * holder, which is not this one.
     */
    val publishInviteTarget: MutableState<SpotkaInvitationsClient.Invitation?> = mutableStateOf(null)
    /**
     * Changed in place, like attendeesHubEmails; each add or remove is seen by the publish sheet.
     */
    val publishEmails: SnapshotStateList<String> = mutableStateListOf()
    val publishing: MutableState<Boolean> = mutableStateOf(false)
    val guestEmailsFromContacts: MutableState<Boolean> = mutableStateOf(false)
    val sharedInvitationPreviewId: MutableState<String?> = mutableStateOf(null)
    val matchesFullView: MutableState<Boolean> = mutableStateOf(false)
    val matchesCompactCollapseNonce: MutableState<Int> = mutableStateOf(0)
    val hostProfileTarget: MutableState<HostProfileTarget?> = mutableStateOf(null)
    val messageHostText: MutableState<String> = mutableStateOf("")
    val messageHostError: MutableState<String?> = mutableStateOf(null)
    val messageHostTarget: MutableState<MessageHostTarget?> = mutableStateOf(null)
    val messageHostSending: MutableState<Boolean> = mutableStateOf(false)
    val leaveEvent: MutableState<LeaveEventTarget?> = mutableStateOf(null)
    val reportReason: MutableState<String?> = mutableStateOf(null)
    val reportDetails: MutableState<String> = mutableStateOf("")
    val reportTarget: MutableState<ReportTarget?> = mutableStateOf(null)
    val reportSending: MutableState<Boolean> = mutableStateOf(false)
    val matchQuery: MutableState<String> = mutableStateOf("")
    val planPhotoUrl: MutableState<String?> = mutableStateOf(null)
    val matchesFavoritesOnly: MutableState<Boolean> = mutableStateOf(false)
    /**
     * A separate State instance from ideasDateFilter, for the same reason: each tab filters on its
     * own.
     */
    val matchesDateFilter: MutableState<IdeaDateFilter.State> = mutableStateOf(IdeaDateFilter.State())
    val matchBreadth: MutableState<Int> = mutableStateOf(0)
    val matchHasMore: MutableState<Boolean> = mutableStateOf(false)
    val matchSearchError: MutableState<String?> = mutableStateOf(null)
    val matchSearchInFlight: MutableState<Boolean> = mutableStateOf(false)
    val matchUnlockDismissed: MutableState<Boolean> = mutableStateOf(false)
    val joinConfirm: MutableState<JoinConfirmTarget?> = mutableStateOf(null)
    val matchesFavoriteResortPending: MutableState<Boolean> = mutableStateOf(false)
    val matchSearchRuns: MutableState<Int> = mutableStateOf(0)
    val signalGapSaving: MutableState<Boolean> = mutableStateOf(false)
    val ideaFilterTags: SnapshotStateList<String> = mutableStateListOf()
    val ideaFilterCost: MutableState<String?> = mutableStateOf(null)
    val ideaSearchInFlight: MutableState<Boolean> = mutableStateOf(false)
    val ideaSearchError: MutableState<String?> = mutableStateOf(null)
    val ideaDeepLinkReason: MutableState<String?> = mutableStateOf(null)
    val consumedIdeaDeepLinkId: MutableState<String?> = mutableStateOf(null)
    val ideasBusyId: MutableState<String?> = mutableStateOf(null)
    /**
     * Keyed by idea id and changed in place, so setting one idea's flag recomposes its readers
     * without replacing the map.
     */
    val ideasAddedToCalendar: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    /**
     * Each key holds an immutable List of cards. Growing a stack means storing a new list at that
     * key; the map sees that write.
     */
    val moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>> = mutableStateMapOf()
    val moreInfoOpenKey: MutableState<String?> = mutableStateOf(null)
    val moreInfoAskedAt: SnapshotStateMap<String, Long> = mutableStateMapOf()
    val moreInfoDistanceSeq: MutableIntState = mutableIntStateOf(0)
    val moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?> = mutableStateOf(null)
    val ideasConvertOverlay: MutableState<Boolean> = mutableStateOf(false)
    val ideasFavoriteResortPending: MutableState<Boolean> = mutableStateOf(false)
    val ideaHasMore: MutableState<Boolean> = mutableStateOf(false)
    val ideaBreadth: MutableState<Int> = mutableStateOf(0)
    /**
     * Both personalized flags start from MemberPersonalizedSetting.DEFAULT but are separate
     * holders. Turning one on leaves the other tab unchanged.
     */
    val ideasPersonalizedOnly: MutableState<Boolean> = mutableStateOf(MemberPersonalizedSetting.DEFAULT)
    val matchesPersonalizedOnly: MutableState<Boolean> = mutableStateOf(MemberPersonalizedSetting.DEFAULT)
    val ideasExplainerDismissed: MutableState<Boolean> = mutableStateOf(false)
    val handledExternalToken: MutableState<String?> = mutableStateOf(null)
    val externalInvitePreview: MutableState<ExternalInvitePreview?> = mutableStateOf(null)
    val externalInvitePreviewLoading: MutableState<Boolean> = mutableStateOf(false)
    val externalInviteAccepting: MutableState<Boolean> = mutableStateOf(false)
    val didRestoreList: MutableState<Boolean> = mutableStateOf(false)
    val eventFeedbackTarget: MutableState<EventFeedbackTarget?> = mutableStateOf(null)
    val openedAttendeesInvitationId: MutableState<String?> = mutableStateOf(null)
}
