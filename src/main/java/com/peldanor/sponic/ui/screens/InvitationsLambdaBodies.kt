/*
 * Bodies of the invitations screen's callback holders (the classes named after these bodies and
 * the numbered InvitationsLambda*, InvitationsScreenLambda2xx, InvitationsScreenExternalLambda* and
 * InvitationsContent* ones).
 * Each holder captures the screen's values and calls one of these functions with them. The
 * actions work on the captured state holders and clients; the content bodies draw with the
 * Composer the holder was invoked with, through composeWith.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.ExpectedCost
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------------------------
// Shared helpers
// ---------------------------------------------------------------------------------------------

/**
 * Runs [content] as compiled composable content with [composer] and the change bits [changed],
 * which is how a holder invoked as (Composer, Int) draws.
 */
internal fun composeWith(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    // The cast treats the composable lambda as a plain function of (Composer, Int). The content
    // then runs directly in the holder's composition, so the composer and changed given to the
    // holder must reach here unchanged.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

/**
 * Closes what [state] holds open: a flag goes false, a text or a collection goes empty, anything
 * else (a target, an id, a sheet's subject) goes null.
 */
internal fun closeHeldState(state: MutableState<*>) {
    // Casting to MutableState<Any?> lets one function write into a state of any type. The value
    // written below always matches the kind already held, so a Boolean, String or collection state
    // keeps its type.
    @Suppress("UNCHECKED_CAST")
    val held = state as MutableState<Any?>
    // The branch is chosen by the held value's runtime type. For example, true becomes false,
    // "abc" becomes "", listOf(1) becomes emptyList(), and a set or map becomes empty. Any other
    // object becomes null, and a held null stays null. A String id therefore becomes "", not null.
    held.value = when (held.value) {
        is Boolean -> false
        is String -> ""
        is List<*> -> emptyList<Any?>()
        is Set<*> -> emptySet<Any?>()
        is Map<*, *> -> emptyMap<Any?, Any?>()
        else -> null
    }
}

/** Opens what [state] stands for: a flag goes true. */
internal fun openHeldState(state: MutableState<*>) {
    // This is the same cast as in closeHeldState, so a state of any declared type can be written.
    @Suppress("UNCHECKED_CAST")
    val held = state as MutableState<Any?>
    // Only a Boolean or a null value is set to true. A null state then holds a Boolean. A string,
    // a list or any other object is left unchanged, so for those states the call does nothing.
    if (held.value is Boolean || held.value == null) held.value = true
}

/**
 * Sends one edit of [invitation] and reports it: [busy] is raised while it runs, a refusal is
 * alerted in words from [copyStrings] (or [msgSignInAgain] when the session is gone), and
 * [onResult] hears the outcome either way.
 */
private fun saveInvitationEdit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    authToken: String,
    msgSignInAgain: String,
    invitation: SpotkaInvitationsClient.Invitation,
    onResult: (BackendOutcome) -> Unit,
    request: suspend (token: String) -> Result<SpotkaInvitationsClient.MutationResponse>,
) {
    // While an edit is running, a new edit is dropped: there is no alert and onResult is not
    // called for it.
    if (busy.value) return
    // The flag is raised before the coroutine starts, so a second tap in the same frame is already
    // refused.
    busy.value = true
    scope.launch {
        // A blank token skips the request and gives null. The null branch below treats that as a
        // lost session; no refresh is tried here.
        val result = if (authToken.isBlank()) null else request(authToken)
        // The busy flag is lowered before anything is reported, so alerts and onResult already see
        // the editor free again.
        busy.value = false
        // On Ok, the saved outcome carries the invitation id and the new version. The version is
        // taken from data.status_patch.version, else from createdInvitation()'s version, else it
        // is null.
        when (result) {
            is Result.Ok -> onResult(
                BackendOutcome.Saved(
                    invitation.id,
                    result.data.data?.status_patch?.version ?: result.data.createdInvitation()?.version,
                ),
            )
            is Result.Error -> {
                // The member is told first, in words built by errorText from the error code and
                // message.
                alert(errorText(copyStrings, result.errorCode, result.message))
                // The caller then receives the same code and message in the failed outcome.
                onResult(BackendOutcome.Failed(result.errorCode, result.message))
            }
            // Null here can only mean the token was blank, because the request was never sent.
            null -> {
                alert(msgSignInAgain)
                // The lost session is reported as a failure with the code "unauthorized" and no
                // message. Callers can therefore treat it on the same path as a server error.
                onResult(BackendOutcome.Failed("unauthorized", null))
            }
        }
    }
}

/** Sends the list edit that matches the kind of [items]: time windows, places or languages. */
private suspend fun sendListEdit(
    client: SpotkaInvitationsClient,
    token: String,
    invitation: SpotkaInvitationsClient.Invitation,
    items: List<*>,
): Result<SpotkaInvitationsClient.MutationResponse> {
    // The kind of edit is decided by the content, not by a declared type: the items are filtered
    // once for time windows and once for places.
    val windows = items.filterIsInstance<SpotkaInvitationsClient.TimeWindow>()
    val places = items.filterIsInstance<SpotkaInvitationsClient.LocationCandidate>()
    // Time windows win over places, and anything with neither becomes a languages edit that keeps
    // only the strings. For example, a mixed [window, place] list sends only the window, and an
    // empty list sends setLanguages with no languages.
    return when {
        // Each edit carries invitation.version along with the invitation id.
        windows.isNotEmpty() -> client.setTimeWindows(token, invitation.id, invitation.version, windows)
        // Places go through setLocationCandidatesAction rather than a client method called
        // directly here.
        places.isNotEmpty() -> setLocationCandidatesAction(client, token, invitation, places)
        else -> client.setLanguages(token, invitation.id, invitation.version, items.filterIsInstance<String>())
    }
}

// ---------------------------------------------------------------------------------------------
// InvitationsLambda*
// ---------------------------------------------------------------------------------------------

/** Shows [message] as a disappearing alert. */
internal fun invitationsLambda1(alert: DisappearingAlertController, message: String) {
    // This is a pass-through: the holder only supplies the controller and the already-resolved
    // text.
    alert(message)
}

/** A match card, drawn from the captured match, its flags, labels and actions. */
internal fun matchCardContent(
    index: Int,
    match: SpotkaInvitationsClient.Match,
    busy: Boolean,
    held: Boolean,
    canRespond: Boolean,
    fullView: Boolean,
    isFocusTarget: Boolean,
    collapseNonce: Int,
    hostedByLabel: String,
    cohostedByLabel: String,
    joinLabel: String,
    invitedByLabel: String,
    interestedLabel: String,
    leaveLabel: String,
    copyStrings: Map<String, String>,
    onJoin: () -> Unit,
    onLeave: () -> Unit,
    onPass: () -> Unit,
    onOpenPlace: (String) -> Unit,
    onHostClick: () -> Unit,
    onShowAttendees: () -> Unit,
    onToggleFavorite: () -> Unit,
    onClaimFeedback: (String, List<String>, String, Double, Boolean) -> Unit,
    onReport: () -> Unit,
    fernAvatarUrl: String,
    modifier: Modifier,
    heldStatusLabel: String?,
    onOpenFullScreen: () -> Unit,
    openFullScreenLabel: String,
    onShare: () -> Unit,
    viewerLocation: Pair<Double, Double>?,
    dirty: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    defaults: Int,
    composer: Composer,
    changed: Int,
) = composeWith(composer, changed) {
    // The column stacks the card, the held-status line and the held actions, with step1 between
    // them.
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
        // Most values go to the card as they are. Blank invitedByLabel and fernAvatarUrl become
        // null. A picked place is formatted by formatLocationLabel before onOpenPlace. The
        // feedback adapter turns a blank subtype into an empty list, maps "more_factor" to 1.0 and
        // any other direction to -1.0, and calls done(true, null, null) straight after the handler
        // returns.
        MatchInvitationCard(
            index = index,
            match = match,
            busy = busy,
            held = held,
            canRespond = canRespond,
            fullView = fullView,
            isFocusTarget = isFocusTarget,
            collapseNonce = collapseNonce,
            hostedByLabel = hostedByLabel,
            cohostedByLabel = cohostedByLabel,
            joinLabel = joinLabel,
            invitedByLabel = invitedByLabel.takeIf { it.isNotBlank() },
            interestedLabel = interestedLabel,
            leaveLabel = leaveLabel,
            copyStrings = copyStrings,
            onJoin = onJoin,
            onLeave = onLeave,
            onPass = onPass,
            onOpenMaps = { place -> onOpenPlace(formatLocationLabel(place)) },
            onHostClick = onHostClick,
            onShowAttendees = onShowAttendees,
            onToggleFavorite = onToggleFavorite,
            onClaimFeedback = { factor, subtype, claimKey, direction, done ->
                // The captured handler takes the factor, its subtype, the claim and a signed weight.
                onClaimFeedback(factor, listOf(subtype).filter { it.isNotBlank() }, claimKey, if (direction == "more_factor") 1.0 else -1.0, true)
                done(true, null, null)
            },
            onReport = onReport,
            fernAvatarUrl = fernAvatarUrl.takeIf { it.isNotBlank() },
            modifier = modifier,
            onOpenFullScreen = onOpenFullScreen,
        )
        // The status line appears only when the match is held and the label is non-blank. A null
        // label, a blank label or an unheld match shows nothing.
        heldStatusLabel?.takeIf { held && it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The held actions appear only for a held match. Share is always among them, and full
        // screen is added only when its label is non-blank.
        if (held) {
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                TextButton(onClick = onShare) { Text(copyText(copyStrings, "mobile.invitations.share", fallback = "Share")) }
                if (openFullScreenLabel.isNotBlank()) TextButton(onClick = onOpenFullScreen) { Text(openFullScreenLabel) }
            }
        }
    }
}

