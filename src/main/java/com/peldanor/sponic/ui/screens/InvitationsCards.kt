/*
 * The cards of the Events workspace: a match or joined plan (MatchInvitationCard), a member
 * invitation, a co-host invitation, the viewer's track record and an attendance check-in. A card
 * only draws and reports taps; what a tap does is decided by the section that built it. In the
 * full view (an event opened full screen) a card also shows the event's Q&A.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Test tags of the cards. */
internal object InvitationCardTags {
    /**
     * Each card tags its root with this, built from its invitation_id, so a UI test can find one
     * card among many. The action tags below carry no id, so the same tag appears on every card
     * that shows that button, and a test must search inside one card's node to tell them apart.
     */
    fun card(id: String) = "events.card.$id"
    const val JOIN = "events.card.join"
    const val LEAVE = "events.card.leave"
    const val HIDE = "events.card.hide"
    /**
     * Set on the confirming "Hide" button of the prompt row in the first MatchInvitationCard, not
     * on the button that opens the prompt.
     */
    const val HIDE_CONFIRM = "events.card.hide.confirm"
    const val OPEN = "events.card.open"
    const val HOST = "events.card.host"
    const val REPORT = "events.card.report"
    const val ACCEPT = "events.card.accept"
    const val DECLINE = "events.card.decline"
}

