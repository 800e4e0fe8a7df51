/*
 * The viewer's own invitations on the Mine tab: invitation ideas made for the viewer (create one or
 * hide it), then one host card per invitation with the actions its status allows — edit in the
 * wizard, publish, change the picture, invite guests or a co-host, pause, cancel, delete a draft,
 * or stop co-hosting — and last the card asking whom the member wants to meet. Requests go through the screen's shared mutate path; sheets and dialogs are
 * opened by writing their target into the screen's state, which the screen's overlays read.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.MeetPrefsCard
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/** Test tags of the host cards. */
internal object HostCardTags {
    /**
     * The card tag includes the invitation id, but each action tag is the same on every card. A
     * test therefore finds an action by looking inside the matching card.
     */
    fun card(id: String) = "events.mine.$id"
    const val EDIT = "events.mine.edit"
    const val PUBLISH = "events.mine.publish"
    const val PAUSE = "events.mine.pause"
    const val CANCEL = "events.mine.cancel"
    const val DELETE = "events.mine.delete"
    const val GUESTS = "events.mine.guests"
    const val COHOST = "events.mine.cohost"
    const val LEAVE_COHOST = "events.mine.leave_cohost"
    const val PICTURE = "events.mine.picture"
    const val STATUS = "events.mine.status"
    const val SUGGESTION_CREATE = "events.suggestion.create"
    const val SUGGESTION_HIDE = "events.suggestion.hide"
}

/** Invitations that still matter to the host: not archived or deleted, and not over. */
internal fun filterLiveMineInvitations(rows: List<SpotkaInvitationsClient.Invitation>): List<SpotkaInvitationsClient.Invitation> =
    rows.filter { inv ->
        inv.status != "archived" && inv.status != "deleted" &&
            !(inv.status != "draft" && invitationIsOver(
                SpotkaInvitationsClient.Match(invitation_id = inv.id, event_starts_at = inv.event_starts_at, event_ends_at = inv.event_ends_at),
            ))
    }

/** Drafts first, then published, then paused; newest first within each. */
internal fun sortMineInvitations(rows: List<SpotkaInvitationsClient.Invitation>): List<SpotkaInvitationsClient.Invitation> {
    // Any status other than the three named ones ranks 3 and sorts after paused.
    fun rank(status: String) = when (status) { "draft" -> 0; "published" -> 1; "paused" -> 2; else -> 3 }
    // Within a rank, rows sort by updated_at, then created_at, then an empty string, compared as
    // strings in descending order. Rows with neither timestamp therefore come last in their rank.
    return rows.sortedWith(compareBy<SpotkaInvitationsClient.Invitation> { rank(it.status) }.thenByDescending { it.updated_at ?: it.created_at.orEmpty() })
}

/** The invitation with [pinnedId] first, the rest in order. */
internal fun pinInvitationFirst(
    rows: List<SpotkaInvitationsClient.Invitation>,
    pinnedId: String?,
): List<SpotkaInvitationsClient.Invitation> {
    // When no row has that id, including when pinnedId is null, the input list is returned as is.
    val pinned = rows.firstOrNull { it.id == pinnedId } ?: return rows
    // The filter removes every row with the pinned id, so duplicates collapse to the one pinned
    // copy; for example, [a, b, c] pinned to b gives [b, a, c].
    return listOf(pinned) + rows.filter { it.id != pinnedId }
}

/**
 * While a create or an import runs, the just-made invitation (when the list already has it) stays
 * on top and the rest follows; otherwise the list is shown as ordered.
 */
internal fun mineInvitationsForCreateLoadingFrame(
    ordered: List<SpotkaInvitationsClient.Invitation>,
    createLoading: Boolean,
    pinnedInvitation: SpotkaInvitationsClient.Invitation?,
): List<SpotkaInvitationsClient.Invitation> =
    if (createLoading && pinnedInvitation != null) listOf(pinnedInvitation) + ordered.filter { it.id != pinnedInvitation.id } else ordered

/** The status chip's text. */
private fun statusLabel(copyStrings: Map<String, String>, status: String): String = when (status) {
    "draft" -> copyText(copyStrings, "mobile.invitations.status.draft", fallback = "Draft")
    "published" -> copyText(copyStrings, "mobile.invitations.status.published", fallback = "Published")
    "paused" -> copyText(copyStrings, "mobile.invitations.status.paused", fallback = "Paused")
    else -> status
}

