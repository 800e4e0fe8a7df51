/*
 * Cleans up after a room reports that it has disconnected. run() first releases the room and logs
 * any failure. It then checks whether that room is still the active one in roomState, and only in
 * that case passes the shared state holders to markSessionEnded.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Job

/**
 * Bundles the state used to clean up after the room reports it has disconnected:
 * the room is released and, if it is still the active one, the session is marked ended.
 */
private class SessionDisconnectCleanup(
  private val newRoom: Room,
  private val roomState: MutableState<Room?>,
  private val roomName: MutableState<String?>,
  private val hostHasEverJoined: MutableState<Boolean>,
  private val context: Context,
  private val eventsJob: MutableState<Job?>,
  private val status: MutableState<AssistStatus>,
  private val remoteParticipant: MutableState<RemoteParticipant?>,
  private val hostIsSpeaking: MutableState<Boolean>,
  private val agentPublishedState: MutableState<String?>,
  private val copyStrings: Map<String, String>,
  private val endedNotice: MutableState<String?>,
  private val feedbackSessionKey: MutableState<String?>,
  private val feedbackEligible: MutableState<Boolean>,
) {
  /**
   * Call once per disconnected room. The release step always runs, while the session-ending step
   * depends on the identity check below.
   */
  fun run() {
    // runCatching keeps a failed release from throwing out of run(), so the active-room check
    // below still takes place.
    runCatching { newRoom.release() }
      .onFailure { SentryLogcatAdapter.e("InvitationAssist", "release on disconnect failed", it) }
    // Only end the session if no newer room has replaced this one.
    if (roomState.value === newRoom) {
      // The check uses reference identity (===), not equality. For example, if a reconnect has
      // already stored room B while this cleanup is for room A, the check is false and B's session
      // state is left untouched.
      markSessionEnded(
        roomNameState = roomName,
        hostHasEverJoinedState = hostHasEverJoined,
        context = context,
        eventsJobState = eventsJob,
        roomState = roomState,
        statusState = status,
        remoteParticipantState = remoteParticipant,
        hostIsSpeakingState = hostIsSpeaking,
        agentPublishedState = agentPublishedState,
        copyStrings = copyStrings,
        endedNoticeState = endedNotice,
        feedbackSessionKeyState = feedbackSessionKey,
        feedbackEligibleState = feedbackEligible,
      )
    }
  }
}