/**
 * A member's track record as the host profile shows it: name and subtitle, the reliability line,
 * the attendance tallies (each opens its list), and report / message / close.
 */
internal fun hostTrackRecordContent(
    name: String,
    subtitle: String,
    trackRecordLabel: String,
    reliability: SpotkaInvitationsClient.Reliability,
    copyStrings: Map<String, String>,
    onClose: () -> Unit,
    reportedLabel: String?,
    onReport: () -> Unit,
    reportLabel: String,
    busy: Boolean,
    counters: List<SpotkaInvitationsClient.AttendanceCounter>,
    onOpenCounter: (String) -> Unit,
    onMessage: () -> Unit,
    changed1: Int,
    changed2: Int,
    defaults: Int,
    composer: Composer,
    changed: Int,
) = composeWith(composer, changed) {
    // UI tests find this block by the tag "events.host_profile"; changing the tag breaks those
    // lookups.
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), modifier = Modifier.testTag("events.host_profile")) {
        Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A blank subtitle leaves no empty line behind.
        if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (trackRecordLabel.isNotBlank()) Text(trackRecordLabel, style = MaterialTheme.typography.labelMedium)
        // The reliability details are drawn by YourTrackRecord from the reliability and
        // copyStrings passed in.
        YourTrackRecord(reliability, copyStrings)
        // There is one button per counter, each handing its own key to onOpenCounter. All of them
        // are disabled while busy.
        counters.forEach { counter ->
            TextButton(onClick = { onOpenCounter(counter.key) }, enabled = !busy) {
                // The counter's own label is used when non-null. Otherwise a copy key is built
                // from the counter key, with the key itself as fallback. For example, a key "went"
                // with count 3, no label and no copy gives "went: 3".
                Text("${counter.label ?: copyText(copyStrings, "mobile.invitations.counter.${counter.key}", fallback = counter.key)}: ${counter.count}")
            }
        }
        // The reported note shows only when its text is non-blank.
        reportedLabel?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            TextButton(onClick = onMessage, enabled = !busy) {
                Text(copyText(copyStrings, "mobile.invitations.message_host", fallback = "Message"))
            }
            // The note and the Report button are never both shown: a non-blank reportedLabel shows
            // the note and hides the button, while a null or blank one shows the button instead.
            if (reportedLabel.isNullOrBlank()) {
                TextButton(onClick = onReport, enabled = !busy) { Text(reportLabel) }
            }
            // Close is the only action here that stays enabled while busy, so the profile can
            // always be dismissed.
            TextButton(onClick = onClose) { Text(copyText(copyStrings, "mobile.common.close", fallback = "Close")) }
        }
    }
}

/**
 * The attendees sheet of an event: who is coming (each opens their profile), the going and
 * interested tallies, and the host's guest actions.
 */
internal fun attendeesSheetContent(
    target: AttendeesSheetTarget,
    copyStrings: Map<String, String>,
    onDismiss: () -> Unit,
    showGoing: Boolean,
    going: List<SpotkaInvitationsClient.AttendanceCounter>,
    busy: Boolean,
    showInterested: Boolean,
    interested: List<SpotkaInvitationsClient.AttendanceCounter>,
    canInvite: Boolean,
    onInviteMembers: () -> Unit,
    onInviteByEmail: () -> Unit,
    onPersonalInvite: () -> Unit,
    onCopyLink: () -> Unit,
    onShare: () -> Unit,
    onMessageGuests: () -> Unit,
    onOpenPerson: (String) -> Unit,
    onRefresh: () -> Unit,
    onCohosts: () -> Unit,
    changed1: Int,
    changed2: Int,
    defaults: Int,
    composer: Composer,
    changed: Int,
) = composeWith(composer, changed) {
    // UI tests find the sheet by the tag "events.attendees".
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), modifier = Modifier.testTag("events.attendees")) {
        Text(target.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Each person gets one row with their display_name, or the generic "Member" copy when the
        // name is null or blank. Tapping the row passes the person's user_id to onOpenPerson.
        target.people.forEach { person ->
            Text(
                person.display_name?.takeIf { it.isNotBlank() } ?: copyText(copyStrings, "mobile.invitations.attendee", fallback = "Member"),
                modifier = Modifier.fillMaxWidth().clickable { onOpenPerson(person.user_id) }.padding(vertical = SponicaSpacing.step1),
            )
        }
        // Each tally shows its label when present, else its raw key, followed by the count. The
        // going tallies show only when showGoing is true, and the interested ones below only when
        // showInterested is true.
        if (showGoing) going.forEach { Text("${it.label ?: it.key}: ${it.count}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (showInterested) interested.forEach { Text("${it.label ?: it.key}: ${it.count}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The invite buttons need both the caller's canInvite and the target's canInviteHub;
        // either alone is not enough.
        if (canInvite && target.canInviteHub) {
            // The opt-in is needed because FlowRow is still an experimental layout.
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                OutlinedButton(onClick = onInviteMembers, enabled = !busy) { Text(copyText(copyStrings, "mobile.invitations.attendees.invite_members", fallback = "Invite members")) }
                OutlinedButton(onClick = onInviteByEmail, enabled = !busy) { Text(copyText(copyStrings, "mobile.invitations.attendees.invite_email", fallback = "Invite by email")) }
                OutlinedButton(onClick = onPersonalInvite, enabled = !busy) { Text(copyText(copyStrings, "mobile.invitations.attendees.personal", fallback = "Personal invite")) }
                OutlinedButton(onClick = onCohosts, enabled = !busy) { Text(copyText(copyStrings, "mobile.invitations.attendees.cohosts", fallback = "Co-hosts")) }
            }
        }
        // Copy link, share and message are always present and are not disabled while busy.
        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            TextButton(onClick = onCopyLink) { Text(copyText(copyStrings, "mobile.invitations.copy_link", fallback = "Copy link")) }
            TextButton(onClick = onShare) { Text(copyText(copyStrings, "mobile.invitations.share", fallback = "Share")) }
            TextButton(onClick = onMessageGuests) { Text(copyText(copyStrings, "mobile.invitations.attendees.message", fallback = "Message guests")) }
        }
        // Refresh is disabled while busy, but close stays available.
        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            TextButton(onClick = onRefresh, enabled = !busy) { Text(copyText(copyStrings, "mobile.common.refresh", fallback = "Refresh")) }
            TextButton(onClick = onDismiss) { Text(copyText(copyStrings, "mobile.common.close", fallback = "Close")) }
        }
    }
}