/** The event facts a card shows under its title: when, where, cost and seats. */
@Composable
private fun EventFactsBlock(
    whenText: String?,
    place: SpotkaInvitationsClient.LocationCandidate?,
    costModel: String?,
    pricePln: Double?,
    capacity: Int?,
    seatsLeft: Int?,
    copyStrings: Map<String, String>,
    onOpenMaps: ((SpotkaInvitationsClient.LocationCandidate) -> Unit)?,
) {
    // Each fact is drawn only when it has a value, so an event with nothing known leaves an empty
    // column with no placeholder lines.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // A null or blank time text draws no line rather than an empty one.
        whenText?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        val placeLabel = formatLocationLabel(place)
        // Both checks are needed. The label must be non-blank to be worth showing, and place must
        // be non-null so the click lambda below can hand it to onOpenMaps.
        if (placeLabel.isNotBlank() && place != null) {
            // The place line is tappable only when a maps callback is given; otherwise it is plain
            // text.
            Text(
                placeLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = if (onOpenMaps != null) Modifier.clickable { onOpenMaps(place) } else Modifier,
            )
        }
        // A null or unknown costModel gives a null cost, and so does "host_priced" with no
        // pricePln, so no cost line is drawn. With the fallback template, a price of 45.0 reads
        // "45 zł".
        val cost = when (costModel) {
            "free" -> copyText(copyStrings, "mobile.invitations.cost.free", fallback = "Free")
            "host_priced" -> pricePln?.let { copyText(copyStrings, "mobile.invitations.cost.price", mapOf("price" to formatPrice(it)), "{price} zł") }
            "pay_own" -> copyText(copyStrings, "mobile.invitations.cost.pay_own", fallback = "Everyone pays their own")
            "sponsored" -> copyText(copyStrings, "mobile.invitations.cost.sponsored", fallback = "Sponsored")
            else -> null
        }
        cost?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Without a capacity no seats line is drawn, even if seatsLeft is known. With capacity 8
        // and seatsLeft 3 the fallback reads "3 of 8 seats left", and with seatsLeft null it reads
        // "Up to 8 people".
        if (capacity != null) {
            Text(
                if (seatsLeft != null) {
                    copyText(copyStrings, "mobile.invitations.seats_left", mapOf("left" to seatsLeft.toString(), "capacity" to capacity.toString()), "{left} of {capacity} seats left")
                } else {
                    copyText(copyStrings, "mobile.invitations.capacity", mapOf("capacity" to capacity.toString()), "Up to {capacity} people")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Whole prices drop the trailing ".0", so 30.0 becomes "30". Fractional ones keep Double.toString,
 * so 12.5 stays "12.5".
 */
private fun formatPrice(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

/** The short "when" line of an event: its fixed start, else its first time window. */
internal fun eventWhenText(
    startsAt: String?,
    endsAt: String?,
    windows: List<SpotkaInvitationsClient.TimeWindow>?,
): String? = formatFixedEventWhen(startsAt, endsAt) ?: compactWindowLabel(windows)

/** A hero image strip, when the event has one. */
@Composable
private fun HeroStrip(url: String?) {
    // A null or blank URL draws nothing, so the card starts straight at its text column with no
    // empty 140 dp band.
    if (url.isNullOrBlank()) return
    // The image is cropped to fill the full width at a fixed 140 dp height. The null
    // contentDescription leaves it out of accessibility announcements as decorative.
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxWidth().height(140.dp),
    )
}

/**
 * A match card as the matches section builds it: the event, who hosts it, why it was picked and
 * the guest actions (join, favorite, hide with a confirmation, leave a held seat).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MatchInvitationCard(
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
    invitedByLabel: String?,
    interestedLabel: String,
    leaveLabel: String,
    copyStrings: Map<String, String>,
    onJoin: () -> Unit,
    onLeave: () -> Unit,
    onPass: () -> Any?,
    onOpenMaps: (SpotkaInvitationsClient.LocationCandidate) -> Unit,
    onHostClick: (() -> Unit)?,
    onShowAttendees: () -> Unit,
    onToggleFavorite: () -> Unit,
    onClaimFeedback: (String, String, String, String, (Boolean, Int?, String?) -> Unit) -> Unit,
    onReport: () -> Unit,
    fernAvatarUrl: String?,
    modifier: Modifier,
    onOpenFullScreen: (() -> Unit)? = null,
    auth: Pair<String?, suspend () -> String?>? = null,
) {
    // Because the state is keyed on invitation_id and collapseNonce, bumping collapseNonce from
    // the caller recreates it from fullView, which collapses any card the user opened with "Show
    // more".
    val expanded = remember(match.invitation_id, collapseNonce) { mutableStateOf(fullView) }
    // This keeps expanded in step when fullView itself flips later, since the remember keys above
    // do not include fullView.
    LaunchedEffect(fullView) { expanded.value = fullView }
    // The flag is handed to MatchInvitationCardActions below, and nothing else in this card sets
    // it to true. Keying it on invitation_id means an open prompt does not carry over to a
    // different match drawn in the same slot.
    val confirmPass = remember(match.invitation_id) { mutableStateOf(false) }
    Card(modifier = modifier.fillMaxWidth().testTag(InvitationCardTags.card(match.invitation_id))) {
        // The card-sized hero image is preferred, and the full-size one is used only when it is
        // missing.
        HeroStrip(match.hero_image_card_url ?: match.hero_image_url)
        Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            invitedByLabel?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
            // The title opens the full-screen view only when onOpenFullScreen is given. In that
            // case it also carries the OPEN tag.
            Text(
                match.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = if (onOpenFullScreen != null) Modifier.clickable { onOpenFullScreen() }.testTag(InvitationCardTags.OPEN) else Modifier,
            )
            // A blank host name counts as missing, so a "hosted by" label is never shown with no
            // name after it.
            val hostName = match.host_display_name?.takeIf { it.isNotBlank() }
            if (hostName != null) {
                Text(
                    "$hostedByLabel $hostName",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = if (onHostClick != null) Modifier.clickable { onHostClick() }.testTag(InvitationCardTags.HOST) else Modifier,
                )
            }
            // Co-hosts with blank names are dropped, and if none remain there is no line. For
            // names "Ana", "" and "Ola" the text is the label followed by "Ana, Ola".
            match.cohosts?.filter { !it.display_name.isNullOrBlank() }?.takeIf { it.isNotEmpty() }?.let { cohosts ->
                Text("$cohostedByLabel ${cohosts.joinToString(", ") { it.display_name.orEmpty() }}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Only the first location candidate is shown and linked to maps; any others are not
            // drawn on the card.
            EventFactsBlock(
                eventWhenText(match.event_starts_at, match.event_ends_at, match.time_windows),
                match.location_candidates?.firstOrNull(), match.cost_model, match.price_pln, match.capacity,
                match.guest_seats_remaining, copyStrings, onOpenMaps,
            )
            // The reason text comes from memberFacingReasonOrEmpty. A blank result draws nothing.
            val reason = memberFacingReasonOrEmpty(match.reason)
            if (reason.isNotBlank()) Text(reason, style = MaterialTheme.typography.bodySmall)
            if (expanded.value) {
                if (match.description.isNotBlank()) Text(match.description)
                match.guest_pitch?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Each selection reason with non-blank text gets its own feedback row, and reasons
                // with blank text are skipped.
                match.selection_reasons.orEmpty().filter { !it.text.isNullOrBlank() }.forEach { sr ->
                    SelectionReasonRow(sr, copyStrings, onClaimFeedback)
                }
                // The server count is preferred, then the size of the attendee list, else 0. With
                // a null count and three listed attendees the button reads "3 going"; with both
                // null no button is shown.
                val attendees = match.confirmed_attendee_count ?: match.confirmed_attendees?.size ?: 0
                if (attendees > 0) {
                    TextButton(onClick = onShowAttendees) {
                        Text(copyText(copyStrings, "mobile.invitations.attendees", mapOf("count" to attendees.toString()), "{count} going"))
                    }
                }
            } else if (onOpenFullScreen == null) {
                // "Show more" appears only while the card is collapsed and there is no full-screen
                // opener, because otherwise the title tap is the way to see more. Nothing in this
                // card sets expanded back to false; only a new collapseNonce or a change of
                // fullView does that.
                TextButton(onClick = { expanded.value = true }) {
                    Text(copyText(copyStrings, "mobile.invitations.show_more", fallback = "Show more"))
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // Join is blocked as full only when the seats left are exactly 0 and the viewer
                // holds no seat. A null seat count does not block, and a holder of a seat is never
                // blocked.
                MatchInvitationCardActions(
                    item = match,
                    held = held,
                    canRespond = canRespond,
                    joinBlockedFull = match.guest_seats_remaining == 0 && !held,
                    busy = busy,
                    interestedLabel = interestedLabel,
                    joinLabel = joinLabel,
                    planStatusLabel = null,
                    cancelCtaLabel = leaveLabel,
                    hideLabel = copyText(copyStrings, "mobile.invitations.pass_event", fallback = "Hide"),
                    shareContentDescription = null,
                    onInterested = onJoin,
                    onFavoriteToggle = onToggleFavorite,
                    confirmPass = confirmPass,
                    onShare = null,
                    onCancelSeat = onLeave,
                    copyStrings = copyStrings,
                )
            }
            // The inline prompt asks for confirmation before hiding. Cancel only closes it, while
            // Hide closes it and then calls onPass.
            if (confirmPass.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    Text(copyText(copyStrings, "mobile.invitations.pass_confirm", fallback = "Hide this event?"), modifier = Modifier.weight(1f))
                    TextButton(onClick = { confirmPass.value = false }) { Text(copyText(copyStrings, "mobile.common.cancel", fallback = "Cancel")) }
                    // The flag is cleared before onPass runs, so the prompt closes whatever onPass
                    // does. The value that onPass returns is ignored.
                    TextButton(
                        onClick = { confirmPass.value = false; onPass() },
                        modifier = Modifier.testTag(InvitationCardTags.HIDE_CONFIRM),
                    ) { Text(copyText(copyStrings, "mobile.invitations.pass_event", fallback = "Hide")) }
                }
            }
            // Report is drawn on every match card, whatever the seat, busy or response state.
            TextButton(onClick = onReport, modifier = Modifier.testTag(InvitationCardTags.REPORT)) {
                Text(copyText(copyStrings, "mobile.invitations.report", fallback = "Report"), style = MaterialTheme.typography.bodySmall)
            }
            // The event's Q&A is drawn inline only when this card has no full-screen opener and
            // auth was passed. Otherwise it is left out here.
            if (onOpenFullScreen == null && auth != null) {
                // remember has no keys here, so one client is kept for as long as this part of the
                // card stays composed.
                val client = remember { SpotkaInvitationsClient() }
                // A missing token goes through orEmpty before reaching EventQaSection. The token
                // refresher in auth.second is passed on unchanged.
                EventQaSection(match.invitation_id, copyStrings, client, auth.first.orEmpty(), auth.second)
            }
        }
    }
}

/** One "why this was picked" line, with the member's agree / less-of-this answer. */
@Composable
private fun SelectionReasonRow(
    reason: SpotkaInvitationsClient.SelectionReason,
    copyStrings: Map<String, String>,
    onClaimFeedback: (String, String, String, String, (Boolean, Int?, String?) -> Unit) -> Unit,
) {
    // The sent answer and the error are keyed on the reason object, so a new reason starts with no
    // answer and no error.
    val sent = remember(reason) { mutableStateOf<String?>(null) }
    val error = remember(reason) { mutableStateOf<String?>(null) }
    Column {
        Text(reason.text.orEmpty(), style = MaterialTheme.typography.bodySmall)
        // A failure message stays on screen until a later successful answer clears it.
        error.value?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        val factor = reason.factor
        // The two answer buttons appear only for reasons that carry a factor. They vanish once an
        // answer succeeds, so each reason can be answered at most once while this state lives.
        if (factor != null && sent.value == null) {
            Row {
                // Each button sends the factor, the subtype, the claim key (missing values become
                // empty via orEmpty) and its direction. For example, a tap on "Not really" sends
                // "less_factor", and a success stores that value in sent, which hides the row. The
                // callback's Int argument is ignored.
                listOf("more_factor" to "Yes, more like this", "less_factor" to "Not really").forEach { (direction, fallback) ->
                    TextButton(onClick = {
                        onClaimFeedback(factor, reason.subtype.orEmpty(), reason.profile_claim_key.orEmpty(), direction) { ok, _, err ->
                            if (ok) { sent.value = direction; error.value = null } else error.value = err
                        }
                    }) { Text(copyText(copyStrings, "mobile.selection_reason.$direction", fallback = fallback), style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

/**
 * A joined plan as the plans section builds it: the same card with the guest's own actions (leave
 * the seat, share or message the host while the seat is pending).
 */
@Composable
internal fun MatchInvitationCard(
    index: Int,
    m: SpotkaInvitationsClient.Match,
    busy: Boolean,
    showGuestActions: Boolean,
    showHostActions: Boolean,
    fullView: Boolean,
    isHighlighted: Boolean,
    collapseToken: Int,
    hostedByLabel: String,
    cohostedByLabel: String,
    guestInProgressBadgeLabel: String,
    cancelInterestLabel: String,
    copyStrings: Map<String, String>,
    onHostDecline: () -> Unit,
    onGuestCancelInterest: () -> Unit,
    onOpenGuestChat: () -> Unit,
    onOpenLocationInMaps: (SpotkaInvitationsClient.LocationCandidate) -> Unit,
    onOpenHostProfile: (() -> Unit)?,
    onViewAttendees: () -> Unit,
    onReportEvent: () -> Unit,
    fernAvatarUrl: String?,
    modifier: Modifier,
    guestSeatHeldWhyLabel: String?,
    guestShareAction: (() -> Unit)?,
    guestShareActionLabel: String?,
    onOpenFullEvent: (() -> Unit)?,
    session: Pair<String?, suspend () -> String?>,
) {
    // Unlike the match card, this one keeps no expand state, and its description depends only on
    // fullView.
    Card(modifier = modifier.fillMaxWidth().testTag(InvitationCardTags.card(m.invitation_id))) {
        HeroStrip(m.hero_image_card_url ?: m.hero_image_url)
        Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            Text(
                m.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = if (onOpenFullEvent != null) Modifier.clickable { onOpenFullEvent() }.testTag(InvitationCardTags.OPEN) else Modifier,
            )
            // As in the match card, a blank host name is treated as no host, and the name is
            // tappable only when a profile opener is given.
            m.host_display_name?.takeIf { it.isNotBlank() }?.let { host ->
                Text(
                    "$hostedByLabel $host",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = if (onOpenHostProfile != null) Modifier.clickable { onOpenHostProfile() }.testTag(InvitationCardTags.HOST) else Modifier,
                )
            }
            EventFactsBlock(
                eventWhenText(m.event_starts_at, m.event_ends_at, m.time_windows), m.location_candidates?.firstOrNull(),
                m.cost_model, m.price_pln, m.capacity, m.guest_seats_remaining, copyStrings, onOpenLocationInMaps,
            )
            // When the caller supplies an explanation of the held seat, it is shown in the primary
            // colour under the facts.
            guestSeatHeldWhyLabel?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
            // The description is shown only in the full view. There is no "Show more" toggle on
            // this card.
            if (fullView && m.description.isNotBlank()) Text(m.description)
            // The count uses the same fallback as the match card: the server count first, then the
            // list size, then 0, which hides the button.
            val attendees = m.confirmed_attendee_count ?: m.confirmed_attendees?.size ?: 0
            if (attendees > 0) {
                TextButton(onClick = onViewAttendees) {
                    Text(copyText(copyStrings, "mobile.invitations.attendees", mapOf("count" to attendees.toString()), "{count} going"))
                }
            }
            // The leave button is always part of the guest actions. A share button is added only
            // when both its action and its label are given.
            if (showGuestActions) {
                Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    // Leave is disabled while busy, so a second leave request cannot start while
                    // one is running.
                    OutlinedButton(
                        onClick = onGuestCancelInterest,
                        enabled = !busy,
                        shape = SponicShapes.button,
                        modifier = Modifier.testTag(InvitationCardTags.LEAVE),
                    ) { Text(cancelInterestLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    if (guestShareAction != null && guestShareActionLabel != null) {
                        TextButton(onClick = guestShareAction, enabled = !busy) { Text(guestShareActionLabel, maxLines = 1) }
                    }
                }
            }
            // The host decline button is shown independently of the guest actions, and both can
            // appear on the same card.
            if (showHostActions) {
                TextButton(onClick = onHostDecline, enabled = !busy) { Text(copyText(copyStrings, "mobile.common.decline", fallback = "Decline")) }
            }
            TextButton(onClick = onReportEvent, modifier = Modifier.testTag(InvitationCardTags.REPORT)) {
                Text(copyText(copyStrings, "mobile.invitations.report", fallback = "Report"), style = MaterialTheme.typography.bodySmall)
            }
            // Inline Q&A is shown only when there is no full-event opener. The session token goes
            // through orEmpty, and the refresher is passed on as is.
            if (onOpenFullEvent == null) {
                val client = remember { SpotkaInvitationsClient() }
                EventQaSection(m.invitation_id, copyStrings, client, session.first.orEmpty(), session.second)
            }
        }
    }
}

/** A member invitation: who invited the viewer, the event, and join / hide. */
@Composable
internal fun MemberInviteCard(
    invite: SpotkaInvitationsClient.MemberInvite,
    invitedByLabel: String,
    joinLabel: String,
    joinDisabledReason: String?,
    hideLabel: String,
    busy: Boolean,
    modifier: Modifier,
    openFullScreen: (() -> Unit)?,
    openFullScreenLabel: String,
    copyStrings: Map<String, String>,
    openFullScreenLocation: (SpotkaInvitationsClient.LocationCandidate) -> Unit,
    onAction: (String) -> Unit,
) {
    // Each invite card is tagged with its invitation_id, using the same scheme as the other cards.
    Card(modifier = modifier.fillMaxWidth().testTag(InvitationCardTags.card(invite.invitation_id))) {
        HeroStrip(invite.hero_image_url)
        Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            // The "invited by" line is shown only when the inviter's name is non-blank.
            invite.invited_by_name?.takeIf { it.isNotBlank() }?.let {
                Text("$invitedByLabel $it", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
            Text(invite.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A null seats-left value is passed here, so an invite with a capacity always uses the
            // "Up to {capacity} people" form.
            EventFactsBlock(
                eventWhenText(invite.event_starts_at, invite.event_ends_at, invite.time_windows),
                invite.location_candidates?.firstOrNull(), invite.cost_model, invite.price_pln, invite.capacity, null,
                copyStrings, openFullScreenLocation,
            )
            (invite.guest_pitch ?: invite.description)?.takeIf { it.isNotBlank() }?.let { Text(it) }
            // The reason is shown as text, and its presence alone disables the join button below.
            joinDisabledReason?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), verticalAlignment = Alignment.CenterVertically) {
                // Join needs both conditions: no request in flight and no disabling reason.
                // onAction receives "join" or "hide", and the caller decides what each one does.
                SponicaPrimaryButton(
                    onClick = { onAction("join") },
                    enabled = !busy && joinDisabledReason == null,
                    shape = SponicShapes.button,
                    modifier = Modifier.testTag(InvitationCardTags.JOIN),
                ) { Text(joinLabel, maxLines = 1) }
                OutlinedButton(onClick = { onAction("hide") }, enabled = !busy, shape = SponicShapes.button) { Text(hideLabel, maxLines = 1) }
                // The full-screen button is not gated by busy, so the invite can still be opened
                // while an action runs.
                if (openFullScreen != null) TextButton(onClick = openFullScreen) { Text(openFullScreenLabel, maxLines = 1) }
            }
        }
    }
}

/** A co-host invitation: the event and accept / decline. */
@Composable
internal fun CoHostInviteCard(
    it: SpotkaInvitationsClient.CoHostInvite,
    inviteText: String,
    acceptLabel: String,
    declineLabel: String,
    busy: Boolean,
    onRespond: (Boolean) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().testTag(InvitationCardTags.card(it.invitation_id))) {
        Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            // A non-blank host name is put in front of the invite text. For "Ana" the line is
            // "Ana" followed by a space and inviteText; with a blank name it is the invite text
            // alone.
            Text(
                listOfNotNull(it.host_display_name?.takeIf { n -> n.isNotBlank() }, inviteText).joinToString(" "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(it.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // Accept calls onRespond(true) and decline calls onRespond(false). Both buttons
                // are disabled while busy.
                SponicaPrimaryButton(
                    onClick = { onRespond(true) },
                    enabled = !busy,
                    shape = SponicShapes.button,
                    modifier = Modifier.testTag(InvitationCardTags.ACCEPT),
                ) { Text(acceptLabel) }
                OutlinedButton(
                    onClick = { onRespond(false) },
                    enabled = !busy,
                    shape = SponicShapes.button,
                    modifier = Modifier.testTag(InvitationCardTags.DECLINE),
                ) { Text(declineLabel) }
            }
        }
    }
}

/** The viewer's track record as a guest and as a host. */
@Composable
internal fun YourTrackRecord(rel: SpotkaInvitationsClient.Reliability, s: Map<String, String>) {
    // Each count is filled into the template, so attended 4, committed 5 and hosted 2 read "You
    // came to 4 of 5 events and hosted 2." with the fallback.
    Text(
        copyText(
            s, "mobile.invitations.track_record",
            mapOf(
                "attended" to rel.attended_count.toString(),
                "committed" to rel.committed_events.toString(),
                "hosted" to rel.hosted_events.toString(),
            ),
            "You came to {attended} of {committed} events and hosted {hosted}.",
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** An event that took place: who came, ticked off by the host, then confirmed. */
@Composable
internal fun AttendanceDueCard(
    entry: SpotkaInvitationsClient.AttendanceDue,
    present: Map<String, Boolean>,
    busy: Boolean,
    s: Map<String, String>,
    onToggle: (String, Boolean) -> Unit,
    onReset: () -> Unit,
    onSubmit: () -> Unit,
) {
    // This tag uses the encounter_id under a separate "events.attendance." prefix, not the shared
    // card tag.
    Card(modifier = Modifier.fillMaxWidth().testTag("events.attendance.${entry.encounter_id}")) {
        Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            Text(
                copyText(s, "mobile.invitations.attendance.title", mapOf("title" to entry.title), "Who came to {title}?"),
                fontWeight = FontWeight.SemiBold,
            )
            // A null participant list draws no rows, but the confirm and reset buttons are still
            // shown.
            entry.participants.orEmpty().forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A participant missing from present is shown as checked, so everyone counts
                    // as present until the host unticks them.
                    Checkbox(checked = present[p.user_id] ?: true, onCheckedChange = { onToggle(p.user_id, it) }, enabled = !busy)
                    // The display name is used when known, else the raw user_id.
                    Text(p.display_name ?: p.user_id)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // Confirm and reset only report the tap. Submitting the marks and resetting
                // present are left to the caller, and both buttons are disabled while busy.
                SponicaPrimaryButton(onClick = onSubmit, enabled = !busy, shape = SponicShapes.button) {
                    Text(copyText(s, "mobile.invitations.attendance.confirm", fallback = "Confirm"))
                }
                TextButton(onClick = onReset, enabled = !busy) { Text(copyText(s, "mobile.invitations.attendance.reset", fallback = "Reset")) }
            }
        }
    }
}

/** Confirms who attended an encounter (submit_attendance); the vibe outcome is not sent. */
internal suspend fun SpotkaInvitationsClient.confirmEncounter(
    token: String,
    encounterId: String,
    confirmVibeOutcome: String?,
    participantMarks: List<Pair<String, String>>,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    submitAttendance(token, encounterId, participantMarks)
