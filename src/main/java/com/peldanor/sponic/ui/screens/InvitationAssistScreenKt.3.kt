/*
 * Runs a voice session with the agent Fern in a LiveKit room for one invitation. startSession
 * moves status from Idle through RequestingToken and Connecting to Connected. It fetches a room
 * token with the caller's auth token and retries once after a refresh when the failure looks like
 * an auth problem. Once connected it turns on the microphone, picks the agent participant and
 * collects room events in the composition's coroutine scope, routing assist-topic data and agent
 * navigation packets. All session state is remembered Compose state, and every failure returns
 * status to Idle with errorText set.
 */
package com.peldanor.sponic.ui.screens

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.gson.Gson
import com.peldanor.sponic.model.FernNavCommand
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.parseFernNavPacket
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.push.PushCommand
import com.peldanor.sponic.push.PushCommandBus
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.components.normalizeFernOrbConfig
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * token may be null, and refreshAuthToken returns null when no new token can be had. onBack
 * receives whether the assist was used.
 */
@Composable
fun InvitationAssistScreen(
    invitationId: String,
    interviewLanguage: Language,
    intent: String,
    token: String?,
    copyStrings: Map<String, String>,
    tokenClient: LivekitTokenClient,
    onTokenRefreshed: (String) -> Unit = {},
    refreshAuthToken: suspend () -> String?,
    onBack: (assistUsed: Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }

    // Gates startSession: only Idle lets a session begin, and every failure path sets it back to
    // Idle so the user can retry.
    var status by remember { mutableStateOf(AssistStatus.Idle) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var canUndo by remember { mutableStateOf(false) }
    var undoNotice by remember { mutableStateOf<String?>(null) }
    var lastChangeSummary by remember { mutableStateOf<String?>(null) }
    var endedNotice by remember { mutableStateOf<String?>(null) }
    var feedbackEligible by remember { mutableStateOf(false) }
    var feedbackDismissed by remember { mutableStateOf(false) }

    // Reset to this fallback at each start, then replaced by the server's normalized config once a
    // token response arrives.
    var orbConfig by remember { mutableStateOf(FernOrbConfig.OLD_SERVER_FALLBACK) }

    // Seeded from the token parameter only on first composition, because remember has no key;
    // later changes to that parameter do not reach it, but a refresh inside startSession does.
    var liveToken by remember { mutableStateOf(token) }
    var roomName by remember { mutableStateOf<String?>(null) }
    var room by remember { mutableStateOf<Room?>(null) }
    var remoteParticipant by remember { mutableStateOf<RemoteParticipant?>(null) }
    var hostHasEverJoined by remember { mutableStateOf(false) }
    var agentPublishedState by remember { mutableStateOf<String?>(null) }
    // Holds the room-event collector so a new session can cancel the old one before starting its
    // own.
    var eventsJob by remember { mutableStateOf<Job?>(null) }

    var hostIsSpeaking by remember { mutableStateOf(false) }
    var feedbackSessionKey by remember { mutableStateOf("") }

    suspend fun startSession() {
        // A second call while a token request or connect is in flight returns here, so two rooms
        // are never created at once.
        if (status != AssistStatus.Idle) return
        errorText = null
        endedNotice = null
        feedbackEligible = false
        feedbackDismissed = false
        orbConfig = FernOrbConfig.OLD_SERVER_FALLBACK
        status = AssistStatus.RequestingToken
        // Captured before any suspension so the request and the blank check use the same value
        // even if liveToken changes meanwhile.
        val authTokenForRequest = liveToken
        if (authTokenForRequest.isNullOrBlank()) {
            errorText = t(copyStrings, "mobile.invitation_assist.please_sign_in", "Please sign in to talk to Fern.")
            status = AssistStatus.Idle
            return
        }

        var tokenResult = request(authTokenForRequest)
        if (tokenResult is LivekitTokenClient.Result.Error) {
            // Any one condition triggers a refresh; for example a 403 with errorCode
            // "invalid_token" still refreshes. Only one retry is made, and if refreshAuthToken
            // returns null the first error stands.
            val shouldRefresh = tokenResult.statusCode == 401 ||
                tokenResult.errorCode == "invalid_token" ||
                tokenResult.errorCode == "invalid_google_token" ||
                tokenResult.errorCode == "missing_authorization_bearer"
            if (shouldRefresh) {
                val refreshedToken = refreshAuthToken()
                if (refreshedToken != null) {
                    // Stored locally and passed to the caller so later sessions and other screens
                    // use the refreshed token.
                    liveToken = refreshedToken
                    onTokenRefreshed(refreshedToken)
                    tokenResult = request(refreshedToken)
                }
            }
        }

        val resp = when (tokenResult) {
            is LivekitTokenClient.Result.Error -> {
                // The fallback text's {code} and {message} placeholders come from this map;
                // message falls back to errorCode when the server sent none.
                errorText = t(copyStrings, "mobile.invitation_assist.token_failed",
                    "Couldn't start ({code}): {message}",
                    mapOf("code" to tokenResult.statusCode.toString(),
                        "message" to (tokenResult.message ?: tokenResult.errorCode)))
                status = AssistStatus.Idle
                return
            }
            is LivekitTokenClient.Result.Ok -> tokenResult.response
        }
        roomName = resp.room
        orbConfig = normalizeFernOrbConfig(resp.orb_config)
        status = AssistStatus.Connecting

        // Any one marker counts as an emulator: a "generic" fingerprint, the ranchu hardware name,
        // or a product containing "emulator".
        val isEmulator = Build.FINGERPRINT.contains("generic") ||
                Build.HARDWARE == "ranchu" ||
                Build.PRODUCT.contains("emulator")

        // Emulators get media-type audio output and NoAudioHandler; real devices get default
        // LiveKitOverrides through the elvis below.
        val overrides = if (isEmulator) {
            LiveKitOverrides(
                audioOptions = AudioOptions(
                    audioOutputType = AudioType.MediaAudioType(),
                    audioHandler = NoAudioHandler()
                )
            )
        } else {
            null
        }

        val newRoom = LiveKit.create(
            appContext = context.applicationContext,
            options = RoomOptions(adaptiveStream = true, dynacast = true),
            overrides = overrides ?: LiveKitOverrides()
        )
        // Stored before connecting, so the room is already visible in state while the connect is
        // still pending.
        room = newRoom
        assertSpeakerphone()
        try {
            newRoom.connect(resp.url, resp.token, ConnectOptions(autoSubscribe = true))
            newRoom.localParticipant.setMicrophoneEnabled(true)
            status = AssistStatus.Connected
            assertSpeakerphone()

            // The agent may have joined before the event listener attached; seed it here.
            // Identify Fern by Kind.AGENT with a single-remote fallback.
            val existingRemotes = newRoom.remoteParticipants.values
            // Example: with two remotes and neither of kind AGENT, singleOrNull yields null and no
            // participant is tracked until an event selects one.
            val p = existingRemotes.firstOrNull { it.kind == Participant.Kind.AGENT }
                ?: existingRemotes.singleOrNull()
            if (p != null) {
                remoteParticipant = p
                hostHasEverJoined = true
                syncAgentPublishedState(p)
            }

            // Without this cancel, a collector left over from an earlier session would keep
            // writing into the same state.
            eventsJob?.cancel()
            eventsJob = newRoom.events.events.onEach { e ->
                when (e) {
                    is RoomEvent.Disconnected -> {
                        // Launched in the screen's scope so the state write runs outside the event
                        // flow's own callback.
                        scope.launch {
                            room = null
                            status = AssistStatus.Idle
                            runCatching { newRoom.release() }
                            resetAudioRoute(context)
                            eventsJob?.cancel()
                        }
                    }
                    is RoomEvent.ParticipantConnected -> {
                        // Prefer the AGENT-kind participant; otherwise, if exactly one
                        // remote participant, use it.
                        val participants = newRoom.remoteParticipants.values
                        // Reselects from the whole remote set, not just the newcomer, so a
                        // non-agent joining after the agent does not replace it.
                        val selected = participants.firstOrNull { it.kind == Participant.Kind.AGENT }
                            ?: participants.singleOrNull()
                        if (selected != null) {
                            remoteParticipant = selected
                            hostHasEverJoined = true
                            syncAgentPublishedState(selected)
                        }
                    }
                    is RoomEvent.ParticipantDisconnected -> {
                        // Compared by identity, so only the departure of the tracked participant
                        // clears speaking and published state.
                        if (e.participant === remoteParticipant) {
                            remoteParticipant = null
                            hostIsSpeaking = false
                            agentPublishedState = null
                        }
                    }
                    is RoomEvent.ParticipantAttributesChanged -> {
                        // Attribute changes from any participant other than the tracked remote are
                        // ignored.
                        if (e.participant is RemoteParticipant && e.participant === remoteParticipant) {
                            syncAgentPublishedState(e.participant)
                        }
                    }
                    is RoomEvent.DataReceived -> {
                        // Assist data and app navigation arrive on separate topics; packets on any
                        // other topic are dropped.
                        if (e.topic == "sponic.invitation.assist") {
                            handleAssistData(e.data)
                        } else if (e.topic == "sponic.app.nav") {
                            // Navigation packets count only when the sender is of kind AGENT.
                            if (e.participant?.kind == Participant.Kind.AGENT) {
                                when (val cmd = parseFernNavPacket(e.data)) {
                                    is FernNavCommand.Navigate -> {
                                        // The id joins the route key with a random UUID, such as
                                        // "fernnav-<key>-<uuid>", so repeated navigation to the
                                        // same route still yields distinct commands.
                                        PushCommandBus.submit(
                                            PushCommand(
                                                "navigate",
                                                null,
                                                null,
                                                false,
                                                null,
                                                "fernnav-${cmd.route.key}-${UUID.randomUUID()}",
                                                route = cmd.route.key,
                                                params = cmd.route.params
                                            )
                                        )
                                    }
                                    // Ends the screen by reporting through onBack whether the
                                    // assist was used; mode switches, closing notices and
                                    // unparsable packets do nothing.
                                    FernNavCommand.EndSession -> {
                                        onBack(assistUsed())
                                    }
                                    is FernNavCommand.SwitchInterviewMode,
                                    is FernNavCommand.Closing,
                                    null -> Unit
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }.launchIn(scope)
        } catch (e: Exception) {
            // Covers connect, enabling the microphone and attaching the collector; a failure in
            // any of these returns the screen to Idle.
            android.util.Log.e("InvitationAssist", "connect failed", e)
            errorText = t(copyStrings, "mobile.invitation_assist.couldnt_connect",
                "Couldn't connect: {message}", mapOf("message" to (e.message ?: "unknown error")))
            status = AssistStatus.Idle
            // Wrapped in runCatching so an exception from release cannot skip the audio reset and
            // the clearing of room below.
            runCatching { newRoom.release() }
            resetAudioRoute(context)
            room = null
        }
    }

}
