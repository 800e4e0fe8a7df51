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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
                    sub = memberInvitationCard.description,
                    actionable = memberInvitationCard.invitationId != null,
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
                    block = activityPrefsCard,
                    strings = copyStrings,
                    fernUrl = fernAvatarUrlState.value,
                    isSaving = acquisitionSavingSurface == activityPrefsCard.surface,
                    isSaved = false,
                    isComplete = !hasRenderableAcquisitionCard(activityPrefsCard) &&
                        activityPrefsCard.surface in acquisitionCompletedSurfaces,
                    onAcquisitionAnswer = onAcquisitionAnswer,
                    onAcquisitionDecline = onAcquisitionDecline,
                    onAcquisitionDefer = onAcquisitionDefer,
                    onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                    fernRowStyle = AcquisitionFernRowStyle.Row,
                    compactStrength = suppressAcquisitionStrength,
                    onAcquisitionShown = onAcquisitionShown,
                    onAddCustomInterest = onAddCustomInterest,
                )
            }
        }
    }
}