/**
 * Sends a guest invite again to the address of [invite]: [onBusyChange] brackets the call, the
 * typed address is cleared and [sent] records that it went out.
 */
internal fun resendExternalInvite(
    scope: CoroutineScope,
    emailDraft: MutableState<String>,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    authToken: String,
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    msgSignInAgain: String,
    onBusyChange: (Boolean) -> Unit,
    sent: MutableState<Boolean>,
    invite: SpotkaInvitationsClient.ExternalInvite,
) {
    // An address that normalizeInviteEmail rejects ends the call at once: busy is never raised and
    // no alert is shown.
    val email = normalizeInviteEmail(invite.email) ?: return
    // Busy is raised before the coroutine is launched, and the finally block below always lowers
    // it again.
    onBusyChange(true)
    scope.launch {
        try {
            // The single normalized address goes out through the same sender as a new guest
            // invite, for invitation.id.
            val ok = sendExternalInvites(alert, copyStrings, msgSignInAgain, client, authToken, null, invitation.id, listOf(email))
            // sent takes the outcome either way, so a failed resend turns an earlier true back to
            // false. Only a success clears the typed address; a failure keeps it for another try.
            sent.value = ok
            if (ok) emailDraft.value = ""
        } finally {
            // Busy is released even if the send throws or the scope is cancelled.
            onBusyChange(false)
        }
    }
}

/** Confirms that the event link was copied. */
internal fun alertLinkCopied(alert: DisappearingAlertController, copyStrings: Map<String, String>) {
    // The confirmation is shown only; nothing is copied here.
    alert(copyText(copyStrings, "mobile.invitations.link_copied", fallback = "Link copied."))
}

/** Says the link could not be shared. */
internal fun alertShareFailed(alert: DisappearingAlertController, copyStrings: Map<String, String>) {
    // The failure is shown only; nothing is retried here.
    alert(copyText(copyStrings, "mobile.invitations.share_failed", fallback = "Couldn't share the link."))
}

/** Bumps the counter [nonce], so whatever is keyed on it runs again. */
internal fun invitationsLambda159(nonce: MutableState<Int>) {
    // Every call gives a value different from the last, so anything that compares against the
    // previous value sees a change even when nothing else changed.
    nonce.value = nonce.value + 1
}

/**
 * Accepts the external invite of [preview]: the seat is recorded as a confirmed join, the preview
 * closes, the Others tab opens on the event, and a failure is alerted.
 */
internal fun acceptExternalInvitePreview(
    preview: ExternalInvitePreview,
    scope: CoroutineScope,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    selectedTab: MutableState<Int>,
    client: SpotkaInvitationsClient,
    authToken: String,
    onBusyChange: (Boolean) -> Unit,
    accepting: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    previewState: MutableState<ExternalInvitePreview?>,
    accepted: MutableState<Boolean>,
    handledToken: MutableState<String?>,
    focusInvitationId: MutableState<String?>,
    handover: MutableState<AttendanceHandover?>,
    lookupStatus: MutableState<PublicInviteLookupStatus?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    msgSignInAgain: String,
    viewerLocation: MutableState<Pair<Double, Double>?>,
    pickedPlace: MutableState<PlaceDetails?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>?>,
    freshness: MatchListFreshness,
    loadGeneration: MutableIntState,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    rankingPollExhausted: MutableState<Boolean>,
    personalizedOnly: MutableState<Boolean?>,
) {
    // An accept that is already running makes a second tap do nothing.
    if (accepting.value) return
    // Busy and the lookup status are set before launching, so the screen shows Loading from the
    // moment of the tap.
    accepting.value = true
    onBusyChange(true)
    lookupStatus.value = PublicInviteLookupStatus.Loading
    scope.launch {
        // A blank token skips the request; the null branch below then reports it as a lost
        // session.
        val result = if (authToken.isBlank()) null else acceptExternalInviteResult(client, authToken, preview.token)
        // On every outcome, failure included, the busy flags are cleared, the token is recorded as
        // handled, and the preview closes.
        accepting.value = false
        onBusyChange(false)
        handledToken.value = preview.token
        previewState.value = null
        when (result) {
            is Result.Ok -> {
                val data = result.data.data
                // The invitation id from the response is used unless it is null or blank;
                // otherwise the preview's own invitation id is used.
                val id = data?.invitation_id?.takeIf { it.isNotBlank() } ?: preview.invitation.id
                // The confirmed join is recorded with the response state before the tab and focus
                // change, so the event is already marked joined when the screen shows it.
                freshness.confirmJoin(id, data?.state)
                accepted.value = true
                lookupStatus.value = PublicInviteLookupStatus.Accepted
                handover.value = AttendanceHandover(id, data?.state)
                // Tab 1 is selected and focused on the joined event, and any previous error is
                // cleared so the reload starts clean.
                selectedTab.value = 1
                focusInvitationId.value = id
                error.value = null
                // A new load generation makes the screen read the state again with the seat in it.
                refreshing.value = true
                loadGeneration.intValue = loadGeneration.intValue + 1
                // The alert comes last, after all state for the joined event has been set.
                alert(copyText(copyStrings, "mobile.invitations.external.accepted", fallback = "You're on the guest list."))
            }
            is Result.Error -> {
                // A refusal marks the lookup as failed and alerts a message chosen by
                // externalAcceptMessage from the error code. accepted is left unchanged.
                lookupStatus.value = PublicInviteLookupStatus.Failed
                alert(externalAcceptMessage(copyStrings, result.errorCode))
            }
            // Null means the token was blank, so the lookup fails and the member is asked to sign
            // in again.
            null -> {
                lookupStatus.value = PublicInviteLookupStatus.Failed
                alert(msgSignInAgain)
            }
        }
    }
}

/** Declines the external invite of [preview] and closes it. */
internal fun declineExternalInvitePreview(
    preview: ExternalInvitePreview,
    scope: CoroutineScope,
    client: SpotkaInvitationsClient,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    busy: MutableState<Boolean>,
    handledToken: MutableState<String?>,
    previewOpen: MutableState<Boolean>,
) {
    // A decline that is already running makes a second tap do nothing.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // The call carries only the preview's token; no auth token is passed.
        val result = client.declineExternalInvite(preview.token)
        // As with accept, the preview is marked handled and closed whatever the outcome.
        busy.value = false
        handledToken.value = preview.token
        previewOpen.value = false
        // Both outcomes end in an alert: a confirmation, or errorText's wording of the error.
        when (result) {
            is Result.Ok -> alert(copyText(copyStrings, "mobile.invitations.external.declined", fallback = "Invite declined."))
            is Result.Error -> alert(errorText(copyStrings, result.errorCode, result.message))
        }
    }
}

/** Closes what [open] shows. */
internal fun invitationsLambda163(open: MutableState<Boolean>) {
    // This only sets the flag; whatever reads it decides what closes.
    open.value = false
}

// ---------------------------------------------------------------------------------------------
// InvitationsScreenLambda2xx
// ---------------------------------------------------------------------------------------------