/** The Mine tab's list. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MineInvitationsSection(
    fullScreenEvent: String?,
    current: SpotkaInvitationsClient.StateResponse?,
    copyStrings: Map<String, String>,
    scope: CoroutineScope,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    ideasClient: SpotkaIdeasClient,
    matchLists: MatchListFreshness,
    client: SpotkaInvitationsClient,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    msgLoadFailed: String,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    alert: DisappearingAlertController,
    meetPrefsSaving: MutableState<Boolean>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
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
    ideasLoadGeneration: MutableState<Int>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    decidedSuggestionIds: MutableState<Set<String>>,
    msgCostNotEditable: String,
    msgCostLocked: String,
    wizardFinisher: EventWizardFinisher,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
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
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    mine: List<SpotkaInvitationsClient.Invitation>,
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
    // One mutation on one card; every card shares the screen's state and reloads after success.
    fun run(
        id: String,
        reload: Boolean = true,
        request: suspend (String) -> SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse>,
    ) {
        // Forwards every state the mutation flow touches, plus the card id and the reload choice.
        // run keeps nothing of its own, so all cards share busyId, feedback and the reload path
        // through the screen's state.
        launchMutate(
            scope, busyId, matchLists, alert, edits, feedback, msgCostNotEditable, msgCostLocked, copyStrings, msgSignInAgain,
            authToken, refreshAuthToken, prefs, topBarActions, state, deletedInvitationIds, pendingDeletionIds,
            consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading, refreshing, error,
            rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, msgLoadFailed,
            rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
            matchGeneralLoadGeneration, client, unpublishBlocked, costEditor, wizardFinisher, languageEditor, wizardTarget,
            wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft,
            wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving, id,
            reloadAfter = reload, request = request,
        )
    }
    // Edit passes a null step key. openEventWizard receives every wizard state and the language
    // and cost editors' states, so all of them are set from one place.
    fun openWizard(invitation: SpotkaInvitationsClient.Invitation, stepKey: String?) {
        openEventWizard(
            wizardFinisher, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId,
            profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode,
            wizardSkipKeys, wizardStep, wizardError, wizardSaving, invitation, stepKey,
        )
    }
    // Publish opens the publish sheet (guest emails, then the gate and the publish in runPublish).
    val publishInviteTarget = LocalPublishInviteTarget.current
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3)) {
        // Invitation ideas made for the viewer: one tap makes a draft from it, or it is hidden.
        if (fullScreenEvent == null) {
            // A suggestion is hidden once its id is in decidedSuggestionIds, and at most three are
            // shown. The id is written before the request, so the card leaves the list on tap, and
            // nothing in this section removes an id from the set again.
            current?.suggestions.orEmpty().filter { it.id !in decidedSuggestionIds.value }.take(3).forEach { suggestion ->
                Card(modifier = Modifier.fillMaxWidth().testTag("events.suggestion.${suggestion.id}")) {
                    Column(modifier = Modifier.padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                        Text(suggestion.title.orEmpty(), fontWeight = FontWeight.SemiBold)
                        // A blank or missing description is skipped, which leaves only the title
                        // and the two buttons.
                        suggestion.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                            // Enabled only while no mutation runs anywhere (busyId null), unlike
                            // the host cards, which check only their own id.
                            TextButton(
                                enabled = busyId.value == null,
                                modifier = Modifier.testTag(HostCardTags.SUGGESTION_CREATE),
                                onClick = {
                                    decidedSuggestionIds.value = decidedSuggestionIds.value + suggestion.id
                                    run(suggestion.id) { token -> client.createFromSuggestion(token, suggestion.id) }
                                },
                            ) { Text(copyText(copyStrings, "mobile.invitations.suggestion.create", fallback = "Make this an invitation")) }
                            TextButton(
                                enabled = busyId.value == null,
                                modifier = Modifier.testTag(HostCardTags.SUGGESTION_HIDE),
                                onClick = {
                                    decidedSuggestionIds.value = decidedSuggestionIds.value + suggestion.id
                                    run(suggestion.id, reload = false) { token -> client.hideSuggestion(token, suggestion.id) }
                                },
                            ) { Text(copyText(copyStrings, "mobile.invitations.suggestion.hide", fallback = "Not for me")) }
                        }
                    }
                }
            }
        }
        // Requiring a non-null current keeps the empty text away until the first state arrives;
        // the full-screen view never shows it.
        if (mine.isEmpty() && current != null && fullScreenEvent == null) {
            Text(
                copyText(copyStrings, "mobile.invitations.mine.empty", fallback = "You haven't created an invitation yet."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(EventsTestTags.EMPTY),
            )
        }
        // mine is drawn in the order it is passed in; nothing here filters or sorts it.
        mine.forEach { inv ->
            val isTarget = effectiveFocusTab == 0 && !effectiveFocusInvitationId.isNullOrBlank() && inv.id == effectiveFocusInvitationId
            // The surface name separates impressions made in the full-screen view from those made
            // in the Mine list.
            var cardModifier = impressionModifier(authToken, inv.id, if (fullScreenEvent != null) "event_full_screen" else "invitations_mine", true)
            // Only the target card reports its size into focusTargetSizes and carries the one
            // shared BringIntoViewRequester, so a bring-into-view request scrolls to that card.
            if (isTarget) {
                cardModifier = cardModifier
                    .onSizeChanged { focusTargetSizes[inv.id] = it }
                    .bringIntoViewRequester(focusBringIntoViewRequester)
            }
            // A general mutation or a pause in flight for this id disables every button on this
            // card; other cards stay usable.
            val busy = busyId.value == inv.id || lifecycleBusyId.value == inv.id
            // A missing viewer_is_owner counts as owner. Only an explicit false makes the viewer a
            // co-host, which swaps the owner actions for Stop co-hosting.
            val owner = inv.viewer_is_owner != false
            Card(modifier = cardModifier.fillMaxWidth().testTag(HostCardTags.card(inv.id))) {
                Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    // Statuses the label function does not name show as their raw value.
                    Text(statusLabel(copyStrings, inv.status), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.testTag(HostCardTags.STATUS))
                    // A blank title shows the untitled label instead of an empty line.
                    Text(
                        inv.title.ifBlank { copyText(copyStrings, "mobile.invitations.untitled", fallback = "Untitled invitation") },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = if (fullScreenEvent == null) Modifier.testTag(InvitationCardTags.OPEN) else Modifier,
                    )
                    // eventWhenText receives the start, the end and the time windows; a null
                    // result leaves the line out.
                    eventWhenText(inv.event_starts_at, inv.event_ends_at, inv.time_windows)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Only the first location candidate is shown, and only when it formats to
                    // non-blank text.
                    formatLocationLabel(inv.location_candidates?.firstOrNull()).takeIf { it.isNotBlank() }?.let { place ->
                        Text(place, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The explicit count wins. Without it, the attendee list size is used, so a
                    // null count with three listed attendees gives 3; with neither, the value is
                    // 0.
                    val going = inv.confirmed_attendee_count ?: inv.confirmed_attendees?.size ?: 0
                    val interested = inv.interested_count ?: 0
                    // The counts show when either value is above zero; for example, 0 going and 2
                    // interested still shows the line.
                    if (going > 0 || interested > 0) {
                        Text(
                            copyText(copyStrings, "mobile.invitations.mine.counts", mapOf("going" to going.toString(), "interested" to interested.toString()), "{going} going · {interested} interested"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Text stored in feedback under this id shows in the error color for as long
                    // as the map keeps that entry.
                    feedback[inv.id]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                        // Edit is offered for every status, to co-hosts as well, and is disabled
                        // only while this card is busy.
                        SponicaPrimaryButton(
                            onClick = { openWizard(inv, null) },
                            enabled = !busy,
                            shape = SponicShapes.button,
                            modifier = Modifier.testTag(HostCardTags.EDIT),
                        ) { Text(copyText(copyStrings, "mobile.invitations.edit", fallback = "Edit")) }
                        // Owners get Publish for every status except published, drafts and paused
                        // ones included. The tap only sets the shared target that the publish
                        // sheet reads.
                        if (inv.status != "published" && owner) {
                            OutlinedButton(
                                onClick = { publishInviteTarget.value = inv },
                                enabled = !busy,
                                shape = SponicShapes.button,
                                modifier = Modifier.testTag(HostCardTags.PUBLISH),
                            ) { Text(copyText(copyStrings, "mobile.invitations.publish", fallback = "Publish")) }
                        }
                        // Published invitations offer guest invites to owners and co-hosts alike.
                        // The sheet opens with the confirmed attendees, and invites from the hub
                        // are allowed.
                        if (inv.status == "published") {
                            OutlinedButton(
                                onClick = {
                                    attendeesSheetTarget.value = AttendeesSheetTarget(inv.id, inv.title, inv.confirmed_attendees.orEmpty(), canInviteHub = true, invitation = inv)
                                },
                                enabled = !busy,
                                shape = SponicShapes.button,
                                modifier = Modifier.testTag(HostCardTags.GUESTS),
                            ) { InviteButtonContent(copyText(copyStrings, "mobile.invitations.invite_guests", fallback = "Invite guests"))(this) }
                        }
                        // Only owners can add a co-host. The email and its contacts flag are reset
                        // before the target is set, so the sheet opens empty.
                        if (owner) {
                            TextButton(
                                onClick = { cohostEmail.value = ""; cohostEmailFromContacts.value = false; cohostTarget.value = inv },
                                enabled = !busy,
                                modifier = Modifier.testTag(HostCardTags.COHOST),
                            ) { Text(copyText(copyStrings, "mobile.invitations.cohost.invite", fallback = "Add a co-host")) }
                        }
                        // Any viewer can change the picture, whatever the status; the previous
                        // editor error is cleared first.
                        TextButton(
                            onClick = { heroEditorError.value = null; heroEditor.value = inv },
                            enabled = !busy,
                            modifier = Modifier.testTag(HostCardTags.PICTURE),
                        ) { Text(copyText(copyStrings, "mobile.invitations.hero.change", fallback = "Change picture")) }
                        // Pause is offered only for published invitations the viewer owns.
                        if (inv.status == "published" && owner) {
                            TextButton(
                                onClick = {
                                    // Pausing hides the event; with people interested, the host confirms first.
                                    if (interested > 0 || going > 0) {
                                        // The number passed on is interested plus going; for
                                        // example, 2 interested and 1 going give 3.
                                        unpublishBlocked.value = UnpublishBlockedTarget(inv, interested + going)
                                    } else {
                                        // Marks the card busy before the request starts. The also
                                        // block clears the mark as soon as pauseInvitation
                                        // returns, whatever its result, before any reload.
                                        lifecycleBusyId.value = inv.id
                                        run(inv.id) { token -> pauseInvitation(client, inv, token).also { lifecycleBusyId.value = null } }
                                    }
                                },
                                enabled = !busy,
                                modifier = Modifier.testTag(HostCardTags.PAUSE),
                            ) { Text(copyText(copyStrings, "mobile.invitations.pause", fallback = "Pause")) }
                        }
                        // Cancel is for owners of anything but a draft. hostCancelOpenInvite is
                        // reset so the dialog always opens from the same starting choice.
                        if (inv.status != "draft" && owner) {
                            TextButton(
                                onClick = { hostCancelOpenInvite.value = false; hostCancel.value = inv },
                                enabled = !busy,
                                modifier = Modifier.testTag(HostCardTags.CANCEL),
                            ) { CancelButtonLabel(copyStrings) }
                        }
                        // A draft is deleted through a confirmation target rather than a direct
                        // request.
                        if (inv.status == "draft" && owner) {
                            TextButton(
                                onClick = { deleteDraftTarget.value = inv },
                                enabled = !busy,
                                modifier = Modifier.testTag(HostCardTags.DELETE),
                            ) { Text(copyText(copyStrings, "mobile.invitations.delete_draft", fallback = "Delete draft")) }
                        }
                        // Co-hosts see only this exit in place of the owner actions.
                        if (!owner) {
                            TextButton(
                                onClick = { leaveCohostConfirm.value = inv },
                                enabled = !busy,
                                modifier = Modifier.testTag(HostCardTags.LEAVE_COHOST),
                            ) { Text(copyText(copyStrings, "mobile.invitations.cohost.leave", fallback = "Stop co-hosting")) }
                        }
                        // The full-screen button is left out inside the full-screen view itself.
                        if (fullScreenEvent == null) {
                            TextButton(onClick = { onOpenFullScreenEvent(inv.id) }) {
                                Text(copyText(copyStrings, "mobile.invitations.open_full_screen", fallback = "Open full screen"))
                            }
                        }
                    }
                    // Questions and answers show only in the full-screen view, and never for
                    // drafts.
                    if (fullScreenEvent != null && inv.status != "draft") {
                        EventQaSection(inv.id, copyStrings, client, authToken, refreshAuthToken)
                    }
                }
            }
        }
        // Who the member wants to meet: saving the picks reads ideas and invitations again.
        if (fullScreenEvent == null) {
            // Prefers the meet prefs from the invitations state and falls back to those from the
            // ideas list. Saving hands the chosen slugs, together with the states of both lists,
            // to saveMeetPrefs.
            MeetPrefsCard(
                meetPrefs = current?.meet_prefs ?: ideasState.value?.meet_prefs,
                copyStrings = copyStrings,
                saving = meetPrefsSaving.value,
                onSave = { slugs ->
                    saveMeetPrefs(
                        scope, meetPrefsSaving, alert, copyStrings, ideasClient, authToken, refreshAuthToken, ideasState,
                        state, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                        pollBudgetMs, pollIntervalCapMs, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                        matchGeneralError, matchGeneralLoading, matchGeneralResults, matchLists, matchGeneralLoadGeneration,
                        client, prefs, topBarActions, pendingDeletionIds, deletedInvitationIds, pendingInterestsSearchIdeas,
                        onConsumePendingInterestsSearchIdeas, pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas,
                        msgIdeasLoadSignIn, ideasLoadGeneration, ideasLoading, ideasRefreshing, ideasError, ideasBetaGated,
                        ideasSearching, ideasRankPending, slugs,
                    )
                },
            )
        }
        Spacer(Modifier.height(SponicaSpacing.step2))
    }
}
