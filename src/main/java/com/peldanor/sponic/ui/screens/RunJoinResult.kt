/*
 * Sends an interest (join) request through the invitations client, filling the extra fields from
 * screen state and the chosen confirm target.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * The rank run id and this id's feedback text are read when the call runs, and each is passed as
 * null if it has not been set.
 */
internal suspend fun runJoinResult(
  client: SpotkaInvitationsClient,
  token: String,
  id: String,
  feedback: SnapshotStateMap<String, String>,
  target: JoinConfirmTarget,
  discoverySource: String,
  state: MutableState<SpotkaInvitationsClient.StateResponse?>,
) = client.interest(
  authToken = token,
  invitationId = id,
  rankRunId = state.value?.rank_run_id,
  feedback = feedback[id],
  sharedInvitationKind = target.sharedInvitationKind,
  sharedInvitationRef = target.sharedInvitationRef,
  discoverySource = discoverySource,
)