/** Saves the event's languages picked in the editor. */
@Suppress("UNUSED_PARAMETER")
internal fun saveInvitationLanguages(
    invitation: SpotkaInvitationsClient.Invitation, isBusy: MutableState<Boolean>, client: SpotkaInvitationsClient,
    scope: CoroutineScope, isRefreshing: MutableState<Boolean>, freshness: MatchListFreshness,
    controller: DisappearingAlertController, pendingActions: SnapshotStateMap<String, String>,
    pendingResults: SnapshotStateMap<String, Boolean>, authToken: String, locale: String, copyStrings: Map<String, String>,
    msgSignInAgain: String, msgUpdateFailed: String, onResult: Function1<BackendOutcome, Unit>, preferences: SharedPreferences,
    actions: SponicaTopBarActions, showDialog: MutableState<Boolean>, showSheet: MutableState<Boolean>,
    selectedId: MutableState<String>, errorMessage: MutableState<String>, isSaving: MutableState<Boolean>,
    isDeleting: MutableState<Boolean>, query: MutableState<String>, sortOrder: MutableState<EventListSortOrder>,
    filter: MutableState<EventListFilter>, pageCount: MutableState<Int>, startTime: Long, endTime: Long,
    createdAt: Long, updatedAt: Long, location: String, draftName: MutableState<String>,
    draftNote: MutableState<String>, draftDate: MutableState<String>, draftTime: MutableState<String>,
    draftHost: MutableState<Boolean>, guestCount: MutableIntState, showPicker: MutableState<Boolean>,
    showConfirm: MutableState<Boolean>, finisher: EventWizardFinisher, wizardStep: MutableState<Int>,
    wizardBusy: MutableState<Boolean>, elapsedMillis: MutableLongState, hasError: MutableState<Boolean>,
    hasAccess: MutableState<Boolean>, isOnline: MutableState<Boolean>, isVisible: MutableState<Boolean>,
    isExpanded: MutableState<Boolean>, isLoaded: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    needsRefresh: MutableState<Boolean>, retryCount: MutableIntState, dismissed: MutableState<Boolean>,
    selectedTab: MutableState<String>, languages: List<String>,
) {
    // The edit goes through saveInvitationEdit, so the busy guard, the blank-token check, the
    // alerts and the outcome reporting match every other editor save.
    saveInvitationEdit(scope, isBusy, controller, copyStrings, authToken, msgSignInAgain, invitation, onResult) { token ->
        client.setLanguages(token, invitation.id, invitation.version, languages)
    }
}

/** Opens what [open] stands for. */
internal fun invitationsLambda201(open: MutableState<Boolean>) {
    // This only sets the flag to true.
    open.value = true
}

/** Saves the event's cost model with its price (free events drop the price). */
@Suppress("UNUSED_PARAMETER")
internal fun saveInvitationCostModel(
    invitation: SpotkaInvitationsClient.Invitation, isBusy: MutableState<Boolean>, client: SpotkaInvitationsClient,
    scope: CoroutineScope, isRefreshing: MutableState<Boolean>, freshness: MatchListFreshness,
    controller: DisappearingAlertController, pendingActions: SnapshotStateMap<String, String>,
    pendingResults: SnapshotStateMap<String, Boolean>, authToken: String, locale: String, copyStrings: Map<String, String>,
    msgSignInAgain: String, msgUpdateFailed: String, onResult: Function1<BackendOutcome, Unit>, preferences: SharedPreferences,
    actions: SponicaTopBarActions, showDialog: MutableState<Boolean>, showSheet: MutableState<Boolean>,
    selectedId: MutableState<String>, errorMessage: MutableState<String>, isSaving: MutableState<Boolean>,
    isDeleting: MutableState<Boolean>, query: MutableState<String>, sortOrder: MutableState<EventListSortOrder>,
    filter: MutableState<EventListFilter>, pageCount: MutableState<Int>, startTime: Long, endTime: Long,
    createdAt: Long, updatedAt: Long, location: String, draftName: MutableState<String>,
    draftNote: MutableState<String>, draftDate: MutableState<String>, draftTime: MutableState<String>,
    draftHost: MutableState<Boolean>, guestCount: MutableIntState, showPicker: MutableState<Boolean>,
    finisher: EventWizardFinisher, showConfirm: MutableState<Boolean>, wizardStep: MutableState<Int>,
    elapsedMillis: MutableLongState, hasError: MutableState<Boolean>, hasAccess: MutableState<Boolean>,
    isOnline: MutableState<Boolean>, isVisible: MutableState<Boolean>, isExpanded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>, hasMore: MutableState<Boolean>, needsRefresh: MutableState<Boolean>,
    retryCount: MutableIntState, dismissed: MutableState<Boolean>, selectedTab: MutableState<String>,
    costModel: String, pricePln: Double,
) {
    // The price is dropped only for "free". For example, "free" with 25.0 sends no price, while
    // "host_priced" with 25.0 sends 25.0.
    saveInvitationEdit(scope, isBusy, controller, copyStrings, authToken, msgSignInAgain, invitation, onResult) { token ->
        setCostModelAction(client, token, invitation, costModel, pricePln.takeIf { costModel != "free" })
    }
}

/** Closes what [open] shows. */
internal fun invitationsLambda204(open: MutableState<Boolean>) {
    // This only sets the flag to false.
    open.value = false
}

/**
 * Starts a run over: both flags and the done flag go false, the generation [runGeneration] moves
 * on, the attempt count [attempts] goes back to zero and [startedAt] takes the current time.
 */
internal fun invitationsLambda205(
    running: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    runGeneration: MutableState<Int>,
    done: MutableState<Boolean>,
    attempts: MutableState<Int>,
    startedAt: MutableState<Long>,
) {
    // Both flags are lowered first, so nothing reads as running or failed while the new run is set
    // up.
    running.value = false
    failed.value = false
    // The generation moves on by one on every call, even when no run was active.
    runGeneration.value = runGeneration.value + 1
    done.value = false
    // The attempt count restarts at zero for the new run.
    attempts.value = 0
    // startedAt takes wall-clock time in milliseconds, so any elapsed time measured from it
    // follows changes to the device clock.
    startedAt.value = System.currentTimeMillis()
}

/** Flips what [open] shows. */
internal fun invitationsLambda206(open: MutableState<Boolean>) {
    // Each call inverts the flag, so two calls restore it.
    open.value = !open.value
}

/**
 * Undoes the last change made to the invitation [invitationId]; [loading] brackets the call and
 * [saved] records that it went through.
 */
internal fun undoInvitationLastChange(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    alert: DisappearingAlertController,
    authToken: String,
    client: SpotkaInvitationsClient,
    invitationId: String,
    onDone: Function1<BackendOutcome, Unit>,
    copyStrings: Map<String, String>,
) {
    // An undo that is already running makes a second tap do nothing.
    if (loading.value) return
    loading.value = true
    scope.launch {
        // Unlike saveInvitationEdit, this sends the token as given, with no blank check
        // beforehand.
        val result = client.undoLastChange(authToken, invitationId)
        // loading is lowered before any alert or callback, so onDone already sees the control
        // free.
        loading.value = false
        when (result) {
            is Result.Ok -> {
                // saved turns true only on Ok. The version reported comes only from status_patch
                // and may be null.
                saved.value = true
                alert(copyText(copyStrings, "mobile.invitations.undo.done", fallback = "Change undone."))
                onDone(BackendOutcome.Saved(invitationId, result.data.data?.status_patch?.version))
            }
            is Result.Error -> {
                // A refusal is both alerted and reported, with the same code and message.
                alert(errorText(copyStrings, result.errorCode, result.message))
                onDone(BackendOutcome.Failed(result.errorCode, result.message))
            }
        }
    }
}

/** Closes what [open] shows. */
internal fun invitationsLambda208(open: MutableState<Boolean>) {
    // This only sets the flag to false.
    open.value = false
}

/** Closes what [open] shows. */
internal fun invitationsLambda210(open: MutableState<Boolean>) {
    // This only sets the flag to false.
    open.value = false
}

// ---------------------------------------------------------------------------------------------
// InvitationsContent*
// ---------------------------------------------------------------------------------------------

/**
 * Saves the audience typed in the editor: who may come ([genderPreference], else the current
 * one), and the least and most guests. [notify] says whether a saved edit is confirmed aloud.
 */
