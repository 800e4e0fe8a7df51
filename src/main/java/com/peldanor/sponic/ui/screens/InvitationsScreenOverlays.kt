/*
 * The sheets and dialogs over the Events workspace. Each shows while its target holder in the
 * screen model is set and clears that holder when closed: the Fern mode picker and text entry, a
 * Fern proposal, the import sheet, the event wizard, publishing a draft, the picture editor,
 * cancelling, pausing or deleting an event, co-hosting, the guest list with invites, joining and
 * leaving, reporting, messaging a host, the host's profile, the hide reason and an external invite
 * link. They are drawn inside the screen (not as separate windows), over a scrim that closes them.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.HostProfileSheet
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Test tags of the overlays. */
internal object OverlayTags {
    /**
     * Every overlay's backdrop carries SCRIM. When more than one target holder is set at once,
     * several scrims exist together, and a test has to pick the one inside the sheet it means.
     */
    const val SCRIM = "events.overlay.scrim"
    /**
     * ConfirmOverlay puts CONFIRM and DISMISS on the two buttons of every confirm dialog. CONFIRM
     * is also on the co-host and message-host send buttons. TEXT marks the text-entry, co-host
     * email and report detail fields. Tests tell these apart by first finding the sheet's own tag.
     */
    const val CONFIRM = "events.overlay.confirm"
    const val DISMISS = "events.overlay.dismiss"
    const val TEXT = "events.overlay.text"
    /**
     * MODE_SPEAK sits on a Box that wraps the speak button content, not on the button itself, so a
     * node found by this tag is that wrapper.
     */
    const val MODE_SPEAK = "events.mode.speak"
    const val MODE_TYPE = "events.mode.type"
    const val EXTERNAL_ACCEPT = "events.external.accept"
    const val EXTERNAL_DECLINE = "events.external.decline"
    const val PROPOSAL_APPLY = "events.proposal.apply"
    const val HERO_SUBMIT = "events.hero.submit"
    const val HUB_EMAIL = "events.hub.email"
    const val HUB_SEND = "events.hub.send"
    const val PERSONAL_NAME = "events.personal.name"
    const val PERSONAL_CREATE = "events.personal.create"
    const val REPORT_SEND = "events.report.send"
}

/** A card over a scrim, closed by tapping the scrim. */
@Composable
internal fun BoxScope.InvitationsOverlaySheet(
    onDismiss: () -> Unit,
    tag: String,
    // Contents that scroll themselves (the first-commit sheet pieces) must not sit in a second scroll.
    scroll: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scrim fills the whole parent Box at 40% black. With no indication, a tap on it shows no
    // ripple and only calls onDismiss. It is drawn before the card, so the card lies above it.
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .testTag(OverlayTags.SCRIM)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    )
    // The card hugs the bottom edge, is never taller than 640dp and keeps a step2 margin. Its
    // empty clickable gives the card a tap target of its own. A tap on a blank part of the card is
    // therefore taken by the card and does not reach the scrim below, which would close the sheet.
    Card(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .padding(SponicaSpacing.step2)
            .testTag(tag)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
    ) {
        // Scroll is applied before padding, so the padding scrolls along with the content. When
        // scroll is on and the content outgrows the 640dp cap, it scrolls inside the card. With
        // scroll off, the content has to keep itself within that height.
        Column(
            modifier = Modifier.fillMaxWidth().then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier).padding(SponicaSpacing.step4),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            content = content,
        )
    }
}

/** A question with a confirm and a dismiss action. */
@Composable
private fun BoxScope.ConfirmOverlay(
    tag: String,
    title: String,
    body: String?,
    confirmLabel: String,
    dismissLabel: String,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    bodyContent: (@Composable () -> Unit)? = null,
) {
    // The scrim and the dismiss button both call the same onDismiss. busy disables only the two
    // buttons, so a tap on the scrim still reaches onDismiss while a request runs.
    InvitationsOverlaySheet(onDismiss = onDismiss, tag = tag) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A null body draws nothing. bodyContent, when given, comes after the body text and before
        // the buttons.
        body?.let { Text(it) }
        bodyContent?.invoke()
        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            // All callers except the external-invite dialog pass busy as "busyId is set". So while
            // any such request runs, neither button takes a second tap, in this dialog or any
            // other.
            SponicaPrimaryButton(onClick = onConfirm, enabled = !busy, shape = SponicShapes.button, modifier = Modifier.testTag(OverlayTags.CONFIRM)) {
                Text(confirmLabel)
            }
            TextButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.testTag(OverlayTags.DISMISS)) { Text(dismissLabel) }
        }
    }
}

