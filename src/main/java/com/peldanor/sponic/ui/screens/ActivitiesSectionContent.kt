/*
 * Builds the activities section of a column: a discussion card that is always shown, then an
 * optional member-invitation card, then an optional activity-preferences acquisition card. Each
 * optional card is preceded by a 10 dp spacer, so gaps appear only between cards that are actually
 * drawn. The invitation card is built from the activities block's member_invitation through
 * homeMemberInvitationCardModel. The preferences card follows the same saving and completion rules
 * as the other acquisition sections, driven by the shared saving surface and the completed-surface
 * set.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.ui.components.AcquisitionCard
import com.peldanor.sponic.ui.components.AcquisitionFernRowStyle
import com.peldanor.sponic.ui.components.SponicaActionCard
import com.peldanor.sponic.ui.components.hasRenderableAcquisitionCard

private class ActivitiesSectionContent(
    private val activities: HostMvpProfileClient.ActivitiesBlock,
    private val copyStrings: Map<String, String>,
    private val onStartActivitiesDiscussion: () -> Unit,
    private val onVoiceHostClick: () -> Unit,
    private val activityPrefsBlock: ProfileAcquisitionClient.SurfaceBlock?,
    private val fernAvatarUrlState: MutableState<String>,
    private val onOpenInvitation: (String) -> Unit,
    private val promoteActivityToProfile: Boolean,
    private val acquisitionCompletedSurfaces: Set<String>,
    private val acquisitionSavingSurface: String?,
    private val onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    private val onAcquisitionDecline: (String, String) -> Unit,
    private val onAcquisitionDefer: (String, String) -> Unit,
    private val onAcquisitionTalkToFern: (String, String) -> Unit,
    private val suppressAcquisitionStrength: Boolean,
    private val onAcquisitionShown: ((String) -> Unit)?,
    private val onAddCustomInterest: suspend (String) -> String,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Reading the avatar state here ties recomposition to URL changes, and the discussion card
        // receives this snapshot.
        val fernAvatarUrl = fernAvatarUrlState.value
        with(columnScope) {
            ActivitiesDiscussionCard(
                activities = activities,
                strings = copyStrings,
                fernUrl = fernAvatarUrl,
                onStartDiscussion = onStartActivitiesDiscussion,
                onVoiceCommand = onVoiceHostClick,
            )

            // A missing member_invitation yields null, and then the card is skipped together with
            // its spacer.
            val memberInvitationCard = activities.member_invitation?.let { invite ->
                homeMemberInvitationCardModel(invite, copyStrings)
            }
            if (memberInvitationCard != null) {
                Spacer(modifier = Modifier.height(10.dp))
                // Without an invitation id the card is marked not actionable and its click does
                // nothing.
                SponicaActionCard(
                    icon = Icons.Filled.DateRange,
                    title = memberInvitationCard.title,
                    description = memberInvitationCard.description,
                    enabled = memberInvitationCard.invitationId != null,
                    onClick = remember(memberInvitationCard, onOpenInvitation) {
                        {
                            memberInvitationCard.invitationId?.let { onOpenInvitation(it) }
                        }
                    },
                )
            }

            // Shown only when not promoted to the profile and there is a card to render or the surface is completed.
            val activityPrefsCard = activityPrefsBlock?.takeIf {
                // Promotion to the profile hides this card outright. When the section is not
                // promoted, a block with no renderable card whose surface is not yet completed
                // also gives null, and nothing is drawn.
                !promoteActivityToProfile &&
                    (hasRenderableAcquisitionCard(it) || it.surface in acquisitionCompletedSurfaces)
            }
            if (activityPrefsCard != null) {
                Spacer(modifier = Modifier.height(10.dp))
                // Here isComplete is true only for the second reason the filter lets a block
                // through: no renderable card, but the surface is completed. A block that passed
                // because it has a renderable card is shown as not complete. isSaving holds only
                // while the shared saving surface equals this block's surface.
                AcquisitionCard(
                    surfaceBlock = activityPrefsCard,
                    copyStrings = copyStrings,
                    fernAvatarUrl = fernAvatarUrlState.value,
                    saving = acquisitionSavingSurface == activityPrefsCard.surface,
                    justCompleted = !hasRenderableAcquisitionCard(activityPrefsCard) &&
                        activityPrefsCard.surface in acquisitionCompletedSurfaces,
                    onAnswer = onAcquisitionAnswer,
                    onDecline = onAcquisitionDecline,
                    onDefer = onAcquisitionDefer,
                    onTalkToFern = onAcquisitionTalkToFern,
                    fernRowStyle = AcquisitionFernRowStyle.Row,
                    suppressStrength = suppressAcquisitionStrength,
                    onShown = onAcquisitionShown,
                    onAddCustomInterest = onAddCustomInterest,
                )
            }
        }
    }
}

/** The activities area of the classic Home layout. */
@Composable
internal fun ColumnScope.activitiesContent(
    activities: HostMvpProfileClient.ActivitiesBlock,
    copyStrings: Map<String, String>,
    onStartActivitiesDiscussion: () -> Unit,
    onVoiceHostClick: () -> Unit,
    activityPrefsBlock: ProfileAcquisitionClient.SurfaceBlock?,
    fernAvatarUrl: MutableState<String>,
    onOpenInvitation: (String) -> Unit,
    activityUsesProfileSlot: Boolean,
    acquisitionCompletedSurfaces: Set<String>,
    savingSurface: String?,
    onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String) -> Unit,
    onAcquisitionDefer: (String, String) -> Unit,
    onAcquisitionTalkToFern: (String, String) -> Unit,
    suppressEncouragement: Boolean,
    onAcquisitionShown: ((String) -> Unit)?,
    onAddCustomInterest: suspend (String) -> String,
) {
    ActivitiesSectionContent(
        activities, copyStrings, onStartActivitiesDiscussion, onVoiceHostClick, activityPrefsBlock,
        fernAvatarUrl, onOpenInvitation, activityUsesProfileSlot, acquisitionCompletedSurfaces,
        savingSurface, onAcquisitionAnswer, onAcquisitionDecline, onAcquisitionDefer,
        onAcquisitionTalkToFern, suppressEncouragement, onAcquisitionShown, onAddCustomInterest,
    )(this)
}

