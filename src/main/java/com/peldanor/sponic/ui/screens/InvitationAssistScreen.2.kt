/*
 * Starts a voice session with the invitation-assist agent, with the RECORD_AUDIO permission as a
 * gate in front of it. startOrRequestMicPermission either launches startSession in the given
 * coroutine scope right away or sets the startAfterMicPermission flag and asks for the permission.
 * onMicPermissionResult takes the boolean result, uses up that flag to decide whether to start,
 * and reports a denial through the error text and status holders. Every MutableState holder is
 * passed through unchanged to startSession, which owns the screen state. The smaller helpers build
 * the token request, route call audio, and copy the agent's published state into screen state.
 */
package com.peldanor.sponic.ui.screens

import android.Manifest
import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.components.fernAgentStateFromAttributes
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Microphone-permission start path and the session helpers of InvitationAssistScreen.
// Members used here that are declared in other parts of the file:
//   fun t(copyStrings: Map<String, String>, key: String, fallback: String, params: Map<String, String>? = null): String
//   private fun setStatus(statusDelegate: MutableState<AssistStatus>, status: AssistStatus)
//   private fun setErrorText(errorTextDelegate: MutableState<String?>, text: String?)
//   internal fun setAgentPublishedState(agentPublishedStateDelegate: MutableState<String?>, value: String?)
//   private fun getStartAfterMicPermission(startAfterMicPermissionDelegate: MutableState<Boolean>): Boolean
//   private fun setStartAfterMicPermission(startAfterMicPermissionDelegate: MutableState<Boolean>, value: Boolean)
//   private fun hasMicPermission(context: Context): Boolean
//   suspend fun startSession(refreshAuthToken: suspend () -> String, onTokenRefreshed: (String) -> Unit, context: Context, scope: CoroutineScope, statusDelegate: MutableState<AssistStatus>, errorTextDelegate: MutableState<String?>, endedNoticeDelegate: MutableState<String?>, feedbackEligibleDelegate: MutableState<Boolean>, feedbackDismissedDelegate: MutableState<Boolean>, orbConfigDelegate: MutableState<FernOrbConfig?>, liveTokenDelegate: MutableState<String?>, copyStrings: Map<String, String>, tokenClient: LivekitTokenClient, interviewLanguage: Language, invitationId: String, intent: String, roomNameDelegate: MutableState<String?>, roomDelegate: MutableState<Room?>, remoteParticipantDelegate: MutableState<RemoteParticipant?>, hostHasEverJoinedDelegate: MutableState<Boolean>, agentPublishedStateDelegate: MutableState<String?>, eventsJobDelegate: MutableState<Job?>, onBack: (Boolean) -> Unit, hostIsSpeakingDelegate: MutableState<Boolean>, feedbackSessionKeyDelegate: MutableState<String>, gson: Gson, canUndoDelegate: MutableState<Boolean>, undoNoticeDelegate: MutableState<String?>, lastChangeSummaryDelegate: MutableState<String?>)

/** Requests a LiveKit token for the invitation-assist agent; used by [startSession]. */
private suspend fun startSessionRequest(
    tokenClient: LivekitTokenClient,
    interviewLanguage: Language,
    invitationId: String,
    intent: String,
    token: String,
): LivekitTokenClient.Result =
    tokenClient.requestToken(
        token,
        "invitation-assist",
        languageCode = interviewLanguage.code,
        invitationId = invitationId,
        intent = intent,
    )

/** Routes call audio to the loudspeaker unless a wired headset or Bluetooth device is in use. */
private fun assertSpeakerphone(isEmulator: Boolean, context: Context) {
    // On an emulator the audio mode and speaker routing are left exactly as they are.
    if (isEmulator) {
        return
    }
    // The audio service is cast to AudioManager directly, so the context must be able to supply
    // that system service.
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The communication mode is set before routing is checked, and it is set even when a headset
    // is connected, so the audio always gets voice-call handling on a device.
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    // A single one of these being true counts as a personal audio device. For example, Bluetooth
    // A2DP on with no wired headset still gives true.
    val hasHeadsetOrBt = am.isWiredHeadsetOn || am.isBluetoothA2dpOn || am.isBluetoothScoOn
    // The speakerphone is only ever switched on here and never switched off. With a headset
    // connected, the previous speakerphone setting stays in place.
    if (!hasHeadsetOrBt) {
        am.isSpeakerphoneOn = true
    }
}

/** Mirrors the agent state published in the participant's attributes. */
private fun syncAgentPublishedState(
    agentPublishedState: MutableState<String?>,
    participant: Participant?,
) {
    // A null participant passes null attributes into the parser. Whatever agent state it finds
    // decides the stored value.
    val state = fernAgentStateFromAttributes(participant?.attributes)
    // The safe call stores null when no agent state is found. Screen state then shows "no
    // published state" rather than keeping a stale value.
    setAgentPublishedState(agentPublishedState, state?.wire)
}