@Suppress("UNUSED_PARAMETER")
internal fun handleInvitationsContentChange(
    invitation: SpotkaInvitationsClient.Invitation, busy: MutableState<*>, client: SpotkaInvitationsClient,
    scope: CoroutineScope, state4: MutableState<*>, freshness: MatchListFreshness, alert: DisappearingAlertController,
    stateMap7: SnapshotStateMap<*, *>, stateMap8: SnapshotStateMap<*, *>, authToken: String, locale: String,
    copyStrings: Map<*, *>, msgSignInAgain: String, msgUpdateFailed: String, onResult: Function1<*, *>,
    prefs: SharedPreferences, topBarActions: SponicaTopBarActions, state17: MutableState<*>, state18: MutableState<*>,
    state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>,
    state23: MutableState<*>, state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
    value27: Long, value28: Long, value29: Long, value30: Long, text31: String, state32: MutableState<*>,
    state33: MutableState<*>, state34: MutableState<*>, state35: MutableState<*>, state36: MutableState<*>,
    intState37: MutableIntState, state38: MutableState<*>, state39: MutableState<*>, finisher: EventWizardFinisher,
    state41: MutableState<*>, state42: MutableState<*>, longState43: MutableLongState, state44: MutableState<*>,
    state45: MutableState<*>, state46: MutableState<*>, state47: MutableState<*>, state48: MutableState<*>,
    state49: MutableState<*>, state50: MutableState<*>, state51: MutableState<*>, intState52: MutableIntState,
    state53: MutableState<*>, state54: MutableState<*>,
    genderPreference: String?, minCapacity: Int?, capacity: Int?, notify: Boolean?,
): Any? {
    // The holder passes values with star types; these casts restore the types the shared save
    // helper needs.
    @Suppress("UNCHECKED_CAST")
    val strings = copyStrings as Map<String, String>
    @Suppress("UNCHECKED_CAST")
    val report = onResult as (BackendOutcome) -> Unit
    // The busy state is cast to a Boolean state because saveInvitationEdit reads and writes it as
    // its guard.
    @Suppress("UNCHECKED_CAST")
    saveInvitationEdit(scope, busy as MutableState<Boolean>, alert, strings, authToken, msgSignInAgain, invitation, { outcome ->
        if (outcome is BackendOutcome.Saved && notify == true) {
            // The spoken confirmation comes only after a save and only when notify is true; a null
            // or false notify stays quiet. Failures have already been alerted inside
            // saveInvitationEdit.
            alert(copyText(strings, "mobile.invitations.saved", fallback = "Saved."))
        }
        // The caller hears every outcome, saved or failed.
        report(outcome)
    }) { token ->
        val max = capacity ?: invitation.capacity
        // Gender falls back from the argument, to the invitation's own value, to "any". The
        // minimum falls back to min_capacity, then to 2, and is then capped at the maximum.
        // Example: capacity null with invitation.capacity 6 and minCapacity 8 sends min 6 and max
        // 6.
        client.setAudience(
            token, invitation.id, invitation.version,
            genderPreference ?: invitation.gender_preference ?: "any",
            (minCapacity ?: invitation.min_capacity ?: 2).coerceAtMost(max),
            max,
        )
    }
    // The function returns straight after launching; the save finishes in the background.
    return Unit
}

/** Saves the list edited in the editor: time windows, places or languages, by their kind. */
@Suppress("UNUSED_PARAMETER")
internal fun handleInvitationsContentList(
    invitation: SpotkaInvitationsClient.Invitation, busy: MutableState<*>, client: SpotkaInvitationsClient,
    scope: CoroutineScope, state4: MutableState<*>, freshness: MatchListFreshness, alert: DisappearingAlertController,
    stateMap7: SnapshotStateMap<*, *>, stateMap8: SnapshotStateMap<*, *>, authToken: String, locale: String,
    copyStrings: Map<*, *>, msgSignInAgain: String, msgUpdateFailed: String, onResult: Function1<*, *>,
    prefs: SharedPreferences, topBarActions: SponicaTopBarActions, state17: MutableState<*>, state18: MutableState<*>,
    state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>,
    state23: MutableState<*>, state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
    value27: Long, value28: Long, value29: Long, value30: Long, text31: String, state32: MutableState<*>,
    state33: MutableState<*>, state34: MutableState<*>, state35: MutableState<*>, state36: MutableState<*>,
    intState37: MutableIntState, state38: MutableState<*>, state39: MutableState<*>, finisher: EventWizardFinisher,
    state41: MutableState<*>, longState42: MutableLongState, state43: MutableState<*>, state44: MutableState<*>,
    state45: MutableState<*>, state46: MutableState<*>, state47: MutableState<*>, state48: MutableState<*>,
    state49: MutableState<*>, state50: MutableState<*>, intState51: MutableIntState, state52: MutableState<*>,
    state53: MutableState<*>, items: List<*>?,
): Any? {
    // A null list sends nothing and leaves busy untouched.
    if (items == null) return Unit
    // These casts restore the types saveInvitationEdit expects; the kind of list is then chosen by
    // sendListEdit.
    @Suppress("UNCHECKED_CAST")
    saveInvitationEdit(
        scope, busy as MutableState<Boolean>, alert, copyStrings as Map<String, String>, authToken, msgSignInAgain,
        invitation, onResult as (BackendOutcome) -> Unit,
    ) { token -> sendListEdit(client, token, invitation, items) }
    // The function returns before the edit completes.
    return Unit
}

/** The content's primary action: opens what [state] stands for. */
internal fun onInvitationsContentPrimaryAction(state: MutableState<*>): Any? {
    // What "open" means for each state type is decided by openHeldState.
    openHeldState(state)
    return Unit
}

/** The content's secondary action: closes what [state] holds open. */
internal fun onInvitationsContentSecondaryAction(state: MutableState<*>): Any? {
    // What "close" means for each state type is decided by closeHeldState.
    closeHeldState(state)
    return Unit
}

// ---------------------------------------------------------------------------------------------
// InvitationsScreenExternalLambda*
// ---------------------------------------------------------------------------------------------

/** The rows of a list section: an item's title, or its text. */
private fun listItemTitle(item: Any?): String = when (item) {
    is SpotkaInvitationsClient.Match -> item.title
    is SpotkaInvitationsClient.Invitation -> item.title
    is SpotkaIdeasClient.Idea -> item.title.orEmpty()
    // A null item gives an empty row; an item of any other type shows its toString().
    null -> ""
    else -> item.toString()
}

/**
 * A list section of the screen: its heading and lines, one row per item (a tap hands the item
 * on), the primary and retry actions, and the acquisition question's answers.
 */
@Suppress("UNUSED_PARAMETER")
internal fun listSectionContent(
    actions: SponicaTopBarActions, title: String, onItem: (Any?) -> Unit, preferences: SharedPreferences,
    index: Int, subtitle: String, index1: Int, list: List<*>, onPrimary: () -> Unit, primaryLabel: String,
    emptyLabel: String, onRetry: () -> Unit, retryLabel: String, callback3: (Any?) -> Unit, callback4: () -> Unit,
    text5: String, text6: String, text7: String, text8: String, text9: String, text10: String, text11: String,
    callback5: () -> Unit, index2: Int, index3: Int, callback6: (Any?, Any?) -> Unit, callback7: (Any?) -> Unit,
    callback8: (Any?, Any?, Any?) -> Unit, callback9: () -> Unit, callback10: () -> Unit, callback11: () -> Unit,
    flag: Boolean, callback12: () -> Unit, flag1: Boolean, callback13: () -> Unit, flag2: Boolean,
    callback14: () -> Unit, callback15: (Any?) -> Unit, callback16: (Any?) -> Unit, surface: String,
    onAcquisitionAnswer: (Any?, Any?, Any?, Any?) -> Unit, onAcquisitionDecline: (Any?, Any?) -> Unit,
    onAcquisitionDefer: (Any?, Any?) -> Unit, onAcquisitionTalkToFern: (Any?, Any?) -> Unit, busy: Boolean,
    callback21: (Any?) -> Unit, index4: Int, index5: Int, index6: Int, index7: Int, index8: Int, index9: Int,
    index10: Int, composer: Composer, changed: Int,
): Any {
    // The section is drawn inside the holder's own composition through composeWith.
    composeWith(composer, changed) {
        Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            // A blank title or subtitle is left out rather than drawn empty.
            if (title.isNotBlank()) Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The empty-state text appears only when the list is empty and the text is non-blank.
            if (list.isEmpty() && emptyLabel.isNotBlank()) Text(emptyLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each row hands the item itself, not its title, to onItem.
            list.forEach { item ->
                Text(
                    listItemTitle(item),
                    modifier = Modifier.fillMaxWidth().clickable { onItem(item) }.padding(vertical = SponicaSpacing.step1),
                )
            }
            // Each of the two buttons appears only when its label is non-blank, and both are
            // disabled while busy.
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                if (primaryLabel.isNotBlank()) OutlinedButton(onClick = onPrimary, enabled = !busy) { Text(primaryLabel) }
                if (retryLabel.isNotBlank()) TextButton(onClick = onRetry, enabled = !busy) { Text(retryLabel) }
            }
            // The acquisition answers show only when surface is non-blank. Each passes surface
            // first: talk passes "voice", while defer and decline pass an empty string. Blank
            // texts fall back to the built-in words.
            if (surface.isNotBlank()) {
                Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    TextButton(onClick = { onAcquisitionTalkToFern(surface, "voice") }, enabled = !busy) { Text(text5.ifBlank { "Talk to Fern" }) }
                    TextButton(onClick = { onAcquisitionDefer(surface, "") }, enabled = !busy) { Text(text6.ifBlank { "Later" }) }
                    TextButton(onClick = { onAcquisitionDecline(surface, "") }, enabled = !busy) { Text(text7.ifBlank { "Skip" }) }
                }
            }
        }
    }
    // The function returns Unit to match the holder's Any return type.
    return Unit
}