/**
 * The card that starts the activities discussion with Fern. While activities are not ready it
 * lists what Fern still needs to know; once ready it offers the voice command instead.
 */
@Composable
private fun ActivitiesDiscussionCard(
    activities: HostMvpProfileClient.ActivitiesBlock,
    strings: Map<String, String>,
    fernUrl: String,
    onStartDiscussion: () -> Unit,
    onVoiceCommand: () -> Unit,
) {
    val ready = activities.ready == true
    val missing = activities.missing.orEmpty().mapNotNull { it.label?.takeIf(String::isNotBlank) }
    SponicaActionCard(
        icon = Icons.Filled.Mic,
        title = if (ready) {
            copyText(strings, "mobile.home.activities.ready_title", fallback = "Plan something with Fern")
        } else {
            copyText(strings, "mobile.home.activities.title", fallback = "Talk about activities with Fern")
        },
        description = if (missing.isNotEmpty()) {
            copyText(
                strings,
                "mobile.home.activities.missing",
                mapOf("items" to missing.joinToString(", ")),
                "Fern still wants to know: {items}",
            )
        } else {
            copyText(strings, "mobile.home.activities.body", fallback = "Tell Fern what you'd like to do and with whom.")
        },
        avatarUrl = fernUrl.takeIf { it.isNotBlank() },
        highlighted = ready,
        onClick = if (ready) onVoiceCommand else onStartDiscussion,
    )
}

/**
 * The card model for the member's own invitation that came out of the activities discussion, or
 * null when there is nothing to show (no id and no title, or an archived invitation).
 */
internal fun homeMemberInvitationCardModel(
    invite: HostMvpProfileClient.MemberInvitation,
    copyStrings: Map<String, String>,
): HomeMemberInvitationCardModel? {
    val id = invite.id?.trim()?.takeIf { it.isNotEmpty() }
    val title = invite.title?.trim()?.takeIf { it.isNotEmpty() }
    if (id == null && title == null) return null
    if (invite.status == "archived" || invite.status == "cancelled") return null
    val description = when {
        invite.pending_review == true ->
            copyText(copyStrings, "mobile.home.activities.invitation_review", fallback = "Fern drafted this for you. Review and publish it.")
        invite.status == "published" ->
            copyText(copyStrings, "mobile.home.activities.invitation_published", fallback = "Your invitation is live.")
        else -> copyText(copyStrings, "mobile.home.activities.invitation_draft", fallback = "Your draft invitation.")
    }
    return HomeMemberInvitationCardModel(
        invitationId = id,
        title = title ?: copyText(copyStrings, "mobile.home.activities.invitation_title", fallback = "Your invitation"),
        description = description,
    )
}
