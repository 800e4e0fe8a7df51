/*
 * Starts the assist session once microphone access is in place, by gathering everything the
 * session start needs into one object. The constructor takes fixed inputs (context, coroutine
 * scope, token client, language, invitation id, intent, copy strings, Gson) plus many MutableState
 * holders that belong to the caller. run() hands all of them to startSession in one call. Because
 * the holders are passed by reference, the caller's UI state and this starter share the same
 * values. Plain values such as invitationId and intent stay fixed for the life of each instance.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Bundles the state and dependencies needed to start the assist session once the
 * microphone permission has been granted.
 */
internal class MicPermissionSessionStarter(
  private val context: Context,
  private val scope: CoroutineScope,
  private val tokenClient: LivekitTokenClient,
  private val interviewLanguage: Language,
  private val invitationId: String,
  private val intent: String,
  private val refreshAuthToken: suspend () -> String?,
  private val onTokenRefreshed: (String) -> Unit,
  private val status: MutableState<AssistStatus>,
  private val errorText: MutableState<String?>,
  private val endedNotice: MutableState<String?>,
  private val feedbackEligible: MutableState<Boolean>,
  private val feedbackDismissed: MutableState<Boolean>,
  private val orbConfig: MutableState<FernOrbConfig>,
  private val liveToken: MutableState<String?>,
  private val roomName: MutableState<String?>,
  private val roomState: MutableState<Room?>,
  private val remoteParticipant: MutableState<RemoteParticipant?>,
  private val hostHasEverJoined: MutableState<Boolean>,
  private val agentPublishedState: MutableState<String?>,
  private val eventsJob: MutableState<Job?>,
  private val onBack: (Boolean) -> Unit,
  private val hostIsSpeaking: MutableState<Boolean>,
  private val feedbackSessionKey: MutableState<String?>,
  private val copyStrings: Map<String, String>,
  private val gson: Gson,
  private val canUndo: MutableState<Boolean>,
  private val undoNotice: MutableState<String?>,
  private val lastChangeSummary: MutableState<String?>,
) {
  /**
   * Passes every constructor value unchanged to startSession and suspends until that call returns,
   * so it must be called from a coroutine. Each call reuses the same state holders, so calling
   * run() twice starts a second session over the same shared state rather than a separate copy.
   */
  suspend fun run() {
    // The arguments are passed by name, so their order here does not need to match the
    // constructor. Any value startSession writes into these holders is seen at once by the caller
    // that created them.
    startSession(
      refreshAuthToken = refreshAuthToken,
      onTokenRefreshed = onTokenRefreshed,
      context = context,
      scope = scope,
      statusDelegate = status,
      errorTextDelegate = errorText,
      endedNoticeDelegate = endedNotice,
      feedbackEligibleDelegate = feedbackEligible,
      feedbackDismissedDelegate = feedbackDismissed,
      orbConfigDelegate = orbConfig,
      liveTokenDelegate = liveToken,
      copyStrings = copyStrings,
      tokenClient = tokenClient,
      interviewLanguage = interviewLanguage,
      invitationId = invitationId,
      intent = intent,
      roomNameDelegate = roomName,
      roomDelegate = roomState,
      remoteParticipantDelegate = remoteParticipant,
      hostHasEverJoinedDelegate = hostHasEverJoined,
      agentPublishedStateDelegate = agentPublishedState,
      eventsJobDelegate = eventsJob,
      onBack = onBack,
      hostIsSpeakingDelegate = hostIsSpeaking,
      feedbackSessionKeyDelegate = feedbackSessionKey,
      gson = gson,
      canUndoDelegate = canUndo,
      undoNoticeDelegate = undoNotice,
      lastChangeSummaryDelegate = lastChangeSummary,
    )
  }
}