/** An idea card: title, where and when, why it was picked, and the idea's actions. */
@Suppress("UNUSED_PARAMETER")
internal fun ideaCardContent(
    index: Int, idea: SpotkaIdeasClient.Idea, busy: Boolean, onCalendar: Boolean, fullView: Boolean,
    isDeepLinked: Boolean, canConvert: Boolean, collapseNonce: Int, copyStrings: Map<*, *>, whenText: String,
    favorite: Boolean, onToggleFavorite: () -> Unit, onPass: () -> Unit,
    onClaimFeedback: (Any?, Any?, Any?, Any?, Any?) -> Unit, onConvert: () -> Unit, onToggleCalendar: () -> Unit,
    onMoreInfo: () -> Unit, onOpenLink: () -> Unit, onOpenMaps: () -> Unit, onHideWhy: () -> Unit,
    convertLabel: String, modifier: Modifier, index2: Int, index3: Int, index4: Int, index5: Int,
    composer: Composer, changed: Int,
): Any {
    // The cast gives the copy map the type that copyText needs.
    @Suppress("UNCHECKED_CAST")
    val strings = copyStrings as Map<String, String>
    composeWith(composer, changed) {
        // The card tag is "ideas.card." followed by the idea id, or by nothing when the id is
        // null.
        Card(modifier = modifier.fillMaxWidth().testTag("ideas.card.${idea.id.orEmpty()}")) {
            Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                Text(idea.title.orEmpty(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Null or blank venue and district are dropped and the rest joined with ", ". For
                // example, venue "Hall" with no district shows "Hall". When neither is present, no
                // line is drawn, so there is nothing to tap for maps.
                listOfNotNull(idea.venue_name, idea.district).filter { it.isNotBlank() }.joinToString(", ").takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.clickable(onClick = onOpenMaps))
                }
                // A blank time text is left out.
                if (whenText.isNotBlank()) Text(whenText, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The idea's description in its own words shows only in full view.
                if (fullView) idea.description_own_words?.takeIf { it.isNotBlank() }?.let { Text(it) }
                // The reason answers are disabled while busy, because they receive !busy as their
                // enabled flag.
                SelectionReasonsBlock(idea.id.orEmpty(), idea.selection_reasons.orEmpty(), strings, !busy, onClaimFeedback)
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    // The convert button appears only when canConvert is true, with the caller's
                    // label.
                    if (canConvert) OutlinedButton(onClick = onConvert, enabled = !busy) { Text(convertLabel) }
                    TextButton(onClick = onToggleFavorite, enabled = !busy) {
                        // The label reflects the current favorite state; the tap itself only calls
                        // the toggle.
                        Text(if (favorite) copyText(strings, "mobile.ideas.unfavorite", fallback = "Saved") else copyText(strings, "mobile.ideas.favorite", fallback = "Save"))
                    }
                    TextButton(onClick = onToggleCalendar, enabled = !busy) {
                        // The label reflects whether the idea is already on the calendar.
                        Text(if (onCalendar) copyText(strings, "mobile.ideas.remove_calendar", fallback = "Remove from calendar") else copyText(strings, "mobile.ideas.add_calendar", fallback = "Add to calendar"))
                    }
                    // More info, open link and why are not disabled while busy, unlike the actions
                    // that change state.
                    TextButton(onClick = onMoreInfo) { Text(copyText(strings, "mobile.ideas.more_info", fallback = "More info")) }
                    TextButton(onClick = onOpenLink) { Text(copyText(strings, "mobile.ideas.open_link", fallback = "Open")) }
                    TextButton(onClick = onPass, enabled = !busy) { Text(copyText(strings, "mobile.ideas.not_for_me", fallback = "Not for me")) }
                    TextButton(onClick = onHideWhy) { Text(copyText(strings, "mobile.ideas.why_hide", fallback = "Why?")) }
                }
            }
        }
    }
    return Unit
}

/**
 * Why an item was picked: each reason with a "more like this" / "not really" answer that goes to
 * [onClaimFeedback] as (factor, subtype, claim, direction, done).
 */
