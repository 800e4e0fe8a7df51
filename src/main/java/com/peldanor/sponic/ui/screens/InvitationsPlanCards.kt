/*
 * Renders the guest's accepted plans as a vertical list of invitation cards. Each plan is paired
 * by index with a pending-interest row, which supplies its seat-hold label and share action. Card
 * callbacks do not act directly; they write targets into caller-owned MutableState holders (host
 * profile, leave, attendees, report, message host) for the surrounding screen to react to. One
 * card may be the focus card: it reports its size and takes the shared bring-into-view requester.
 * A non-null fullScreenEvent switches to single-event mode, which hides the hint, forces full view
 * and removes the open-full-event action.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.HostProfileTarget
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Suppress(
    "ktlint:standard:max-line-length",
    "ktlint:standard:parameter-list-wrapping",
    "ktlint:standard:curly-spacing",
)
/**
 * guestPlans and pendingPlanRows must be index-aligned, and pendingPlanRows must be at least as
 * long as guestPlans, because each card reads pendingPlanRows[idx]. The state holders are owned by
 * the caller and shared with its sheets and dialogs.
 */
internal class GuestPlansSection(
    private val fullScreenEvent: String?,
    private val copyStrings: Map<String, String>,
    internal val guestPlans: List<SpotkaInvitationsClient.Match>,
    internal val pendingPlanRows: List<SpotkaInvitationsClient.MyInterest>,
    private val effectiveFocusTab: Int,
    private val effectiveFocusInvitationId: String?,
    private val onOpenFullScreenEvent: (String) -> Unit,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val focusBringIntoViewRequester: BringIntoViewRequester,
    private val context: Context,
    private val alert: DisappearingAlertController,
    private val msgNoMapApp: String,
    private val busyId: MutableState<String?>,
    private val matchesFullView: MutableState<Boolean>,
    private val matchesCompactCollapseNonce: MutableState<Int>,
    private val hostProfileTarget: MutableState<HostProfileTarget?>,
    private val fernAvatarUrl: MutableState<String?>,
    private val messageHostText: MutableState<String>,
    private val messageHostError: MutableState<String?>,
    private val messageHostTarget: MutableState<MessageHostTarget?>,
    private val focusTargetSizes: SnapshotStateMap<String, IntSize>,
    private val leaveEvent: MutableState<LeaveEventTarget?>,
    private val attendeesSheetTarget: MutableState<AttendeesSheetTarget?>,
    private val reportReason: MutableState<String?>,
    private val reportDetails: MutableState<String>,
    private val reportTarget: MutableState<ReportTarget?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
            // The hint only appears in list mode, not when one event is open full screen.
            if (fullScreenEvent == null) {
              Text(
                text = copyText(
                  copyStrings,
                  "mobile.invitations.your_plans_hint",
                  fallback = "You said yes to these. Each one moves to your calendar once the host has picked the place.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
              Spacer(Modifier.height(10.dp))
            }
            // idx serves twice: as the card's index and as the lookup key into pendingPlanRows.
            guestPlans.forEachIndexed { idx, m ->
              val pendingRow = pendingPlanRows[idx]
              // A card is highlighted only when the focus tab is 1 and a non-blank focus id equals
              // this plan's id. For example, with focus tab 1 and id "abc", only the card whose
              // invitation_id is "abc" qualifies.
              val isGuestFocusCard =
                effectiveFocusTab == 1 &&
                  !effectiveFocusInvitationId.isNullOrBlank() &&
                  m.invitation_id == effectiveFocusInvitationId
              val cancelCta = copyText(copyStrings, "mobile.invitations.cancel.cta", fallback = "Leave event")
              // A blank host id is treated like null, so onOpenHostProfile stays null and no
              // profile action is offered.
              val hostId = m.host_user_id?.takeIf { it.isNotBlank() }
              // Host profile can only be opened when the plan names a host.
              val onOpenHostProfile: (() -> Unit)? = hostId?.let { id ->
                {
                  // Setting this state is the callback's only effect. A missing display name shows
                  // as "Member".
                  hostProfileTarget.value = HostProfileTarget(
                    userId = id,
                    displayName = m.host_display_name ?: "Member",
                    avatarUrl = m.host_avatar_url,
                    blurb = m.host_blurb,
                  )
                }
              }
              // The label comes from the pending row's seat_pending_reason.
              val guestHoldWhy = heldSeatStatusLabel(pendingRow.seat_pending_reason, copyStrings)

              // busy is true only while busyId holds this card's invitation id. Full view is
              // forced whenever an event is full screen. Leaving maps a blank or null host name to
              // "Member" and defaults minCapacity to 2. When interested_count is null, the
              // interest count falls back to the preview size, so null with three previews gives
              // 3. Reporting first resets the reason to "spam" and clears the details, so the form
              // never carries over a previous report's values. The session is passed as the
              // current token paired with its refresh function.
              MatchInvitationCard(
                index = idx,
                m = m,
                busy = busyId.value == m.invitation_id,
                showGuestActions = true,
                showHostActions = false,
                fullView = matchesFullView.value || fullScreenEvent != null,
                isHighlighted = isGuestFocusCard,
                collapseToken = matchesCompactCollapseNonce.value,
                hostedByLabel = copyText(copyStrings, "mobile.invitations.hosted_by", fallback = "Hosted by:"),
                cohostedByLabel = copyText(copyStrings, "mobile.invitations.cohosted_by", fallback = "Co-hosted by:"),
                guestInProgressBadgeLabel = copyText(
                  copyStrings,
                  "mobile.invitations.join.cta",
                  fallback = "Join",
                ),
                cancelInterestLabel = cancelCta,
                copyStrings = copyStrings,
                onHostDecline = { },
                onGuestCancelInterest = {
                  leaveEvent.value = LeaveEventTarget(
                    invitationId = m.invitation_id,
                    hostName = m.host_display_name?.takeIf { x -> x.isNotBlank() } ?: "Member",
                    hostAvatar = m.host_avatar_url,
                    others = m.interested_preview ?: emptyList(),
                    capacity = m.capacity,
                    minCapacity = m.min_capacity ?: 2,
                    hostUserId = m.host_user_id,
                    interestedCount = m.interested_count
                      ?: (m.interested_preview ?: emptyList()).size,
                    title = m.title,
                    timeWindows = m.time_windows ?: emptyList(),
                    eventStartsAt = m.event_starts_at,
                    eventEndsAt = m.event_ends_at,
                    locations = m.location_candidates ?: emptyList(),
                  )
                },
                onOpenGuestChat = { },
                onOpenLocationInMaps = { loc ->
                  openMaps(context, alert, msgNoMapApp, loc)
                },
                onOpenHostProfile = onOpenHostProfile,
                onViewAttendees = {
                  attendeesSheetTarget.value = AttendeesSheetTarget(
                    invitationId = m.invitation_id,
                    title = m.title,
                    people = m.confirmed_attendees ?: emptyList(),
                  )
                },
                onReportEvent = {
                  reportReason.value = "spam"
                  reportDetails.value = ""
                  reportTarget.value = ReportTarget(
                    invitationId = m.invitation_id,
                    reportedUserId = m.host_user_id?.takeIf { it.isNotBlank() },
                    label = m.title,
                  )
                },
                fernAvatarUrl = fernAvatarUrl.value,
                modifier = if (isGuestFocusCard) {
                  // Only the focus card records its measured size under its invitation id and
                  // attaches the shared requester. This lets the screen scroll that single card
                  // into view.
                  Modifier
                    .onSizeChanged { focusTargetSizes[m.invitation_id] = it }
                    .bringIntoViewRequester(focusBringIntoViewRequester)
                } else {
                  // Every other card gets no size tracking and no bring-into-view.
                  Modifier
                },
                guestSeatHeldWhyLabel = guestHoldWhy,
                guestShareAction = guestShareAction(
                  copyStrings,
                  context,
                  alert,
                  messageHostText,
                  messageHostError,
                  messageHostTarget,
                  pendingRow,
                ),
                guestShareActionLabel = guestShareLabel(copyStrings, pendingRow),
                onOpenFullEvent =
                  if (fullScreenEvent != null) {
                    // In full-screen mode this is null, so the card offers no action to reopen the
                    // event it already shows.
                    null
                  } else {
                    { onOpenFullScreenEvent(m.invitation_id) }
                  },
                session = authToken to refreshAuthToken,
              )
              // This spacing follows every card, including the last one.
              Spacer(Modifier.height(SponicaSpacing.step3))
            }
  }
}
