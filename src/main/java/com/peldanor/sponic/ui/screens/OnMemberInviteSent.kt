/*
 * Handles a successful member invite by clearing the invite target, so no invitation stays
 * selected, and then showing a disappearing alert. The alert uses the copy string when one exists,
 * otherwise the English fallback. The mutation data is not read.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

internal suspend fun onMemberInviteSent(
    data: SpotkaInvitationsClient.MutationData,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    memberInviteTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
) {
    memberInviteTarget.value = null
    alert(
        copyText(
            copyStrings,
            "mobile.invitations.member_invite.sent",
            fallback = "If they're on Spotka, your invitation is waiting for them in the app.",
        ),
    )
}