/** Every overlay of the screen, each drawn while its target is set. */
@Composable
internal fun BoxScope.InvitationsScreenOverlays(
    m: InvitationsScreenModel,
    copyStrings: Map<String, String>,
    msg: InvitationsMessages,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    alert: DisappearingAlertController,
    prefs: SharedPreferences,
    context: Context,
    onOpenInvitationAssist: (invitationId: String, title: String) -> Unit,
    onOpenConversation: (String) -> Unit,
    onOpenFullScreenEvent: (String) -> Unit,
) {
    // Every launch below goes through the model's scope rather than a scope tied to this
    // composition.
    val scope = m.scope
    // Fetched once per composition and reused as the dismiss label of several dialogs and as the
    // hero editor's cancel text.
    val cancel = copyText(copyStrings, "mobile.common.cancel", fallback = "Cancel")
    // Binds every model holder, message and polling constant that launchMutate takes. Only the
    // invitation id, the reload flag (true by default), an optional success hook and the request
    // vary; the request gets a token and returns a MutationResponse result. The pause,
    // draft-delete, join and leave dialogs clear their own target before calling it. Draft delete
    // also filters the draft out of state.my_invitations and adds it to pendingDeletionIds first;
    // only its success hook moves the id from pending to deleted.
    fun mutateOn(
        id: String,
        reload: Boolean = true,
        onSuccess: (suspend (SpotkaInvitationsClient.MutationData) -> Unit)? = null,
        request: suspend (String) -> SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse>,
    ) = launchMutate(
        scope, m.busyId, m.matchLists, alert, m.edits, m.feedback, msg.costNotEditable, msg.costLocked, copyStrings,
        msg.signInAgain, authToken, refreshAuthToken, prefs, topBarActions, m.state, m.deletedInvitationIds,
        m.pendingDeletionIds, m.consumedFocusInvitationId, m.localFocusInvitationId, m.selectedTab, m.loadGeneration,
        m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS,
        INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS, msg.loadFailed, m.rankingPollExhausted,
        m.matchGeneralLoaded, m.matchGeneralError, m.matchGeneralLoading, m.matchGeneralResults,
        m.matchGeneralLoadGeneration, m.client, m.unpublishBlocked, m.costEditor, m.wizardFinisher, m.languageEditor,
        m.wizardTarget, m.wizardSession, m.wizardThenInviteId, m.profileLanguageCodes, m.wizardOpenedDraft,
        m.wizardDraftCache, m.wizardDraft, m.wizardSteps, m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep,
        m.wizardError, m.wizardSaving, id, onSuccess = onSuccess, reloadAfter = reload, request = request,
    )
    // The third argument is ignored. A null title falls back to the title of the invitation with
    // that id in my_invitations, and otherwise to an empty string. For example, id a with a listed
    // entry titled Picnic opens the assist with Picnic.
    val onSpeakToFern: (String, String?, String?) -> Unit = { id, title, _ ->
        onOpenInvitationAssist(id, title ?: m.state.value?.my_invitations?.firstOrNull { it.id == id }?.title.orEmpty())
    }

    // Talk it through with Fern, or type it.
    m.modePicker.value?.let { target ->
        InvitationsOverlaySheet(onDismiss = { m.modePicker.value = null }, tag = "events.mode") {
            Text(
                copyText(copyStrings, "mobile.invitations.mode.title", fallback = "How do you want to tell Fern?"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Box(modifier = Modifier.testTag(OverlayTags.MODE_SPEAK)) {
                // Besides the load, wizard and focus holders, it receives modePicker and
                // onSpeakToFern, its two links back to this sheet and to the assist callback.
                InvitationsScreenPrimaryButtonContent(
                    target, scope, authToken, refreshAuthToken, m.client, topBarActions, alert, msg.createFailed, prefs,
                    copyStrings, m.matchLists, msg.loadFailed, m.wizardFinisher, msg.signInAgain, onSpeakToFern,
                    m.modePicker, m.busyId, m.state, m.loadGeneration, m.loading, m.refreshing, m.error,
                    INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS,
                    INVITATIONS_POLL_INTERVAL_CAP_MS, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError,
                    m.matchGeneralLoading, m.matchGeneralResults, m.matchGeneralLoadGeneration, m.pendingDeletionIds,
                    m.deletedInvitationIds, m.selectedTab, m.consumedFocusInvitationId, m.pinnedCreatedInvitationId,
                    m.localFocusInvitationId, m.languageEditor, m.costEditor, m.wizardTarget, m.wizardSession,
                    m.wizardThenInviteId, m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft,
                    m.wizardSteps, m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving,
                )
            }
            // Typing hands the same target from the mode picker to the text-entry sheet. One click
            // clears modePicker and sets textEntry, so one sheet replaces the other on the next
            // recomposition.
            TextButton(
                onClick = { m.modePicker.value = null; m.textEntry.value = target },
                modifier = Modifier.testTag(OverlayTags.MODE_TYPE),
            ) { InvitationsScreenModeTypeLabel(copyStrings) }
        }
    }

    // Typed instructions for Fern.
    m.textEntry.value?.let { target ->
        InvitationsOverlaySheet(onDismiss = { m.textEntry.value = null }, tag = "events.text_entry") {
            // Only the action value create gets the describe-the-event title. Every other value
            // reads as a request for a change.
            Text(
                if (target.action == "create") copyText(copyStrings, "mobile.invitations.create.describe", fallback = "Describe the event")
                else copyText(copyStrings, "mobile.invitations.modify.describe", fallback = "What should change?"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The draft lives in m.edits under the target's id, not in local state. It stays when
            // the sheet is closed and reopened for the same target, and the send button below
            // reads the same entry.
            OutlinedTextField(
                value = m.edits[target.id].orEmpty(),
                onValueChange = { m.edits[target.id] = it },
                modifier = Modifier.fillMaxWidth().testTag(OverlayTags.TEXT),
                minLines = 3,
            )
            // InvitationsSendButton builds a composable that is invoked here at once. Besides the
            // edits map, it receives textEntry and proposal, the holders of this sheet and of the
            // proposal dialog below. It also gets the texts for an empty request, for no
            // suggestion and for a failed review.
            InvitationsSendButton(
                target, m.edits, alert,
                copyText(copyStrings, "mobile.invitations.fern.tell_create", fallback = "Tell Fern what you'd like to host first."),
                copyStrings, scope, msg.createFailed, msg.signInAgain, m.busyId, m.client, topBarActions, authToken,
                refreshAuthToken, prefs, m.state, m.loadGeneration, m.loading, m.refreshing, m.error,
                INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS,
                INVITATIONS_POLL_INTERVAL_CAP_MS, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded,
                m.matchGeneralError, m.matchGeneralLoading, m.matchGeneralResults, m.matchLists,
                m.matchGeneralLoadGeneration, m.pendingDeletionIds, m.deletedInvitationIds, m.selectedTab,
                m.consumedFocusInvitationId, m.pinnedCreatedInvitationId, m.localFocusInvitationId, m.wizardFinisher,
                m.languageEditor, m.costEditor, m.wizardTarget, m.wizardSession, m.wizardThenInviteId,
                m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft, m.wizardSteps,
                m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving, m.textEntry,
                m.feedback, msg.costNotEditable, msg.costLocked, m.unpublishBlocked,
                copyText(copyStrings, "mobile.invitations.fern.no_suggestion", fallback = "Fern has no suggestion for this one."),
                copyText(copyStrings, "mobile.invitations.fern.review_failed", fallback = "Fern couldn't review it. Try again."),
                m.proposal,
            ).invoke()
        }
    }

    // A proposal from Fern's review, applied or dismissed.
    m.proposal.value?.let { (target, proposal) ->
        ConfirmOverlay(
            tag = "events.proposal",
            title = copyText(copyStrings, "mobile.invitations.proposal.title", fallback = "Fern suggests"),
            body = proposal.suggestion ?: proposal.host_blurb,
            confirmLabel = copyText(copyStrings, "mobile.invitations.proposal.apply", fallback = "Apply"),
            dismissLabel = copyText(copyStrings, "mobile.invitations.proposal.dismiss", fallback = "Not now"),
            busy = m.busyId.value != null,
            onConfirm = {
                scope.launch {
                    // The dialog shows the proposal's suggestion, or its host blurb when the
                    // suggestion is null, and is busy while busyId is set. Apply launches
                    // applyProposal with the target and the proposal holder; this lambda does not
                    // clear the holder itself. Not now and the scrim only clear the proposal, so
                    // nothing is sent.
                    applyProposal(
                        target, m.proposal, m.client, proposal, m.matchLists, alert, m.edits, m.feedback, msg.costNotEditable,
                        msg.costLocked, copyStrings, msg.signInAgain, m.busyId, authToken, refreshAuthToken, prefs, topBarActions,
                        m.state, m.deletedInvitationIds, m.pendingDeletionIds, m.consumedFocusInvitationId, m.localFocusInvitationId,
                        m.selectedTab, m.loadGeneration, m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
                        INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS, scope,
                        msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError, m.matchGeneralLoading,
                        m.matchGeneralResults, m.matchGeneralLoadGeneration, m.unpublishBlocked, m.costEditor, m.wizardFinisher,
                        m.languageEditor, m.wizardTarget, m.wizardSession, m.wizardThenInviteId, m.profileLanguageCodes,
                        m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft, m.wizardSteps, m.wizardDirectMode,
                        m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving,
                    )
                }
            },
            onDismiss = { m.proposal.value = null },
        )
    }

    // Import from a link or a photo.
    if (m.importSheetOpen.value) {
        // All overlays are siblings in the same Box, so one declared later draws above one
        // declared earlier when both targets are set. For example, the wizard below draws over the
        // import sheet.
        InvitationsImportOverlay(m, copyStrings, msg, authToken, refreshAuthToken, topBarActions, alert, prefs, context)
    }

    // The event wizard.
    if (m.wizardTarget.value != null) {
        // EventWizardOverlay reads its own state from the model; this check only decides whether
        // it is drawn at all.
        EventWizardOverlay(m, copyStrings, msg, authToken, refreshAuthToken, topBarActions, alert, prefs)
    }

    // Publishing a draft from its card: guests to invite by email, then publish (the gate may open the wizard).
    m.publishInviteTarget.value?.let { inv ->
        InvitationsOverlaySheet(onDismiss = { m.publishInviteTarget.value = null }, tag = "events.publish", scroll = false) {
            // scroll is off because this content scrolls by itself. It is handed
            // publishInviteTarget along with the email list, the contacts picker holders and the
            // wizard holders. The content is invoked with the sheet's ColumnScope as its receiver.
            InvitationsSheetContent(
                inv, copyStrings, m.publishEmails, alert, m.publishing, m.wizardFinisher, scope, authToken, refreshAuthToken,
                m.client, msg.signInAgain, m.matchLists, prefs, topBarActions, msg.loadFailed, context, m.busyId,
                m.showContactsSettingsHint, m.contactsPickerInvitation, m.contactsGuestEmailList, m.contactsPickerRequest,
                m.publishInviteTarget, m.languageEditor, m.costEditor, m.wizardTarget, m.wizardSession, m.wizardThenInviteId,
                m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft, m.wizardSteps,
                m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving, m.guestEmailsFromContacts,
                m.loadGeneration, m.state, m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
                INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS,
                m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError, m.matchGeneralLoading,
                m.matchGeneralResults, m.matchGeneralLoadGeneration, m.pendingDeletionIds, m.deletedInvitationIds,
                m.showNotifRationale,
            ).invoke(this)
        }
    }

    // The picture editor.
    m.heroEditor.value?.let { inv ->
        val facts = HeroEventFacts(
            activity = inv.activity_title?.takeIf { it.isNotBlank() } ?: inv.title,
            place = formatLocationLabel(inv.location_candidates?.firstOrNull()),
            headcount = inv.capacity.coerceIn(1, 8),
        )
        // The facts just built take activity_title only when it is non-blank, and the title
        // otherwise. They clamp capacity into 1..8, so capacity 0 gives 1 and capacity 12 gives 8.
        // Keyed on id and version, updateHeroBrief reruns with the four brief holders when the
        // editor opens for another event or the event's version changes, not on every
        // recomposition.
        LaunchedEffect(inv.id, inv.version) {
            updateHeroBrief(inv, m.heroBriefFingerprint, m.heroBriefAttire, m.heroBriefScene, m.heroBriefStyle)
        }
        // Closing by the scrim clears only heroEditor; the scene, style and error holders are left
        // as they are.
        InvitationsOverlaySheet(onDismiss = { m.heroEditor.value = null }, tag = "events.hero", scroll = false) {
            // The notice shows when either the event's status or its picture status is generating.
            // The editor below stays usable meanwhile.
            if (inv.status == "generating" || inv.hero_image_status == "generating") {
                Text(copyText(copyStrings, "mobile.invitations.hero.generating", fallback = "Drawing the new picture…"))
            }
            // HeroBriefSection reads busyId, so it can follow the same busy state as the submit
            // button below.
            HeroBriefSection(copyStrings, facts, m.heroBriefScene, m.busyId, m.heroEditorError, m.heroBriefStyle)
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // Disabled while busyId is set, the same rule the confirm dialogs use.
                SponicaPrimaryButton(
                    enabled = m.busyId.value == null,
                    shape = SponicShapes.button,
                    modifier = Modifier.testTag(OverlayTags.HERO_SUBMIT),
                    onClick = {
                        scope.launch {
                            // The first argument is the validity flag. facts.headcount was already
                            // clamped into 1..8 above, so the range test always holds and validity
                            // rests on the scene text being non-blank. The editor, its error
                            // holder and the brief holders are all handed over along with the
                            // reload holders.
                            submitHeroBrief(
                                m.heroBriefScene.value.isNotBlank() && facts.headcount in 1..8, copyStrings, facts, inv,
                                m.heroEditorError, m.heroBriefScene, m.heroBriefStyle, scope, m.heroEditor, m.loadGeneration,
                                m.state, m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
                                INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS,
                                msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError,
                                m.matchGeneralLoading, m.matchGeneralResults, m.matchLists, m.matchGeneralLoadGeneration, m.client,
                                authToken, refreshAuthToken, prefs, topBarActions, m.pendingDeletionIds, m.deletedInvitationIds,
                                alert, m.edits, m.feedback, msg.costNotEditable, msg.costLocked, msg.signInAgain, m.busyId,
                                m.consumedFocusInvitationId, m.localFocusInvitationId, m.selectedTab, m.unpublishBlocked,
                                m.costEditor, m.wizardFinisher, m.languageEditor, m.wizardTarget, m.wizardSession,
                                m.wizardThenInviteId, m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache,
                                m.wizardDraft, m.wizardSteps, m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep,
                                m.wizardError, m.wizardSaving,
                            )
                        }
                    },
                ) { Text(copyText(copyStrings, "mobile.invitations.hero.submit", fallback = "Draw a new picture")) }
                // Cancel, like the scrim, only clears heroEditor.
                TextButton(onClick = { m.heroEditor.value = null }) { Text(cancel) }
            }
        }
    }

    // Change of plans: move the time, or go on to cancel.
    m.hostCancel.value?.let { inv ->
        InvitationsOverlaySheet(onDismiss = { m.hostCancel.value = null }, tag = "events.host_cancel", scroll = false) {
            // It receives hostCancel, to close this sheet, and hostCancelConfirm, to open the
            // confirmation below. It also gets the wizard holders for moving the time. It is
            // invoked with the sheet's ColumnScope as receiver.
            HostCancelSheetContent(
                inv, copyStrings, m.wizardFinisher, m.busyId, m.hostCancel, m.languageEditor, m.costEditor, m.wizardTarget,
                m.wizardSession, m.wizardThenInviteId, m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache,
                m.wizardDraft, m.wizardSteps, m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError,
                m.wizardSaving, m.hostCancelConfirm,
            ).invoke(this)
        }
    }
    // The seat count prefers confirmed_attendee_count, then the size of confirmed_attendees, then
    // 0. A null count with three listed attendees gives 3.
    m.hostCancelConfirm.value?.let { inv ->
        val seated = inv.confirmed_attendee_count ?: inv.confirmed_attendees?.size ?: 0
        // With body null, the dialog's text comes wholly from HostCancelConfirmBody, which gets
        // the seat count and the invitation.
        ConfirmOverlay(
            tag = "events.host_cancel.confirm",
            title = copyText(copyStrings, "mobile.invitations.host_cancel.confirm_title", fallback = "Cancel this event?"),
            body = null,
            confirmLabel = copyText(copyStrings, "mobile.invitations.host_cancel.confirm", fallback = "Yes, cancel the event"),
            dismissLabel = copyText(copyStrings, "mobile.invitations.host_cancel.keep", fallback = "Keep it"),
            busy = m.busyId.value != null,
            onConfirm = {
                scope.launch {
                    // HostCancelConfirmAction returns an action that is invoked at once inside the
                    // launch. Unlike the pause and delete dialogs, this lambda does not clear its
                    // target first. It hands hostCancelConfirm to the action instead.
                    HostCancelConfirmAction(
                        inv, m.hostCancelConfirm, m.client, m.matchLists, alert, m.edits, m.feedback, msg.costNotEditable,
                        msg.costLocked, copyStrings, msg.signInAgain, m.busyId, authToken, refreshAuthToken, prefs,
                        topBarActions, m.state, m.deletedInvitationIds, m.pendingDeletionIds, m.consumedFocusInvitationId,
                        m.localFocusInvitationId, m.selectedTab, m.loadGeneration, m.loading, m.refreshing, m.error,
                        INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS,
                        INVITATIONS_POLL_INTERVAL_CAP_MS, scope, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded,
                        m.matchGeneralError, m.matchGeneralLoading, m.matchGeneralResults, m.matchGeneralLoadGeneration,
                        m.unpublishBlocked, m.costEditor, m.wizardFinisher, m.languageEditor, m.wizardTarget, m.wizardSession,
                        m.wizardThenInviteId, m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft,
                        m.wizardSteps, m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving,
                    ).invoke()
                }
            },
            onDismiss = { m.hostCancelConfirm.value = null },
            bodyContent = { HostCancelConfirmBody(seated, copyStrings, inv) },
        )
    }

    // Pausing an event people already answered.
    m.unpublishBlocked.value?.let { target ->
        ConfirmOverlay(
            tag = "events.pause.confirm",
            title = copyText(copyStrings, "mobile.invitations.pause.confirm_title", fallback = "Pause this event?"),
            body = copyText(
                copyStrings, "mobile.invitations.pause.confirm_body", mapOf("count" to target.interestedCount.toString()),
                "{count} people answered it. Pausing hides it from everyone else until you publish it again.",
            ),
            confirmLabel = copyText(copyStrings, "mobile.invitations.pause", fallback = "Pause"),
            dismissLabel = cancel,
            busy = m.busyId.value != null,
            onConfirm = {
                m.unpublishBlocked.value = null
                mutateOn(target.invitation.id) { token -> pauseInvitation(m.client, target.invitation, token) }
            },
            onDismiss = { m.unpublishBlocked.value = null },
        )
    }

    // Deleting a draft.
    m.deleteDraftTarget.value?.let { inv ->
        ConfirmOverlay(
            tag = "events.delete.confirm",
            title = copyText(copyStrings, "mobile.invitations.delete_draft.title", fallback = "Delete this draft?"),
            body = inv.title.takeIf { it.isNotBlank() },
            confirmLabel = copyText(copyStrings, "mobile.invitations.delete_draft", fallback = "Delete draft"),
            dismissLabel = cancel,
            busy = m.busyId.value != null,
            onConfirm = {
                m.deleteDraftTarget.value = null
                m.pendingDeletionIds.value = m.pendingDeletionIds.value + inv.id
                m.state.value?.let { s -> m.state.value = s.copy(my_invitations = s.my_invitations.filter { it.id != inv.id }) }
                mutateOn(
                    inv.id,
                    onSuccess = {
                        m.pendingDeletionIds.value = m.pendingDeletionIds.value - inv.id
                        m.deletedInvitationIds.value = m.deletedInvitationIds.value + inv.id
                    },
                ) { token -> m.client.deleteUnpublished(token, inv.id, inv.version) }
            },
            onDismiss = { m.deleteDraftTarget.value = null },
        )
    }

    // Stop co-hosting.
    m.leaveCohostConfirm.value?.let { inv ->
        ConfirmOverlay(
            tag = "events.leave_cohost.confirm",
            title = copyText(copyStrings, "mobile.invitations.cohost.leave_title", fallback = "Stop co-hosting this event?"),
            body = inv.title,
            confirmLabel = copyText(copyStrings, "mobile.invitations.cohost.leave", fallback = "Stop co-hosting"),
            dismissLabel = cancel,
            busy = m.busyId.value != null,
            onConfirm = {
                scope.launch {
                    // Same pattern as the cancel confirmation: leaveCohostConfirm is handed to the
                    // action rather than cleared here, and the dialog stays busy through busyId.
                    LeaveCohostAction(
                        inv, m.leaveCohostConfirm, m.client, m.matchLists, alert, m.edits, m.feedback, msg.costNotEditable,
                        msg.costLocked, copyStrings, msg.signInAgain, m.busyId, authToken, refreshAuthToken, prefs,
                        topBarActions, m.state, m.deletedInvitationIds, m.pendingDeletionIds, m.consumedFocusInvitationId,
                        m.localFocusInvitationId, m.selectedTab, m.loadGeneration, m.loading, m.refreshing, m.error,
                        INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS,
                        INVITATIONS_POLL_INTERVAL_CAP_MS, scope, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded,
                        m.matchGeneralError, m.matchGeneralLoading, m.matchGeneralResults, m.matchGeneralLoadGeneration,
                        m.unpublishBlocked, m.costEditor, m.wizardFinisher, m.languageEditor, m.wizardTarget, m.wizardSession,
                        m.wizardThenInviteId, m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache, m.wizardDraft,
                        m.wizardSteps, m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError, m.wizardSaving,
                    ).invoke()
                }
            },
            onDismiss = { m.leaveCohostConfirm.value = null },
        )
    }

    // Invite a co-host by email.
    m.cohostTarget.value?.let { inv ->
        InvitationsOverlaySheet(onDismiss = { m.cohostTarget.value = null }, tag = "events.cohost") {
            Text(copyText(copyStrings, "mobile.invitations.cohost.title", fallback = "Add a co-host"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Each edit resets cohostEmailFromContacts to false, so that flag can stay true only
            // until the field is changed by hand.
            OutlinedTextField(
                value = m.cohostEmail.value,
                onValueChange = { m.cohostEmail.value = it; m.cohostEmailFromContacts.value = false },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(OverlayTags.TEXT),
                label = { Text(copyText(copyStrings, "mobile.invitations.external.email_label", fallback = "Email")) },
            )
            // Enabled only when busyId is unset and the field is not blank. The address is not
            // checked here; it reaches sendCohostInvite as the raw holder.
            SponicaPrimaryButton(
                enabled = m.busyId.value == null && m.cohostEmail.value.isNotBlank(),
                shape = SponicShapes.button,
                modifier = Modifier.testTag(OverlayTags.CONFIRM),
                onClick = {
                    scope.launch {
                        // sendCohostInvite is handed cohostEmail, the contacts flag and
                        // cohostTarget, the three holders this sheet reads and closes on, along
                        // with the full reload set.
                        sendCohostInvite(
                            alert, copyStrings, inv, m.cohostEmail, m.cohostEmailFromContacts, m.cohostTarget, m.client,
                            m.matchLists, m.edits, m.feedback, msg.costNotEditable, msg.costLocked, msg.signInAgain, m.busyId,
                            authToken, refreshAuthToken, prefs, topBarActions, m.state, m.deletedInvitationIds,
                            m.pendingDeletionIds, m.consumedFocusInvitationId, m.localFocusInvitationId, m.selectedTab,
                            m.loadGeneration, m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
                            INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS,
                            scope, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError,
                            m.matchGeneralLoading, m.matchGeneralResults, m.matchGeneralLoadGeneration, m.unpublishBlocked,
                            m.costEditor, m.wizardFinisher, m.languageEditor, m.wizardTarget, m.wizardSession,
                            m.wizardThenInviteId, m.profileLanguageCodes, m.wizardOpenedDraft, m.wizardDraftCache,
                            m.wizardDraft, m.wizardSteps, m.wizardDirectMode, m.wizardSkipKeys, m.wizardStep, m.wizardError,
                            m.wizardSaving,
                        )
                    }
                },
            ) { CohostSendInviteLabel(copyStrings) }
        }
    }

    // The guest list, with invites for a host.
    m.attendeesSheetTarget.value?.let { target ->
        AttendeesOverlay(m, target, copyStrings, msg, authToken, refreshAuthToken, alert)
    }

    // Joining a match.
    m.joinConfirm.value?.let { target ->
        ConfirmOverlay(
            tag = "events.join.confirm",
            title = target.title.ifBlank { copyText(copyStrings, "mobile.invitations.join.title", fallback = "Join this event?") },
            body = listOfNotNull(
                target.whenText, target.placeText,
                copyText(copyStrings, "mobile.invitations.join.host", mapOf("host" to target.hostName), "Hosted by {host}"),
            ).joinToString("\n"),
            confirmLabel = copyText(copyStrings, "mobile.invitations.join.cta", fallback = "Join"),
            dismissLabel = cancel,
            busy = m.busyId.value != null,
            onConfirm = {
                m.joinConfirm.value = null
                mutateOn(
                    target.invitationId,
                    onSuccess = { data ->
                        m.matchLists.confirmJoin(target.invitationId, data.state)
                        val joinedState = data.state ?: "confirmed"
                        m.state.value?.let { s ->
                            m.state.value = s.copy(matches = matchesAfterConfirmedJoin(s.matches, target.invitationId, joinedState).orEmpty())
                        }
                        m.matchResults.value = m.matchResults.value?.let { matchesAfterConfirmedJoin(it, target.invitationId, joinedState) }
                        m.matchGeneralResults.value = matchesAfterConfirmedJoin(m.matchGeneralResults.value, target.invitationId, joinedState).orEmpty()
                        alert(
                            if (data.joined == true) copyText(copyStrings, "mobile.invitations.join.joined", fallback = "You're in!")
                            else heldSeatStatusLabel(data.seat_pending_reason, copyStrings)
                                ?: copyText(copyStrings, "mobile.invitations.join.interested", fallback = "The host will see you're interested."),
                        )
                    },
                ) { token ->
                    runJoinResult(
                        m.client, token, target.invitationId, m.feedback, target,
                        if (target.sharedInvitationKind != null) "shared_link" else "matches", m.state,
                    )
                }
            },
            onDismiss = { m.joinConfirm.value = null },
        )
    }

    // Leaving a held seat.
    m.leaveEvent.value?.let { target ->
        ConfirmOverlay(
            tag = "events.leave.confirm",
            title = copyText(copyStrings, "mobile.invitations.leave.title", fallback = "Leave this event?"),
            body = target.title.takeIf { it.isNotBlank() },
            confirmLabel = copyText(copyStrings, "mobile.invitations.cancel.cta", fallback = "Leave event"),
            dismissLabel = cancel,
            busy = m.busyId.value != null,
            onConfirm = {
                m.leaveEvent.value = null
                mutateOn(
                    target.invitationId,
                    onSuccess = { m.matchLists.forgetJoin(target.invitationId) },
                ) { token -> withdrawHiddenEventResult(m.client, token, target.invitationId) }
            },
            onDismiss = { m.leaveEvent.value = null },
        )
    }

    // Reporting a host or an event.
    m.reportTarget.value?.let { target ->
        InvitationsOverlaySheet(onDismiss = { m.reportTarget.value = null }, tag = "events.report") {
            Text(copyText(copyStrings, "mobile.invitations.report.title", fallback = "Report"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The label of the reported host or event, shown as given.
            Text(target.label)
            // Four fixed reason keys, each with an English fallback, read through the copy key
            // mobile.invitations.report.reason plus the key. Both the whole row and its radio
            // button set the reason.
            listOf("spam" to "Spam or scam", "inappropriate" to "Inappropriate", "unsafe" to "Feels unsafe", "other" to "Something else").forEach { (reason, fallback) ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { m.reportReason.value = reason }) {
                    // RadioButton is named in full because it is not among the imports.
                    androidx.compose.material3.RadioButton(selected = m.reportReason.value == reason, onClick = { m.reportReason.value = reason })
                    Text(copyText(copyStrings, "mobile.invitations.report.reason.$reason", fallback = fallback))
                }
            }
            // Details are optional and are trimmed when sent, so a field holding only spaces sends
            // an empty string.
            OutlinedTextField(
                value = m.reportDetails.value,
                onValueChange = { m.reportDetails.value = it },
                modifier = Modifier.fillMaxWidth().testTag(OverlayTags.TEXT),
                label = { Text(copyText(copyStrings, "mobile.invitations.report.details", fallback = "Details (optional)")) },
            )
            // Enabled only when no report is being sent and a reason is chosen. The flag below is
            // set before the launch, so the button turns off before the request starts.
            SponicaPrimaryButton(
                enabled = !m.reportSending.value && m.reportReason.value != null,
                shape = SponicShapes.button,
                modifier = Modifier.testTag(OverlayTags.REPORT_SEND),
                onClick = {
                    m.reportSending.value = true
                    scope.launch {
                        // The reason falls back to other if the holder is null by the time the
                        // request runs. A null result from withInvitationsAuth is handled below as
                        // needing sign-in again.
                        val result = withInvitationsAuth(authToken, refreshAuthToken) { token ->
                            m.client.reportMember(
                                token, reportedUserId = target.reportedUserId, invitationId = target.invitationId,
                                reason = m.reportReason.value ?: "other", details = m.reportDetails.value.trim(),
                            )
                        }
                        // Cleared before the branches, so the send button comes back on every
                        // outcome.
                        m.reportSending.value = false
                        when (result) {
                            is SpotkaInvitationsClient.Result.Ok -> {
                                // Only success closes the sheet. An error or a sign-in prompt
                                // shows an alert and leaves the reason and details in place for
                                // another try.
                                m.reportTarget.value = null
                                alert(copyText(copyStrings, "mobile.invitations.report.sent", fallback = "Thanks. We'll look into it."))
                            }
                            is SpotkaInvitationsClient.Result.Error -> alert(errorText(copyStrings, result.errorCode, result.message))
                            // A null result gets the sign-in-again alert, and the sheet stays
                            // open.
                            null -> alert(msg.signInAgain)
                        }
                    }
                },
            ) { Text(copyText(copyStrings, "mobile.invitations.report.send", fallback = "Send report")) }
        }
    }

    // A message to a host whose approval a held seat waits for.
    m.messageHostTarget.value?.let { target ->
        InvitationsOverlaySheet(onDismiss = { m.messageHostTarget.value = null }, tag = "events.message_host") {
            Text(
                copyText(copyStrings, "mobile.invitations.message_host.heading", fallback = "Message the host"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // MessageHostSection gets the text, sending and error holders. Failures set below
            // appear inside the sheet rather than as an alert.
            MessageHostSection(copyStrings, target, m.messageHostText, m.messageHostSending, m.messageHostError)
            // Enabled only while nothing is sending and the text is not blank. The body is trimmed
            // and captured before the launch, so edits made during the request do not change what
            // is sent.
            SponicaPrimaryButton(
                enabled = !m.messageHostSending.value && m.messageHostText.value.isNotBlank(),
                shape = SponicShapes.button,
                modifier = Modifier.testTag(OverlayTags.CONFIRM),
                onClick = {
                    m.messageHostSending.value = true
                    val body = m.messageHostText.value.trim()
                    scope.launch {
                        val result = withInvitationsAuth(authToken, refreshAuthToken) { token -> m.client.messageHost(token, target.invitationId, body) }
                        // Reset first, so the send button comes back whatever the outcome.
                        m.messageHostSending.value = false
                        // Unlike the report sheet, failures go into messageHostError and the sheet
                        // stays open with the text kept.
                        when (result) {
                            is SpotkaInvitationsClient.Result.Ok -> {
                                m.messageHostTarget.value = null
                                // The text is cleared only on success, so a failed message can be
                                // sent again without retyping it.
                                m.messageHostText.value = ""
                                alert(copyText(copyStrings, "mobile.invitations.message_host.sent", fallback = "Message sent."))
                            }
                            is SpotkaInvitationsClient.Result.Error -> m.messageHostError.value = errorText(copyStrings, result.errorCode, result.message)
                            null -> m.messageHostError.value = msg.signInAgain
                        }
                    }
                },
            ) { Text(copyText(copyStrings, "mobile.invitations.message_host.send", fallback = "Send")) }
        }
    }

    // A host's public profile, with report and social links.
    m.hostProfileTarget.value?.let { target ->
        HostProfileSheet(
            target = target,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            copyStrings = copyStrings,
            onDismiss = { m.hostProfileTarget.value = null },
        )
    }

    // Why a card was hidden.
    HideWhyHost(m.hideWhy, copyStrings, alert) { target, body ->
        if (target is HideWhyTarget.Idea) {
            // Idea targets go to the ideas client through callIdeasWithRefresh; every other target
            // goes to the invitations client through withInvitationsAuth. Either way the lambda
            // answers true only for an Ok result, so an error and a missing token both read as
            // false.
            callIdeasWithRefresh(authToken, refreshAuthToken) { token -> m.ideasClient.hideReason(token, body) } is SpotkaIdeasClient.Result.Ok
        } else {
            withInvitationsAuth(authToken, refreshAuthToken) { token -> m.client.hideReason(token, body) } is SpotkaInvitationsClient.Result.Ok
        }
    }

    // Picking guests or co-hosts from the address book.
    InvitationsContactsPicker(m, copyStrings, msg.signInAgain, authToken, refreshAuthToken, alert, context)

    // Feedback on an event that took place.
    m.eventFeedbackTarget.value?.let { target ->
        EventFeedbackSheet(
            target = target,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            copyStrings = copyStrings,
            onDismiss = { m.eventFeedbackTarget.value = null },
            client = m.client,
        )
    }

    // An external invite link: its event, accepted or declined.
    m.externalInvitePreview.value?.let { preview ->
        ConfirmOverlay(
            tag = "events.external",
            title = preview.invitation.title,
            body = listOfNotNull(
                preview.invitation.host_display_name?.let {
                    // Each body line is optional. The from line needs a host display name, the
                    // place line needs a non-blank label, and the sent-to line needs a masked
                    // email. Null entries are dropped before the lines are joined with newlines.
                    copyText(copyStrings, "mobile.invitations.external.from", mapOf("host" to it), "{host} invited you")
                },
                eventWhenText(preview.invitation.event_starts_at, preview.invitation.event_ends_at, preview.invitation.time_windows),
                formatLocationLabel(preview.invitation.location_candidates?.firstOrNull()).takeIf { it.isNotBlank() },
                preview.maskedEmail?.let { copyText(copyStrings, "mobile.invitations.external.sent_to", mapOf("email" to it), "Sent to {email}") },
            ).joinToString("\n"),
            confirmLabel = copyText(copyStrings, "mobile.invitations.external.accept", fallback = "Accept"),
            dismissLabel = copyText(copyStrings, "mobile.invitations.external.decline", fallback = "Not now"),
            busy = m.externalInviteAccepting.value,
            onConfirm = {
                m.externalInviteAccepting.value = true
                scope.launch {
                    // Busy here follows externalInviteAccepting, not busyId, so this dialog
                    // neither waits on other requests nor holds them up. The flag is set before
                    // the launch and reset before the result is read.
                    val result = withInvitationsAuth(authToken, refreshAuthToken) { token -> acceptExternalInviteResult(m.client, token, preview.token) }
                    m.externalInviteAccepting.value = false
                    when (result) {
                        is SpotkaInvitationsClient.Result.Ok -> {
                            // Success and error both record the token in handledExternalToken and
                            // close the preview, and so does dismissing. A null result does
                            // neither, so the preview stays open after the sign-in alert.
                            m.handledExternalToken.value = preview.token
                            m.externalInvitePreview.value = null
                            // The returned invitation_id wins when it is non-blank; otherwise the
                            // preview's own id is used. A blank invitation_id with preview id x
                            // gives x.
                            val id = result.data.data?.invitation_id?.takeIf { it.isNotBlank() } ?: preview.invitation.id
                            alert(copyText(copyStrings, "mobile.invitations.external.accepted", fallback = "You're on the guest list."))
                            // The reload is started with the full set of load holders before the
                            // tab, focus and navigation steps below.
                            invitationsScreenLoad(
                                m.loadGeneration, m.state, m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
                                INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS,
                                scope, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError,
                                m.matchGeneralLoading, m.matchGeneralResults, copyStrings, m.matchLists,
                                m.matchGeneralLoadGeneration, m.client, authToken, refreshAuthToken, prefs, topBarActions,
                                m.pendingDeletionIds, m.deletedInvitationIds,
                            )
                            // Tab index 1 is selected and the accepted id is set as the shared
                            // focus before the event opens full screen with that same id.
                            m.selectedTab.value = 1
                            m.sharedFocusInvitationId.value = id
                            onOpenFullScreenEvent(id)
                        }
                        is SpotkaInvitationsClient.Result.Error -> {
                            // An error closes the preview and records the token just as success
                            // does, but it starts no reload or navigation.
                            m.handledExternalToken.value = preview.token
                            m.externalInvitePreview.value = null
                            // externalAcceptMessage turns the error code into the alert text.
                            alert(externalAcceptMessage(copyStrings, result.errorCode))
                        }
                        // The preview and the token are left untouched, so the same invite can be
                        // accepted after signing in.
                        null -> alert(msg.signInAgain)
                    }
                }
            },
            onDismiss = {
                m.handledExternalToken.value = preview.token
                m.externalInvitePreview.value = null
            },
        )
    }
}

/** The import sheet with the camera, permission and gallery launchers it needs. */
@Composable
private fun BoxScope.InvitationsImportOverlay(
    m: InvitationsScreenModel,
    copyStrings: Map<String, String>,
    msg: InvitationsMessages,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    alert: DisappearingAlertController,
    prefs: SharedPreferences,
    context: Context,
) {
    val scope = m.scope
    // Local to this composable and held as a String, not a Uri. It is handed to the sheet and read
    // back in the camera result below.
    val pendingCameraUri = remember { mutableStateOf<String?>(null) }
    // The model's hourly photo-import counter, passed to both the photo submitter and the sheet.
    val attempts = m.photoImportAttemptsThisHour
    // Photo error texts fetched once here and shared by submitPhoto and the sheet.
    val msgPhotoUnreadable = copyText(copyStrings, "mobile.invitations.import.photo_unreadable", fallback = "Couldn't read that photo. Try another.")
    val msgPhotoUnparseable = copyText(copyStrings, "mobile.invitations.import.photo_unparseable", fallback = "Couldn't find an event in that photo.")
    val msgImageRejected = copyText(copyStrings, "mobile.invitations.import.image_rejected", fallback = "Use a JPEG, PNG or WebP under 4 MB.")
    // One submit path serves camera and gallery photos alike. It launches submitPickedImportPhoto
    // with the picked Uri and the import holders, including importSheetOpen, importSuggestPhoto,
    // importCameraDenied and importLinkUrl.
    val submitPhoto: (Uri) -> Unit = { uri ->
        scope.launch {
            submitPickedImportPhoto(
                uri, alert, msgPhotoUnreadable, msg.createFailed, msgPhotoUnparseable, msgImageRejected, msg.signInAgain,
                m.busyId, attempts, m.importSheetOpen, m.importSuggestPhoto, m.importCameraDenied, context, m.client,
                authToken, refreshAuthToken, prefs, topBarActions, m.state, m.loadGeneration, m.loading, m.refreshing,
                m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS, INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS,
                INVITATIONS_POLL_INTERVAL_CAP_MS, scope, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded,
                m.matchGeneralError, m.matchGeneralLoading, m.matchGeneralResults, copyStrings, m.matchLists,
                m.matchGeneralLoadGeneration, m.pendingDeletionIds, m.deletedInvitationIds, m.selectedTab,
                m.consumedFocusInvitationId, m.pinnedCreatedInvitationId, m.localFocusInvitationId, m.importLinkUrl,
            )
        }
    }
    // The pending Uri is read and cleared before anything else, so a later result cannot reuse it.
    // The photo is submitted only when the camera reports a picture taken and a Uri was pending.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = pendingCameraUri.value
        pendingCameraUri.value = null
        if (taken && uri != null) submitPhoto(Uri.parse(uri))
    }
    // Only a denial is recorded, in importCameraDenied. A grant does nothing in this callback, so
    // the camera is not opened from here.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) m.importCameraDenied.value = true
    }
    // The picker returns null when the user backs out, and then nothing is submitted.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) submitPhoto(uri)
    }
    // The sheet counts as busy only while busyId holds the __import__ marker, not for other
    // requests. It is handed the three launchers and pendingCameraUri, so the camera, permission
    // and gallery are started from its content.
    val sheet = InvitationsImportSheet(
        copyStrings, m.busyId.value == "__import__", scope, alert,
        copyText(copyStrings, "mobile.invitations.import.paste_first", fallback = "Paste a link first."),
        authToken, refreshAuthToken, msg.createFailed, prefs, topBarActions, m.matchLists, m.client, msg.loadFailed,
        copyText(copyStrings, "mobile.invitations.import.link_unreadable", fallback = "Couldn't read that link."),
        msgPhotoUnparseable, msgImageRejected, msg.signInAgain, context,
        copyText(copyStrings, "mobile.invitations.import.camera_failed", fallback = "Couldn't open the camera."),
        pendingCameraUri, takePicture, cameraPermission, pickPhoto, m.state, m.importLinkUrl, m.importSuggestPhoto,
        m.busyId, m.loadGeneration, m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
        INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS,
        m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError, m.matchGeneralLoading, m.matchGeneralResults,
        m.matchGeneralLoadGeneration, m.pendingDeletionIds, m.deletedInvitationIds, m.selectedTab,
        m.consumedFocusInvitationId, m.pinnedCreatedInvitationId, m.localFocusInvitationId, m.importSheetOpen,
        m.importCameraDenied, attempts,
    )
    // The scrim cannot close the sheet while busyId holds that same __import__ marker, so an
    // import in progress keeps it open.
    InvitationsOverlaySheet(onDismiss = { if (m.busyId.value != "__import__") m.importSheetOpen.value = false }, tag = "events.import") {
        // InvitationsImportSheetContent is a member of the built sheet, hence the with.
        with(sheet) { InvitationsImportSheetContent() }
    }
}

/**
 * The guest list of an event. For the host of a published event it also invites guests: by email
 * (invite_external, with the sent invites and a revoke each), a personal link for one named person,
 * or an app member by email.
 */
@Composable
private fun BoxScope.AttendeesOverlay(
    m: InvitationsScreenModel,
    target: AttendeesSheetTarget,
    copyStrings: Map<String, String>,
    msg: InvitationsMessages,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    alert: DisappearingAlertController,
) {
    val scope = m.scope
    // The invitation comes from the target, or else from my_invitations by id. When neither has
    // it, hubInvitation is null and the whole invite section below is left out.
    val hubInvitation = target.invitation ?: m.state.value?.my_invitations?.firstOrNull { it.id == target.invitationId }
    // Keyed on the invitation id, so the email draft starts empty for each event.
    val emailDraft = remember(target.invitationId) { mutableStateOf("") }
    // Runs once per invitation id and is cancelled when the sheet leaves composition. The four
    // invite holders are emptied first, so the previous event's rows never show. Only for a host
    // whose invitation is known do the personal rows load and the queued emails go out.
    LaunchedEffect(target.invitationId) {
        m.attendeesHubInvites.value = emptyList()
        m.personalInviteRows.value = emptyList()
        m.personalInviteShareText.value = null
        m.personalInviteError.value = null
        // AttendeesHubLoader builds a loader that is invoked here at once, handed
        // attendeesHubLoading and attendeesHubInvites.
        AttendeesHubLoader(target, hubInvitation, m.attendeesHubLoading, m.client, authToken, refreshAuthToken, m.attendeesHubInvites).invoke()
        if (target.canInviteHub && hubInvitation != null) {
            reloadPersonalInviteRows(
                INVITATIONS_RANKING_SPINNER_BUDGET_MS, m.personalInviteLoading, m.client, hubInvitation, authToken,
                refreshAuthToken, m.personalInviteRows,
            )
            // Emails queued while publishing go out now that the event is live.
            sendHubInvites(
                hubInvitation, m.attendeesHubEmails, m.pendingHubInviteEmails, m.attendeesHubBusy, alert, copyStrings,
                msg.signInAgain, m.client, authToken, refreshAuthToken, m.attendeesHubInvites,
            )
        }
    }
    InvitationsOverlaySheet(onDismiss = { m.attendeesSheetTarget.value = null }, tag = "events.attendees") {
        Text(target.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (target.people.isEmpty()) {
            Text(copyText(copyStrings, "mobile.invitations.attendees.none", fallback = "Nobody has joined yet."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each person shows the display name, or the user id when the name is null.
        target.people.forEach { p -> Text(p.display_name ?: p.user_id) }
        if (target.canInviteHub && hubInvitation != null) {
            Text(copyText(copyStrings, "mobile.invitations.hub.title", fallback = "Invite people"), fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = emailDraft.value,
                onValueChange = { emailDraft.value = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(OverlayTags.HUB_EMAIL),
                label = { Text(copyText(copyStrings, "mobile.invitations.external.email_label", fallback = "Email")) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // Email invites use attendeesHubBusy, not busyId, and are enabled only with a
                // non-blank draft.
                OutlinedButton(
                    enabled = !m.attendeesHubBusy.value && emailDraft.value.isNotBlank(),
                    shape = SponicShapes.button,
                    modifier = Modifier.testTag(OverlayTags.HUB_SEND),
                    onClick = {
                        val email = normalizeInviteEmail(emailDraft.value)
                        if (email == null) {
                            alert(copyText(copyStrings, "mobile.invitations.external.invalid_email", fallback = "Enter a valid email address."))
                        } else {
                            // The normalized address joins attendeesHubEmails, the field clears,
                            // and the whole list as a snapshot, not just the new address, is
                            // passed with false as the third argument.
                            m.attendeesHubEmails.add(email)
                            emailDraft.value = ""
                            scope.launch {
                                sendInvitesToAttendeesHub(
                                    hubInvitation, m.attendeesHubEmails.toList(), false, m.attendeesHubEmails, m.attendeesHubBusy,
                                    alert, copyStrings, msg.signInAgain, m.client, authToken, refreshAuthToken,
                                    m.guestEmailsFromContacts, m.attendeesHubInvites,
                                )
                            }
                        }
                    },
                ) { Text(copyText(copyStrings, "mobile.invitations.hub.send", fallback = "Email an invite")) }
                // Member invites go through busyId instead, so this button is off while any busyId
                // request runs and does not share the email button's flag. A draft that fails
                // normalization only alerts and is kept.
                TextButton(
                    enabled = m.busyId.value == null && emailDraft.value.isNotBlank(),
                    onClick = {
                        val email = normalizeInviteEmail(emailDraft.value)
                        if (email == null) {
                            alert(copyText(copyStrings, "mobile.invitations.external.invalid_email", fallback = "Enter a valid email address."))
                        } else {
                            emailDraft.value = ""
                            scope.launch {
                                // busyId is set to this invitation's id for the request and
                                // cleared before the result is read.
                                m.busyId.value = hubInvitation.id
                                val result = withInvitationsAuth(authToken, refreshAuthToken) { token -> inviteMemberByEmail(m.client, hubInvitation, email, token) }
                                m.busyId.value = null
                                // A missing data payload is replaced by an empty MutationData, so
                                // onMemberInviteSent always gets one along with
                                // contactsPickerInvitation.
                                when (result) {
                                    is SpotkaInvitationsClient.Result.Ok ->
                                        onMemberInviteSent(result.data.data ?: SpotkaInvitationsClient.MutationData(), alert, copyStrings, m.contactsPickerInvitation)
                                    is SpotkaInvitationsClient.Result.Error -> alert(errorText(copyStrings, result.errorCode, result.message))
                                    null -> alert(msg.signInAgain)
                                }
                            }
                        }
                    },
                ) { Text(copyText(copyStrings, "mobile.invitations.member_invite", fallback = "Invite a member")) }
            }
            // Each hub invite shows its email, empty when null, and its status. Only pending
            // invites get a revoke button, which is disabled while attendeesHubBusy is set.
            m.attendeesHubInvites.value.forEach { invite ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${invite.email.orEmpty()} · ${invite.status}", modifier = Modifier.weight(1f))
                    if (invite.status == "pending") {
                        TextButton(enabled = !m.attendeesHubBusy.value, onClick = {
                            scope.launch {
                                // revokeAndReport is handed the busy flag and the invites list
                                // along with the invite to revoke.
                                revokeAndReport(alert, copyStrings, msg.signInAgain, m.attendeesHubBusy, m.client, hubInvitation, invite, authToken, refreshAuthToken, m.attendeesHubInvites)
                            }
                        }) { Text(copyText(copyStrings, "mobile.invitations.external.revoke", fallback = "Revoke")) }
                    }
                }
            }
            // A personal link for one named person.
            Text(copyText(copyStrings, "mobile.invitations.personal.title", fallback = "Personal invite link"), fontWeight = FontWeight.SemiBold)
            // Editing the name clears any earlier error.
            OutlinedTextField(
                value = m.personalInviteName.value,
                onValueChange = { m.personalInviteName.value = it; m.personalInviteError.value = null },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(OverlayTags.PERSONAL_NAME),
                label = { Text(copyText(copyStrings, "mobile.invitations.personal.name", fallback = "Their first name")) },
            )
            // Enabled when no link is being created and the name is not blank. The creating flag
            // is set before the launch and handed to createPersonalInvite along with the trimmed
            // name.
            TextButton(
                enabled = !m.personalInviteCreating.value && m.personalInviteName.value.isNotBlank(),
                modifier = Modifier.testTag(OverlayTags.PERSONAL_CREATE),
                onClick = {
                    m.personalInviteCreating.value = true
                    val name = m.personalInviteName.value.trim()
                    scope.launch {
                        createPersonalInvite(
                            msg.updateFailed, hubInvitation, name, msg.signInAgain, m.client, authToken, refreshAuthToken,
                            m.personalInviteError, m.personalInviteShareText, m.personalInviteShownId, m.personalInviteRows,
                            INVITATIONS_RANKING_SPINNER_BUDGET_MS, m.personalInviteLoading, copyStrings, m.personalInviteCreating,
                        )
                        // The name is cleared only when createPersonalInvite left no error, so a
                        // failed name stays for another try.
                        if (m.personalInviteError.value == null) m.personalInviteName.value = ""
                    }
                },
            ) { Text(copyText(copyStrings, "mobile.invitations.personal.create", fallback = "Create link")) }
            // The share text of the latest link and any error show under the button when set.
            m.personalInviteShareText.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            m.personalInviteError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Revoke is offered for each row that is neither accepted nor optimistic.
            // personalInviteRevokingId allows one revoke at a time: it is set to the row's id
            // before the launch, and while it is set every revoke button is disabled.
            m.personalInviteRows.value.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${row.recipient_first_name.orEmpty()} · ${row.status.orEmpty()}", modifier = Modifier.weight(1f))
                    if (row.status != "accepted" && !row.optimistic) {
                        TextButton(enabled = m.personalInviteRevokingId.value == null, onClick = {
                            m.personalInviteRevokingId.value = row.id
                            scope.launch {
                                // revokePersonalInvite is handed the revoking id holder along with
                                // the rows, share text and error holders.
                                revokePersonalInvite(
                                    row.id, copyStrings, m.client, authToken, refreshAuthToken, m.personalInviteShownId,
                                    m.personalInviteShareText, INVITATIONS_RANKING_SPINNER_BUDGET_MS, m.personalInviteLoading,
                                    hubInvitation, m.personalInviteRows, m.personalInviteError, m.personalInviteRevokingId,
                                )
                            }
                        }) { Text(copyText(copyStrings, "mobile.invitations.external.revoke", fallback = "Revoke")) }
                    }
                }
            }
        }
        // Close does what the scrim does: it clears attendeesSheetTarget, which also cancels the
        // effect above if it is still running.
        TextButton(onClick = { m.attendeesSheetTarget.value = null }, modifier = Modifier.testTag(OverlayTags.DISMISS)) {
            Text(copyText(copyStrings, "mobile.common.close", fallback = "Close"))
        }
    }
}
