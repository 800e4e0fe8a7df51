package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaInvitationsClient

// Passes on a match, sending along any feedback text entered for it.
internal suspend fun passMatch(
    client: SpotkaInvitationsClient,
    match: SpotkaInvitationsClient.Match,
    rankRunId: String?,
    feedbackText: SnapshotStateMap<String, String>,
    authToken: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> = client.pass(
    authToken = authToken,
    invitationId = match.invitation_id,
    rankRunId = rankRunId,
    feedback = feedbackText[match.invitation_id],
)