@Composable
private fun SelectionReasonsBlock(
    itemId: String,
    reasons: List<*>,
    copyStrings: Map<String, String>,
    enabled: Boolean,
    onClaimFeedback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
) {
    // Reasons from either client's type are reduced to the same four values; any other item is
    // dropped.
    val rows = reasons.mapNotNull { reason ->
        when (reason) {
            is SpotkaInvitationsClient.SelectionReason -> listOf(reason.text, reason.factor, reason.subtype, reason.profile_claim_key)
            is SpotkaIdeasClient.SelectionReason -> listOf(reason.text, reason.factor, reason.subtype, reason.profile_claim_key)
            else -> null
        }
    }
    // With no usable reason nothing is drawn, not even the tagged column.
    if (rows.isEmpty()) return
    Column(modifier = Modifier.testTag("reasons.$itemId")) {
        // Each row takes its four values by position from the list built above; a null text shows
        // as an empty line.
        rows.forEach { (text, factor, subtype, claim) ->
            Text(text.orEmpty(), style = MaterialTheme.typography.bodySmall)
            // The answer buttons appear only when the reason has a factor. A null subtype or claim
            // is sent as an empty string.
            if (factor != null) {
                Row {
                    // Each direction string is both the value sent and part of the copy key. The
                    // done callback passed along ignores its arguments.
                    listOf("more_factor" to "Yes, more like this", "less_factor" to "Not really").forEach { (direction, fallback) ->
                        TextButton(enabled = enabled, onClick = {
                            onClaimFeedback(factor, subtype.orEmpty(), claim.orEmpty(), direction, { _: Boolean, _: Int?, _: String? -> })
                        }) { Text(copyText(copyStrings, "mobile.selection_reason.$direction", fallback = fallback), style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}

/** The reasons a match was picked, under a heading, with their feedback answers. */
internal fun matchPickReasonsContent(
    itemId: String, reasons: List<*>, heading: String, emptyLabel: String, copyStrings: Map<*, *>, enabled: Boolean,
    onClaimFeedback: (Any?, Any?, Any?, Any?, Any?) -> Unit, defaults: Int, composer: Composer, changed: Int,
): Any {
    // The cast gives the copy map the type that copyText needs.
    @Suppress("UNCHECKED_CAST")
    val strings = copyStrings as Map<String, String>
    composeWith(composer, changed) {
        Column {
            if (heading.isNotBlank()) Text(heading, style = MaterialTheme.typography.labelMedium)
            // The empty text shows only for an empty list. A non-empty list whose items are of
            // neither reason type shows no empty text and no rows.
            if (reasons.isEmpty() && emptyLabel.isNotBlank()) Text(emptyLabel, style = MaterialTheme.typography.bodySmall)
            // The heading above is drawn whether or not the block draws any reason.
            SelectionReasonsBlock(itemId, reasons, strings, enabled, onClaimFeedback)
        }
    }
    // The function returns Unit to match the holder's Any return type.
    return Unit
}

/** The reasons an idea was picked, drawn as [matchPickReasonsContent] draws them. */
internal fun ideaPickReasonsContent(
    itemId: String, reasons: List<*>, heading: String, emptyLabel: String, copyStrings: Map<*, *>, enabled: Boolean,
    onClaimFeedback: (Any?, Any?, Any?, Any?, Any?) -> Unit, defaults: Int, composer: Composer, changed: Int,
): Any = matchPickReasonsContent(itemId, reasons, heading, emptyLabel, copyStrings, enabled, onClaimFeedback, defaults, composer, changed)

/** The toolbar over the cards, as [IdeasToolbarRow] draws it. */
@Suppress("UNUSED_PARAMETER")
internal fun ideasToolbarRowContent(
    fullView: Boolean, onShowFullView: () -> Unit, onShowCompactView: () -> Unit, personalizedOnly: Boolean,
    onPersonalizedOnlyChanged: (Any?) -> Unit, onEditPersonalDetails: () -> Unit,
    favoritesFilter: IdeaFavoritesFilter.State, onFavoritesFilterChanged: (Any?) -> Unit,
    dateFilter: IdeaDateFilter.State, onDateFilterChanged: (Any?) -> Unit, searchQuery: String,
    onSearchQueryChanged: (Any?) -> Unit, onClearSearch: () -> Unit, copyStrings: Map<*, *>, switchSource: String,
    flag2: Boolean, index: Int, index1: Int, index2: Int, composer: Composer, changed: Int,
): Any {
    // The cast gives the copy map the type IdeasToolbarRow declares.
    @Suppress("UNCHECKED_CAST")
    val strings = copyStrings as Map<String, String>
    composeWith(composer, changed) {
        // Each typed callback is wrapped so that its value reaches the holder's Any? callback
        // unchanged.
        IdeasToolbarRow(
            fullView = fullView,
            onShowFullView = onShowFullView,
            onShowCompactView = onShowCompactView,
            personalizedOnly = personalizedOnly,
            onPersonalizedOnlyChanged = { onPersonalizedOnlyChanged(it) },
            onEditPersonalDetails = onEditPersonalDetails,
            favoritesFilter = favoritesFilter,
            onFavoritesFilterChanged = { onFavoritesFilterChanged(it) },
            dateFilter = dateFilter,
            onDateFilterChanged = { onDateFilterChanged(it) },
            searchQuery = searchQuery,
            onSearchQueryChanged = { onSearchQueryChanged(it) },
            onClearSearch = onClearSearch,
            copyStrings = strings,
            switchSource = switchSource,
        )
    }
    // The function returns Unit to match the holder's Any return type.
    return Unit
}

/** A member invite card, as [MemberInviteCard] draws it. */
@Suppress("UNUSED_PARAMETER")
internal fun memberInviteCardContent(
    invite: SpotkaInvitationsClient.MemberInvite, invitedByLabel: String, joinLabel: String,
    joinDisabledReason: String, hideLabel: String, busy: Boolean, openFullScreenLocation: (Any?) -> Unit,
    modifier: Modifier, openFullScreen: () -> Unit, openFullScreenLabel: String, copyStrings: Map<*, *>,
    onAction: (Any?) -> Unit, index: Int, index1: Int, index2: Int, composer: Composer, changed: Int,
): Any {
    // The cast gives the copy map the type MemberInviteCard declares.
    @Suppress("UNCHECKED_CAST")
    val strings = copyStrings as Map<String, String>
    composeWith(composer, changed) {
        // A blank join-disabled reason becomes null. The location and action callbacks are wrapped
        // so their values reach the holder's Any? callbacks unchanged.
        MemberInviteCard(
            invite = invite,
            invitedByLabel = invitedByLabel,
            joinLabel = joinLabel,
            joinDisabledReason = joinDisabledReason.takeIf { it.isNotBlank() },
            hideLabel = hideLabel,
            busy = busy,
            modifier = modifier,
            openFullScreen = openFullScreen,
            openFullScreenLabel = openFullScreenLabel,
            copyStrings = strings,
            openFullScreenLocation = { openFullScreenLocation(it) },
            onAction = { onAction(it) },
        )
    }
    return Unit
}

/**
 * Opens the event wizard on [invitation], straight on the step [stepKey] when [direct] (the wizard
 * state holders arrive in [openEventWizard]'s order).
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun invitationsScreenLambda58(
    invitation: SpotkaInvitationsClient.Invitation, stepKey: String, direct: Boolean, text1: String, flag1: Boolean,
    text2: String, finisher: EventWizardFinisher, languageEditor: MutableState<*>, costEditor: MutableState<*>,
    wizardTarget: MutableState<*>, wizardSession: MutableLongState, wizardThenInviteId: MutableState<*>,
    profileLanguageCodes: MutableState<*>, wizardOpenedDraft: MutableState<*>, wizardDraftCache: MutableState<*>,
    wizardDraft: MutableState<*>, wizardSteps: MutableState<*>, wizardDirectMode: MutableState<*>,
    wizardSkipKeys: MutableState<*>, wizardStep: MutableIntState, wizardError: MutableState<*>,
    wizardSaving: MutableState<*>,
): Any {
    // The casts restore the state types openEventWizard takes, and the arguments must stay in its
    // parameter order. The step key is passed only when direct is true and the key is non-blank;
    // otherwise null is passed.
    openEventWizard(
        finisher,
        languageEditor as MutableState<SpotkaInvitationsClient.Invitation?>,
        costEditor as MutableState<SpotkaInvitationsClient.Invitation?>,
        wizardTarget as MutableState<SpotkaInvitationsClient.Invitation?>,
        wizardSession,
        wizardThenInviteId as MutableState<String?>,
        profileLanguageCodes as MutableState<List<String>>,
        wizardOpenedDraft as MutableState<com.peldanor.sponic.model.EventWizard.Draft?>,
        wizardDraftCache as MutableState<Map<String, com.peldanor.sponic.model.EventWizard.Draft>>,
        wizardDraft as MutableState<com.peldanor.sponic.model.EventWizard.Draft?>,
        wizardSteps as MutableState<List<com.peldanor.sponic.model.EventWizard.Step>>,
        wizardDirectMode as MutableState<Boolean>,
        wizardSkipKeys as MutableState<Set<String>>,
        wizardStep,
        wizardError as MutableState<String?>,
        wizardSaving as MutableState<Boolean>,
        invitation,
        stepKey.takeIf { direct && it.isNotBlank() },
    )
    // The function returns Unit to match the holder's Any return type.
    return Unit
}

/** The emails picked from the contacts: the guest list takes the new valid ones, the picker closes. */
internal fun addPickedGuestEmails(
    mode: ContactsPickerMode, alert: DisappearingAlertController, copyStrings: Map<*, *>,
    guestEmails: SnapshotStateList<*>, pickerRequest: MutableState<*>, pickerInvitation: MutableState<*>,
    pickerEmails: MutableState<*>, pickerBusy: MutableState<*>, picked: List<*>,
): Any {
    // The cast gives the copy map the type that copyText needs.
    @Suppress("UNCHECKED_CAST")
    val strings = copyStrings as Map<String, String>
    // The request and busy states close first, in every mode.
    closeHeldState(pickerRequest)
    closeHeldState(pickerBusy)
    // Only the guest mode adds addresses; any other mode just closes the picker states.
    if (mode == ContactsPickerMode.Guest) {
        @Suppress("UNCHECKED_CAST")
        val list = guestEmails as SnapshotStateList<String>
        // Only strings are kept, each normalized with rejects dropped, duplicates collapsed and
        // addresses already on the list skipped. For example, two picks that normalize alike add
        // one address.
        val added = picked.filterIsInstance<String>().mapNotNull(::normalizeInviteEmail).distinct().filter { it !in list }
        // The alert reports how many were added, or that none were new.
        list.addAll(added)
        alert(
            if (added.isEmpty()) copyText(strings, "mobile.invitations.contacts.none_added", fallback = "No new email addresses.")
            else copyText(strings, "mobile.invitations.contacts.added", mapOf("count" to added.size.toString()), "{count} added."),
        )
    }
    // The invitation and the picked emails close last, after the guest list has been updated.
    closeHeldState(pickerInvitation)
    closeHeldState(pickerEmails)
    return Unit
}

/**
 * The contacts picked for [invitation]: co-hosts get a co-host invite each, guests one external
 * invite together; [onBusyChange] brackets the calls.
 */
internal fun invitePickedContacts(
    mode: ContactsPickerMode, invitation: SpotkaInvitationsClient.Invitation, scope: CoroutineScope,
    alert: DisappearingAlertController, copyStrings: Map<*, *>, authToken: String, client: SpotkaInvitationsClient,
    msgSignInAgain: String, onBusyChange: (Any?) -> Unit, picked: List<*>,
): Any {
    // The cast gives the copy map the type that copyText needs.
    @Suppress("UNCHECKED_CAST")
    val strings = copyStrings as Map<String, String>
    // The picks are normalized and de-duplicated; rejects are dropped.
    val emails = picked.filterIsInstance<String>().mapNotNull(::normalizeInviteEmail).distinct()
    // With no usable address nothing happens: no busy change and no alert.
    if (emails.isEmpty()) return Unit
    onBusyChange(true)
    scope.launch {
        try {
            // Guests go out together in one call. Co-hosts get one call each, so one refusal does
            // not stop the others.
            when (mode) {
                ContactsPickerMode.Guest ->
                    sendExternalInvites(alert, strings, msgSignInAgain, client, authToken, null, invitation.id, emails)
                ContactsPickerMode.Cohost -> {
                    // Only successes are counted, and each refusal gets its own alert.
                    var sent = 0
                    for (email in emails) {
                        when (val r = client.sendForCohost(authToken, invitation.id, email)) {
                            is Result.Ok -> {
                                // Each success is recorded for analytics; an empty MutationData
                                // stands in when the response has no data.
                                sent++
                                contactsInviteAnalytics(r.data.data ?: SpotkaInvitationsClient.MutationData(), fromContacts = true)
                            }
                            is Result.Error -> alert(errorText(strings, r.errorCode, r.message))
                        }
                    }
                    // The summary appears only if at least one invite went out.
                    if (sent > 0) {
                        alert(copyText(strings, "mobile.invitations.cohost.invited", mapOf("count" to sent.toString()), "Co-host invites sent: {count}."))
                    }
                }
            }
        } finally {
            // Busy is released even when a call throws or the scope is cancelled.
            onBusyChange(false)
        }
    }
    return Unit
}

// ---------------------------------------------------------------------------------------------
// Event facts (InvitationsScreenKt.eventFactsReviewContent)
// ---------------------------------------------------------------------------------------------

/**
 * The facts of an event as its review shows them, each fact opening its own editor: when, where,
 * cost, who and how many, languages.
 */
@Composable
internal fun EventFactsReview(
    timeWindows: List<*>,
    places: List<*>,
    costModel: String?,
    pricePln: Double?,
    costNote: String?,
    sponsorName: String?,
    expectedCost: ExpectedCost.Payload?,
    genderPreference: String?,
    timeNote: String?,
    locationNote: String?,
    capacity: Int,
    minCapacity: Int,
    editable: Boolean,
    ageMin: Int?,
    ageMax: Int?,
    languages: List<*>,
    whenLabel: String?,
    whereLabel: String?,
    costLabel: String?,
    whoLabel: String?,
    languagesLabel: String?,
    busy: Boolean,
    copyStrings: Map<String, String>,
    onEditWhen: () -> Unit,
    onEditWhere: () -> Unit,
    onEditCost: () -> Unit,
    onEditWho: () -> Unit,
    onEditLanguages: () -> Unit,
) {
    // Fact draws one labelled line that opens its editor when tapped.
    @Composable
    fun Fact(label: String?, value: String?, tag: String, onEdit: () -> Unit) {
        // A null or blank value hides the whole fact, label included.
        if (value.isNullOrBlank()) return
        // A fact is tappable only while editable and not busy. Its tag is "events.facts." followed
        // by the fact's name.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickable(enabled = editable && !busy, onClick = onEdit)
                .padding(vertical = SponicaSpacing.step1)
                .testTag("events.facts.$tag"),
        ) {
            label?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Text(value)
        }
    }
    // Only time windows and places of the expected types are kept; anything else in the lists is
    // ignored.
    val windows = timeWindows.filterIsInstance<SpotkaInvitationsClient.TimeWindow>()
    val candidates = places.filterIsInstance<SpotkaInvitationsClient.LocationCandidate>()
    // The expected-cost summary wins whenever there is one; only without it is the cost model
    // described.
    val costView = ExpectedCost.view(expectedCost, copyStrings, Locale.getDefault())
    // "host_priced" without a price gives null, as does any unknown model; then only the cost note
    // can fill the fact.
    val cost = costView?.summary ?: when (costModel) {
        "free" -> copyText(copyStrings, "mobile.invitations.cost.free", fallback = "Free")
        "host_priced" -> pricePln?.let { copyText(copyStrings, "mobile.invitations.cost.price", mapOf("price" to ExpectedCost.formatPln(it)), "{price} zł") }
        "pay_own" -> copyText(copyStrings, "mobile.invitations.cost.pay_own", fallback = "Everyone pays their own")
        "sponsored" -> listOfNotNull(copyText(copyStrings, "mobile.invitations.cost.sponsored", fallback = "Sponsored"), sponsorName?.takeIf { it.isNotBlank() }).joinToString(" · ")
        else -> null
    }
    // The parts are the guest range, a gender other than blank or "any", and the age bounds joined
    // by "–". For example, ageMin 18 with no ageMax shows "18", and both 18 and 30 show "18–30".
    val who = listOfNotNull(
        copyText(copyStrings, "mobile.invitations.capacity.range", mapOf("min" to minCapacity.toString(), "max" to capacity.toString()), "{min}–{max} people"),
        genderPreference?.takeIf { it.isNotBlank() && it != "any" }?.let { copyText(copyStrings, "mobile.invitations.gender.$it", fallback = it) },
        if (ageMin != null || ageMax != null) listOfNotNull(ageMin, ageMax).joinToString("–") else null,
    ).joinToString(" · ")
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1), horizontalAlignment = Alignment.Start) {
        // The window summary and the time note are each on their own line; a missing one is
        // skipped.
        Fact(whenLabel, listOfNotNull(compactWindowLabel(windows), timeNote?.takeIf { it.isNotBlank() }).joinToString("\n"), "when", onEditWhen)
        // Each place is formatted and blanks are dropped, one place per line, with the location
        // note after them.
        Fact(whereLabel, listOfNotNull(candidates.map(::formatLocationLabel).filter { it.isNotBlank() }.joinToString("\n").takeIf { it.isNotBlank() }, locationNote?.takeIf { it.isNotBlank() }).joinToString("\n"), "where", onEditWhere)
        // The cost text and the cost note share the fact, one per line.
        Fact(costLabel, listOfNotNull(cost, costNote?.takeIf { it.isNotBlank() }).joinToString("\n"), "cost", onEditCost)
        // The who fact uses the text built above.
        Fact(whoLabel, who, "who", onEditWho)
        // Language codes are shown as names in the device language, for example "pl" as "Polish"
        // in English. A code with no name shows as itself.
        Fact(languagesLabel, languages.filterIsInstance<String>().joinToString(", ") { Locale(it).getDisplayLanguage(Locale.getDefault()).ifBlank { it } }, "languages", onEditLanguages)
    }
}