/** Handles the RECORD_AUDIO permission result; starts the session only if a start was waiting on it. */
private fun onMicPermissionResult(
    scope: CoroutineScope,
    startAfterMicPermission: MutableState<Boolean>,
    refreshAuthToken: suspend () -> String,
    onTokenRefreshed: (String) -> Unit,
    context: Context,
    status: MutableState<AssistStatus>,
    errorText: MutableState<String?>,
    endedNoticeText: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    dismissedFeedbackForSession: MutableState<Boolean>,
    orbConfig: MutableState<FernOrbConfig?>,
    liveActivityTokenState: MutableState<String?>,
    copyStrings: Map<String, String>,
    tokenClient: LivekitTokenClient,
    interviewLanguage: Language,
    invitationId: String,
    intent: String,
    currentRoomName: MutableState<String?>,
    currentRoom: MutableState<Room?>,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostHasEverJoined: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    eventsJob: MutableState<Job?>,
    onBack: (Boolean) -> Unit,
    hostIsSpeaking: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String>,
    gson: Gson,
    canUndo: MutableState<Boolean>,
    undoNoticeText: MutableState<String?>,
    lastChangeSummary: MutableState<String?>,
    granted: Boolean,
) {
    // Both conditions must hold to start. A grant that arrives with the flag false does nothing at
    // all: no session starts, and the status and error text stay unchanged.
    if (granted && getStartAfterMicPermission(startAfterMicPermission)) {
        // The flag is cleared before the coroutine launches, so a repeated grant result cannot
        // start a second session.
        setStartAfterMicPermission(startAfterMicPermission, false)
        // startSession suspends, and this result handler is a plain function, so the start runs as
        // a new coroutine in the caller's scope.
        scope.launch {
            // The arguments are forwarded in the same order that startOrRequestMicPermission uses.
            // The two start paths hand startSession identical state.
            startSession(
                refreshAuthToken,
                onTokenRefreshed,
                context,
                scope,
                status,
                errorText,
                endedNoticeText,
                feedbackEligible,
                dismissedFeedbackForSession,
                orbConfig,
                liveActivityTokenState,
                copyStrings,
                tokenClient,
                interviewLanguage,
                invitationId,
                intent,
                currentRoomName,
                currentRoom,
                remoteParticipant,
                hostHasEverJoined,
                agentPublishedState,
                eventsJob,
                onBack,
                hostIsSpeaking,
                feedbackSessionKey,
                gson,
                canUndo,
                undoNoticeText,
                lastChangeSummary,
            )
        }
    } else if (!granted) {
        // A denial also clears the pending start. A later grant only starts a session if a new
        // request sets the flag again.
        setStartAfterMicPermission(startAfterMicPermission, false)
        // The message is looked up by key in copyStrings, and the English fallback is used when
        // the key is absent.
        setErrorText(
            errorText,
            t(
                copyStrings,
                "mobile.invitation_assist.mic_permission_required",
                "Microphone permission is required to talk to Fern.",
            ),
        )
        // The status returns to Idle after the error text is set, so the screen leaves any
        // in-progress state and the user can try again.
        setStatus(status, AssistStatus.Idle)
    }
}

/** Starts the session right away, or asks for the microphone first and starts once it is granted. */
internal fun startOrRequestMicPermission(
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    context: Context,
    startAfterMicPermission: MutableState<Boolean>,
    refreshAuthToken: suspend () -> String,
    onTokenRefreshed: (String) -> Unit,
    status: MutableState<AssistStatus>,
    errorText: MutableState<String?>,
    endedNoticeText: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    dismissedFeedbackForSession: MutableState<Boolean>,
    orbConfig: MutableState<FernOrbConfig?>,
    liveActivityTokenState: MutableState<String?>,
    copyStrings: Map<String, String>,
    tokenClient: LivekitTokenClient,
    interviewLanguage: Language,
    invitationId: String,
    intent: String,
    currentRoomName: MutableState<String?>,
    currentRoom: MutableState<Room?>,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostHasEverJoined: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    eventsJob: MutableState<Job?>,
    onBack: (Boolean) -> Unit,
    hostIsSpeaking: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String>,
    gson: Gson,
    canUndo: MutableState<Boolean>,
    undoNoticeText: MutableState<String?>,
    lastChangeSummary: MutableState<String?>,
) {
    // The permission is checked on every call, not remembered, so a permission revoked in system
    // settings is asked for again.
    if (!hasMicPermission(context)) {
        // The flag must be set before the launcher runs. Otherwise the result handler would see
        // false and ignore the grant.
        setStartAfterMicPermission(startAfterMicPermission, true)
        // The request is asynchronous. The session start, if any, happens later in
        // onMicPermissionResult.
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        // Returning here means that without permission, only the permission result can lead to a
        // session start.
        return
    }
    // When permission is already held, the flag is not touched and the session starts straight
    // away in the given scope.
    scope.launch {
        startSession(
            refreshAuthToken,
            onTokenRefreshed,
            context,
            scope,
            status,
            errorText,
            endedNoticeText,
            feedbackEligible,
            dismissedFeedbackForSession,
            orbConfig,
            liveActivityTokenState,
            copyStrings,
            tokenClient,
            interviewLanguage,
            invitationId,
            intent,
            currentRoomName,
            currentRoom,
            remoteParticipant,
            hostHasEverJoined,
            agentPublishedState,
            eventsJob,
            onBack,
            hostIsSpeaking,
            feedbackSessionKey,
            gson,
            canUndo,
            undoNoticeText,
            lastChangeSummary,
        )
    }
}
