/*
 * The voice session with Fern (Screen.VoiceHost): the onboarding interview (mode "interview") or a
 * gathering room (mode "gathering"), through LiveKit. Start asks for the microphone, waits for a
 * pending interview-language save, fetches a room token from `livekit-token` (refreshing a stale
 * session token once), connects to the room from the token response and turns the microphone on.
 * Status moves Idle → RequestingToken → Connecting → Connected, and every failure returns it to
 * Idle with an error. Room events keep the agent participant, its published state and Fern's data
 * packets (navigation, mode switch, end and closing on `sponic.app.nav`, answer chips, language
 * switch replies) in the screen's state. Stop, or Fern ending the session, releases the room,
 * shows the end-of-session block (SessionAftermath) and, for an interview Fern took part in, hands
 * over to the payoff through onInterviewCompleted. All state lives in this composable as
 * remembered holders; VoiceHostScreenBoxContent draws it and VoiceHostActionFooter holds the
 * start/stop button.
 */
package com.peldanor.sponic.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.core.content.ContextCompat
import com.peldanor.sponic.model.AppRoutes
import com.peldanor.sponic.model.FernNavCommand
import com.peldanor.sponic.model.FernQuestion
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.InterviewSuggestions
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.LiveLanguageSwitch
import com.peldanor.sponic.model.SessionClosing
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.model.parseFernNavPacket
import com.peldanor.sponic.network.LabPersonaClient
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.push.PushCommand
import com.peldanor.sponic.push.PushCommandBus
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.fernAgentStateFromAttributes
import com.peldanor.sponic.ui.components.normalizeFernOrbConfig
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** Where a voice session is: the four states every voice piece switches on. */
internal enum class Status { Idle, RequestingToken, Connecting, Connected }

/** Test tag of the status line under the mic circle. */
internal const val VOICE_HOST_STATUS_TAG = "voice_host.status"

/**
 * The voice screen. [mode] is "interview" or "gathering"; [room] names a gathering room;
 * [autoStart] starts the session (or asks for the microphone) as soon as the screen opens.
 * [onInterviewLanguageChanged] receives the code of a language picked in the session, and
 * [onAbsorbServerInterviewLanguage] the code the server started the session in; [onTextInterviewClick]
 * switches to the text interview; [onInterviewCompleted] runs after an interview Fern took part in.
 */
@Composable
fun VoiceHostScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    mode: String,
    room: String?,
    gatheringLabel: String?,
    autoStart: Boolean,
    interviewType: String,
    entryPoint: String?,
    interviewLanguage: Language,
    debugMode: Boolean,
    showInterviewPrompt: Boolean,
    onTokenRefreshed: (String) -> Unit,
    onInterviewLanguageChanged: (String) -> Unit,
    onAbsorbServerInterviewLanguage: (String?) -> Unit,
    onTextInterviewClick: () -> Unit,
    onTranscriptClick: () -> Unit,
    onFeedbackTextClick: () -> Unit,
    onInterviewCompleted: () -> Unit,
    onBack: () -> Unit,
    awaitInterviewLanguageSettled: suspend () -> Boolean = { true },
    tokenClient: LivekitTokenClient = remember { LivekitTokenClient() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The status gate for every part of the screen. startSession proceeds only from Idle, the
    // BackHandler intercepts only when it is not Idle, and the per-second counter below is keyed
    // on it. Every failure path and markSessionEnded set it back to Idle.
    val status = remember { mutableStateOf(Status.Idle) }
    // Seeded from authToken. startSession also writes here whenever it obtains a refreshed token,
    // so the holder can hold a newer token than the parameter.
    val liveToken = remember { mutableStateOf(authToken) }
    // Only a non-blank authToken replaces the held one. If authToken goes from "abc" to null,
    // liveToken keeps "abc", so a sign-out race does not blank a token the session is still using.
    LaunchedEffect(authToken) { if (!authToken.isNullOrBlank()) liveToken.value = authToken }
    // Set to true only just before the permission dialog is launched. The launcher callback
    // ignores any result while it is false, so a permission result the screen did not ask for
    // never starts a session.
    val startAfterMicPermission = remember { mutableStateOf(false) }
    // A generation counter. startSession increments it and keeps its own copy. stopSession,
    // onDispose and the stop-on-back path increment it again. A start that resumes after a
    // suspension then sees a different number and abandons its work. Example: a start takes
    // attempt 3, the member presses back during the token fetch, the counter becomes 4, and the
    // start returns before touching status.
    val startAttempt = remember { mutableStateOf(0) }
    // Set to true by switchToTextInterview just before it stops the session, so markSessionEnded
    // skips the ended notice, feedback and onInterviewCompleted. It is cleared only at the next
    // start.
    val switchingModality = remember { mutableStateOf(false) }
    // The wire value of Fern's Closing packet. markSessionEnded withholds onInterviewCompleted
    // only when it equals the FAILED outcome's wire; null, meaning no Closing packet arrived,
    // still completes.
    val closingOutcomeWire = remember { mutableStateOf<String?>(null) }
    // A wall-clock millisecond timestamp taken at each start. While it is 0 (before the first
    // start), fernPerfPhase logs nothing.
    val fernPerfT0 = remember { mutableLongStateOf(0L) }
    // One-shot flags, reset on every start, so the agent-ready and first-audio phases are each
    // logged once per attempt even if the agent rejoins.
    val fernPerfAgentReadyDone = remember { mutableStateOf(false) }
    val fernPerfFirstAudioDone = remember { mutableStateOf(false) }
    // errorText and errorCode are set together on token and connect failures. The code is the
    // server's or "connect_failed", and both are cleared at the next start.
    val errorText = remember { mutableStateOf<String?>(null) }
    val errorCode = remember { mutableStateOf<String?>(null) }
    // The end-of-session message. Only markSessionEnded sets it, and only for a session that
    // actually reached Connected.
    val endedNotice = remember { mutableStateOf<String?>(null) }
    // feedbackEligible is derived at session end from hostHasEverJoined and a non-blank
    // feedbackSessionKey. The dismissed and submitted flags are reset at each start so a new
    // session can offer feedback again.
    val feedbackEligible = remember { mutableStateOf(false) }
    val feedbackSessionKey = remember { mutableStateOf<String?>(null) }
    // Holds the server fallback until a token response supplies orb_config, and is reset to it on
    // every start so one session's config never carries into the next.
    val orbConfig = remember { mutableStateOf(FernOrbConfig.OLD_SERVER_FALLBACK) }
    // roomName, displayName and interviewId come straight from the token response. roomName is
    // also used in the "You left {room}" notice.
    val roomName = remember { mutableStateOf<String?>(null) }
    val displayName = remember { mutableStateOf<String?>(null) }
    val debugPrompt = remember { mutableStateOf<InterviewDebugPrompt?>(null) }
    // The language the room currently runs in. It is filled from the token response and updated by
    // a settling language-switch reply. stopSession clears it, but startSession does not reset it.
    val liveSessionLanguage = remember { mutableStateOf<String?>(null) }
    // A language switch that was sent and not yet confirmed. It is cleared by a settling reply, by
    // the 10-second timer in pickInterviewLanguage, or by stopSession.
    val pendingLanguageSwitch = remember { mutableStateOf<String?>(null) }
    val suggestionTray = remember { mutableStateOf(InterviewSuggestions.EMPTY) }
    // The highest suggestion sequence seen so far. It is passed to InterviewSuggestions.next with
    // each packet and kept unchanged when the feed reports no sequence.
    val suggestionLastSeq = remember { mutableStateOf(0L) }
    val fernQuestion = remember { mutableStateOf<FernQuestion.State?>(null) }
    val interviewId = remember { mutableStateOf<String?>(null) }
    val feedbackDismissed = remember { mutableStateOf(false) }
    val feedbackSubmitted = remember { mutableStateOf(false) }
    // The one current Room, or null. Event handlers and the connect catch compare it by identity
    // against the room they were created for, so work belonging to a replaced or released room
    // does nothing.
    val roomState = remember { mutableStateOf<Room?>(null) }
    // The participant treated as Fern. It is cleared when that participant leaves, while
    // hostHasEverJoined stays true for the rest of the session.
    val remoteParticipant = remember { mutableStateOf<RemoteParticipant?>(null) }
    // Becomes true the first time an agent is selected and is reset only at the next start. It is
    // what makes a session eligible for feedback and for onInterviewCompleted.
    val hostHasEverJoined = remember { mutableStateOf(false) }
    val agentPublishedState = remember { mutableStateOf<String?>(null) }
    val hostIsSpeaking = remember { mutableStateOf(false) }
    // Whole seconds the room has been Connected. The keyed effect below resets it on every status
    // change.
    val secondsSinceConnect = remember { mutableIntStateOf(0) }
    val waitingForAgentSeconds = remember { mutableIntStateOf(0) }
    // Millisecond timestamps of the last speech heard from each side, with 0 meaning none yet.
    // markSessionEnded zeroes both.
    val lastUserSpeechAtMillis = remember { mutableLongStateOf(0L) }
    val lastHostSpeechAtMillis = remember { mutableLongStateOf(0L) }
    val micMonitorAttached = remember { mutableStateOf(false) }
    val labPersonas = remember { mutableStateOf<List<LabPersonaClient.Persona>>(emptyList()) }
    val labCurrentId = remember { mutableStateOf<String?>(null) }
    val labPersonaName = remember { mutableStateOf<String?>(null) }
    val fernAvatarUrl = remember { mutableStateOf<String?>(null) }
    val labSheetOpen = remember { mutableStateOf(false) }
    // Tracks a token refresh started from the screen body, which receives this holder and
    // onTokenRefreshedBoth.
    val isRefreshingToken = remember { mutableStateOf(false) }
    // Animated levels for the host and microphone visuals. They are remembered once, so an
    // animation keeps its current value across recompositions.
    val hostLevel = remember { Animatable(0f) }
    val micLevel = remember { Animatable(0f) }
    // These three are plain atomics rather than snapshot state. They are shared by the three
    // collectors launched below, animateMicLevel and VoiceHostWaitingLoop, and writing an
    // AtomicInteger causes no recomposition.
    val micBufferLevelPercent = remember { AtomicInteger(0) }
    val micParticipantLevelPercent = remember { AtomicInteger(0) }
    val micSpeakingLevelPercent = remember { AtomicInteger(0) }

    // A blank room counts as none. Downstream it travels as "" and the token request turns "" back
    // into a missing room.
    val explicitRoom = room?.takeIf { it.isNotBlank() }
    // A null entry point becomes "". The token request turns it back into null, so null and blank
    // mean the same thing.
    val entry = entryPoint.orEmpty()
    // Who the member joins: the gathering's label, or Fern in an interview.
    val resolvedGatheringLabel = gatheringLabel?.takeIf { it.isNotBlank() }
        ?: if (mode == "interview") "Fern" else explicitRoom ?: t(copyStrings, "mobile.voice.gathering_title", "Gathering")
    // Language picks made inside the session go straight to the caller's handler, which stores the
    // member's interview language.
    val onLanguageCode: (String) -> Unit = onInterviewLanguageChanged
    // Adapts the single-argument onTokenRefreshed to the two-argument shape the screen body
    // expects, dropping the second value.
    val onTokenRefreshedBoth: (String, String?) -> Unit = { token, _ -> onTokenRefreshed(token) }
    // Session callbacks are captured when a start begins and can outlive this composition. They
    // call { currentOnBack.value() } so they always reach the latest onBack, not the one from the
    // composition that started them.
    val currentOnBack = rememberUpdatedState(onBack)

    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!startAfterMicPermission.value) return@rememberLauncherForActivityResult
        // Cleared before the grant is checked, so a denied result also uses up the pending start
        // and a later stray result is ignored.
        startAfterMicPermission.value = false
        // On denial status stays Idle and only the explanation is shown. Pressing Start again asks
        // for the permission again.
        if (!granted) {
            errorText.value = t(copyStrings, "mobile.voice.mic_denied", "Fern needs the microphone to talk with you.")
            return@rememberLauncherForActivityResult
        }
        // The start runs in the screen's remembered scope, so it is cancelled when the screen
        // leaves composition. onAbsorbServerInterviewLanguage is passed through unwrapped, so it
        // can receive null.
        scope.launch {
            micPermissionStart(
                awaitInterviewLanguageSettled, tokenClient, mode, explicitRoom.orEmpty(), interviewLanguage,
                interviewType, debugMode, entry, refreshAuthToken, context, scope, status, startAttempt,
                switchingModality, closingOutcomeWire, fernPerfT0, fernPerfAgentReadyDone, fernPerfFirstAudioDone,
                errorText, errorCode, endedNotice, feedbackEligible, feedbackSessionKey, orbConfig, copyStrings,
                liveToken, roomName, displayName, debugPrompt, onAbsorbServerInterviewLanguage, liveSessionLanguage,
                pendingLanguageSwitch, suggestionTray, suggestionLastSeq, fernQuestion, interviewId, feedbackDismissed,
                feedbackSubmitted, roomState, remoteParticipant, hostHasEverJoined, agentPublishedState,
                { currentOnBack.value() }, onInterviewCompleted, hostIsSpeaking, secondsSinceConnect,
                waitingForAgentSeconds, lastUserSpeechAtMillis, lastHostSpeechAtMillis, micMonitorAttached,
                onTextInterviewClick, onLanguageCode,
            )
        }
    }

    // Opening with autoStart begins the session once, as the Start button would.
    LaunchedEffect(Unit) {
        // This is checked once when the screen enters composition. Because the key is Unit, a
        // token or an Idle status that only appears later does not auto-start.
        if (autoStart && status.value == Status.Idle && !liveToken.value.isNullOrBlank()) {
            // Goes through the same permission check as the Start button, so a missing microphone
            // permission shows the system dialog instead of starting.
            `VoiceHostScreen$startOrRequestMicPermission`(
                micPermissionLauncher, scope, context, startAfterMicPermission, awaitInterviewLanguageSettled,
                tokenClient, mode, explicitRoom, interviewLanguage, interviewType, debugMode, entry, refreshAuthToken,
                status, startAttempt, switchingModality, closingOutcomeWire, fernPerfT0, fernPerfAgentReadyDone,
                fernPerfFirstAudioDone, errorText, errorCode, endedNotice, feedbackEligible, feedbackSessionKey,
                orbConfig, copyStrings, liveToken, roomName, displayName, debugPrompt,
                { code -> onAbsorbServerInterviewLanguage(code) }, liveSessionLanguage, pendingLanguageSwitch,
                suggestionTray, suggestionLastSeq, fernQuestion, interviewId, feedbackDismissed, feedbackSubmitted,
                roomState, remoteParticipant, hostHasEverJoined, agentPublishedState, { currentOnBack.value() },
                onInterviewCompleted, hostIsSpeaking, secondsSinceConnect, waitingForAgentSeconds,
                lastUserSpeechAtMillis, lastHostSpeechAtMillis, micMonitorAttached, onTextInterviewClick, onLanguageCode,
            )
        }
    }

    // Leaving the screen leaves the room; nothing else is reported.
    DisposableEffect(Unit) {
        onDispose {
            // Bumping the attempt makes a start still waiting on the token or on connect drop its
            // room when it resumes.
            startAttempt.value += 1
            // release() is wrapped in runCatching so a failing release cannot stop the holder
            // being cleared or the audio route being reset.
            roomState.value?.let { runCatching { it.release() } }
            roomState.value = null
            // Puts audio back in normal mode with the loudspeaker off, because leaving the screen
            // skips markSessionEnded, which would otherwise do this.
            resetVoiceAudioRoute(context)
        }
    }

    // Seconds since the room connected, for the status line.
    LaunchedEffect(status.value) {
        // Any status change, including Connected → Idle, restarts this effect, so the counter
        // starts from 0 and the old loop is cancelled.
        secondsSinceConnect.intValue = 0
        if (status.value != Status.Connected) return@LaunchedEffect
        // The loop ends only by cancellation, which happens when status changes. Example: a
        // session that stays Connected for 3.5 s shows 3.
        while (true) {
            delay(1_000)
            secondsSinceConnect.intValue += 1
        }
    }

    // Receives the same holders the session writes, so changes to the agent, its published state
    // and status reach it as snapshot state.
    VoiceHostRemoteParticipantEffect(
        hostLevel, remoteParticipant, fernPerfT0, status, agentPublishedState, hostIsSpeaking,
        fernPerfFirstAudioDone, mode, interviewType, lastHostSpeechAtMillis, waitingForAgentSeconds,
    )
    // Receives the three atomic mic levels together with the speech timestamps and waiting counter
    // that the session also resets.
    VoiceHostWaitingLoop(
        status, hostHasEverJoined, micBufferLevelPercent, micParticipantLevelPercent, micSpeakingLevelPercent,
        lastUserSpeechAtMillis, waitingForAgentSeconds, hostIsSpeaking, lastHostSpeechAtMillis,
    )
    // Read during composition, so a new room or a cleared room changes the key of the effect
    // below.
    val localParticipant = roomState.value?.localParticipant
    // A new room or a status change cancels all three collectors, because they are children of
    // this effect's coroutine, and starts them again against the current participant, which is
    // null when there is no room.
    LaunchedEffect(localParticipant, status.value) {
        launch { monitorMicLevel(localParticipant, micBufferLevelPercent, status, micMonitorAttached) }
        launch { collectParticipantLevel(localParticipant, micParticipantLevelPercent, status, micMonitorAttached) }
        launch { collectSpeakingLevel(localParticipant, micSpeakingLevelPercent, status) }
        // Runs in the effect's own coroutine after the three collectors are launched, and ends
        // with the effect.
        animateMicLevel(
            localParticipant, micLevel, micBufferLevelPercent, micParticipantLevelPercent, micSpeakingLevelPercent,
            status,
        )
    }
    // The persona picker needs the Lab list; only Lab accounts get one.
    LaunchedEffect(liveToken.value, mode) {
        // Runs again whenever liveToken changes, such as after a refresh. Gathering mode never
        // loads personas.
        if (mode == "interview") refreshLabPersonas(liveToken, labPersonas, labCurrentId, labPersonaName, fernAvatarUrl)
    }

    // While a session is starting or running, system back stops the session instead of leaving.
    // When Idle, back is not intercepted. The top bar's arrow calls onBack directly, and onDispose
    // then releases any room.
    BackHandler(enabled = status.value != Status.Idle) {
        // This takes the same path as a Stop, so a connected session still shows the ended block
        // and may call onInterviewCompleted.
        `VoiceHostScreen$stopSession`(
            status, roomState, startAttempt, liveSessionLanguage, pendingLanguageSwitch, suggestionTray,
            suggestionLastSeq, mode, interviewType, onInterviewCompleted, roomName, hostHasEverJoined,
            closingOutcomeWire, switchingModality, context, fernPerfT0, remoteParticipant, hostIsSpeaking,
            agentPublishedState, secondsSinceConnect, waitingForAgentSeconds, lastUserSpeechAtMillis,
            lastHostSpeechAtMillis, micMonitorAttached, fernQuestion, copyStrings, endedNotice, feedbackEligible,
            feedbackSessionKey,
        )
    }

    // Returns the body that the BoxWithConstraints below invokes with its own scope as receiver.
    // Every holder is passed through, so the body reads and writes the same state as the session.
    val content = VoiceHostScreenBoxContent(
        mode, interviewType, debugMode, topBarActions, interviewLanguage, resolvedGatheringLabel,
        showInterviewPrompt, roomState, status, micMonitorAttached, remoteParticipant, fernPerfT0,
        agentPublishedState, hostIsSpeaking, fernPerfFirstAudioDone, lastHostSpeechAtMillis, waitingForAgentSeconds,
        hostHasEverJoined, lastUserSpeechAtMillis, roomName, liveSessionLanguage, copyStrings, scope, liveToken,
        labPersonas, labCurrentId, labPersonaName, fernAvatarUrl, labSheetOpen, orbConfig, secondsSinceConnect,
        context, onTokenRefreshedBoth, isRefreshingToken, errorText, errorCode, explicitRoom, refreshAuthToken,
        onFeedbackTextClick, onTranscriptClick, endedNotice, interviewId, feedbackSessionKey, feedbackEligible,
        feedbackDismissed, feedbackSubmitted, debugPrompt, suggestionTray, fernQuestion, onLanguageCode,
        pendingLanguageSwitch, onTextInterviewClick, closingOutcomeWire, onInterviewCompleted, micPermissionLauncher,
        awaitInterviewLanguageSettled, tokenClient, entry, onAbsorbServerInterviewLanguage, { currentOnBack.value() },
        switchingModality, startAttempt, suggestionLastSeq, startAfterMicPermission, fernPerfAgentReadyDone,
        displayName, hostLevel, micLevel,
    )
    // The gathering title falls back through gatheringLabel, the explicit room and the copy
    // default, as resolvedGatheringLabel does.
    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = if (mode == "interview") {
                    t(copyStrings, "mobile.voice.interview_title", "Talk with Fern")
                } else {
                    resolvedGatheringLabel
                },
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The content description uses the same copy lookup as the rest of the
                        // screen, so the back label follows copyStrings.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t(copyStrings, "mobile.common.back", "Back"))
                    }
                },
            )
        },
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding)) {
            content(this)
        }
    }
}

/** The start button's label: joining the gathering, or Fern in an interview. */
@Composable
internal fun RowScope.VoiceHostActionFooterLabel(resolvedGatheringLabel: String, copyStrings: Map<String, String>) {
    // Gives the start button the same label that joining a gathering uses elsewhere.
    JoinGatheringButtonLabel(resolvedGatheringLabel, copyStrings)
}

/** The stop button's label. */
@Composable
internal fun RowScope.VoiceHostActionFooterOutlined(copyStrings: Map<String, String>) {
    EndButtonLabel(copyStrings)
}

/** The voice screens' copy lookup, with {name} placeholders filled from [args]. */
internal fun voiceHostString(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
    args: Map<String, String> = emptyMap(),
): String = copyText(copyStrings, key, args, fallback)

/** The thanks line shown once an interview has ended. */
@Composable
internal fun InterviewCompleteThanks(copyStrings: Map<String, String>) {
    // Full-width and centred, so the thanks line wraps evenly under the mic circle.
    Text(
        text = t(copyStrings, "mobile.voice.interview_thanks", "Thanks for talking with Fern! She’s putting together what she learned."),
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Logs a shown session error together with its server code, so support can match a screenshot to
 * the server's logs. Runs as the error's effect; the holder keeps the code.
 */
internal fun MutableState<String?>.showErrorCodeEffect(context: Context, error: String) {
    // The holder's own value is the code. If it is null or blank, nothing is logged, so errors
    // without a server code stay out of the log.
    val code = value?.takeIf { it.isNotBlank() } ?: return
    // Logged at warning level under the VoiceHost tag, with the code first.
    Log.w("VoiceHost", "session error code=$code on ${context.packageName}: $error")
}

/** Logs one phase of the Fern session timing, in ms since the start of the attempt. */
internal fun fernPerfPhase(fernPerfT0: MutableLongState, mode: String, interviewType: String, phase: String) {
    // t0 is 0 before any start, and then nothing is logged.
    val t0 = fernPerfT0.longValue
    if (t0 <= 0L) return
    // Example: t0 = 1000 and now = 1450 gives "fern:token +450ms mode=interview type=…". Every
    // phase is measured from the same start, so phases accumulate rather than giving each step's
    // own duration.
    Log.i("FernPerf", "$phase +${System.currentTimeMillis() - t0}ms mode=$mode type=$interviewType")
}

/**
 * The Start button: starts the session when the microphone may be used, otherwise asks for it and
 * starts once it is granted (startAfterMicPermission).
 */
internal fun `VoiceHostScreen$startOrRequestMicPermission`(
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    context: Context,
    startAfterMicPermission: MutableState<Boolean>,
    awaitInterviewLanguageSettled: suspend () -> Boolean,
    tokenClient: LivekitTokenClient,
    mode: String,
    explicitRoom: String?,
    interviewLanguage: Language?,
    interviewType: String,
    debugMode: Boolean,
    entryPoint: String,
    refreshAuthToken: (suspend () -> String?)?,
    status: MutableState<Status>,
    startAttempt: MutableState<Int>,
    switchingModality: MutableState<Boolean>,
    closingOutcomeWire: MutableState<String?>,
    fernPerfT0: MutableLongState,
    fernPerfAgentReadyDone: MutableState<Boolean>,
    fernPerfFirstAudioDone: MutableState<Boolean>,
    errorText: MutableState<String?>,
    errorCode: MutableState<String?>,
    endedNotice: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String?>,
    orbConfig: MutableState<FernOrbConfig>,
    copyStrings: Map<String, String>,
    liveToken: MutableState<String?>,
    roomName: MutableState<String?>,
    displayName: MutableState<String?>,
    debugPrompt: MutableState<InterviewDebugPrompt?>,
    onAbsorbServerInterviewLanguage: (String) -> Unit,
    liveSessionLanguage: MutableState<String?>,
    pendingLanguageSwitch: MutableState<String?>,
    suggestionTray: MutableState<InterviewSuggestions.Tray>,
    suggestionLastSeq: MutableState<Long>,
    fernQuestion: MutableState<FernQuestion.State?>,
    interviewId: MutableState<String?>,
    feedbackDismissed: MutableState<Boolean>,
    feedbackSubmitted: MutableState<Boolean>,
    room: MutableState<Room?>,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostHasEverJoined: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    onBack: () -> Unit,
    onInterviewCompleted: () -> Unit,
    hostIsSpeaking: MutableState<Boolean>,
    secondsSinceConnect: MutableIntState,
    waitingForAgentSeconds: MutableIntState,
    lastUserSpeechAtMillis: MutableLongState,
    lastHostSpeechAtMillis: MutableLongState,
    micMonitorAttached: MutableState<Boolean>,
    onTextInterviewClick: () -> Unit,
    onInterviewLanguageChanged: (String) -> Unit,
) {
    // The permission is checked at every press, so one revoked in settings is asked for again.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) {
        // Set before the dialog opens, so the launcher callback knows this result should start a
        // session.
        startAfterMicPermission.value = true
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // With no interview language the press does nothing and shows no error.
    val language = interviewLanguage ?: return
    scope.launch {
        // A missing refresher becomes one that yields null, so a rejected token cannot be retried.
        // The language callback is wrapped so a null server language never reaches
        // onAbsorbServerInterviewLanguage.
        micPermissionStart(
            awaitInterviewLanguageSettled, tokenClient, mode, explicitRoom.orEmpty(), language, interviewType,
            debugMode, entryPoint, refreshAuthToken ?: { null }, context, scope, status, startAttempt,
            switchingModality, closingOutcomeWire, fernPerfT0, fernPerfAgentReadyDone, fernPerfFirstAudioDone,
            errorText, errorCode, endedNotice, feedbackEligible, feedbackSessionKey, orbConfig, copyStrings,
            liveToken, roomName, displayName, debugPrompt, { code -> code?.let(onAbsorbServerInterviewLanguage) },
            liveSessionLanguage, pendingLanguageSwitch, suggestionTray, suggestionLastSeq, fernQuestion, interviewId,
            feedbackDismissed, feedbackSubmitted, room, remoteParticipant, hostHasEverJoined, agentPublishedState,
            onBack, onInterviewCompleted, hostIsSpeaking, secondsSinceConnect, waitingForAgentSeconds,
            lastUserSpeechAtMillis, lastHostSpeechAtMillis, micMonitorAttached, onTextInterviewClick,
            onInterviewLanguageChanged,
        )
    }
}

/**
 * Runs one voice session start: token, room, microphone, events. A second call while a start or a
 * session is under way returns at once. A stop during the start (startAttempt moves on) drops the
 * half-made session.
 */
internal suspend fun startSession(
    awaitInterviewLanguageSettled: suspend () -> Boolean,
    tokenClient: LivekitTokenClient,
    mode: String,
    explicitRoom: String,
    interviewLanguage: Language,
    interviewType: String,
    debugMode: Boolean,
    entryPoint: String,
    refreshAuthToken: suspend () -> String?,
    context: Context,
    scope: CoroutineScope,
    status: MutableState<Status>,
    startAttempt: MutableState<Int>,
    switchingModality: MutableState<Boolean>,
    closingOutcomeWire: MutableState<String?>,
    fernPerfT0: MutableLongState,
    fernPerfAgentReadyDone: MutableState<Boolean>,
    fernPerfFirstAudioDone: MutableState<Boolean>,
    errorText: MutableState<String?>,
    errorCode: MutableState<String?>,
    endedNotice: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String?>,
    orbConfig: MutableState<FernOrbConfig>,
    copyStrings: Map<String, String>,
    liveToken: MutableState<String?>,
    roomName: MutableState<String?>,
    displayName: MutableState<String?>,
    debugPrompt: MutableState<InterviewDebugPrompt?>,
    onAbsorbServerInterviewLanguage: (String?) -> Unit,
    liveSessionLanguage: MutableState<String?>,
    pendingLanguageSwitch: MutableState<String?>,
    suggestionTray: MutableState<InterviewSuggestions.Tray>,
    suggestionLastSeq: MutableState<Long>,
    fernQuestion: MutableState<FernQuestion.State?>,
    interviewId: MutableState<String?>,
    feedbackDismissed: MutableState<Boolean>,
    feedbackSubmitted: MutableState<Boolean>,
    room: MutableState<Room?>,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostHasEverJoined: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    onBack: () -> Unit,
    onInterviewCompleted: () -> Unit,
    hostIsSpeaking: MutableState<Boolean>,
    secondsSinceConnect: MutableIntState,
    waitingForAgentSeconds: MutableIntState,
    lastUserSpeechAtMillis: MutableLongState,
    lastHostSpeechAtMillis: MutableLongState,
    micMonitorAttached: MutableState<Boolean>,
    onTextInterviewClick: (() -> Unit)?,
    onInterviewLanguageChanged: ((String) -> Unit)?,
) {
    // Status becomes RequestingToken below, before the first suspension, so a second call made
    // while the first is waiting returns here.
    if (status.value != Status.Idle) return
    // The number is increased, then captured. Any later increase by a stop or by onDispose marks
    // this start as abandoned.
    startAttempt.value += 1
    val attempt = startAttempt.value
    // Clears everything the previous session left behind — errors, the ended notice, feedback,
    // chips, the Fern question and the agent — so the new attempt starts blank.
    errorText.value = null
    errorCode.value = null
    endedNotice.value = null
    feedbackEligible.value = false
    feedbackDismissed.value = false
    feedbackSubmitted.value = false
    feedbackSessionKey.value = null
    closingOutcomeWire.value = null
    switchingModality.value = false
    debugPrompt.value = null
    interviewId.value = null
    suggestionTray.value = InterviewSuggestions.EMPTY
    suggestionLastSeq.value = 0L
    fernQuestion.value = null
    hostHasEverJoined.value = false
    agentPublishedState.value = null
    orbConfig.value = FernOrbConfig.OLD_SERVER_FALLBACK
    // Starts the timing clock used by every fern:* phase of this attempt.
    fernPerfT0.longValue = System.currentTimeMillis()
    fernPerfAgentReadyDone.value = false
    fernPerfFirstAudioDone.value = false
    status.value = Status.RequestingToken

    // The interview runs in the language the member picked, so a save still in flight must land.
    if (!awaitInterviewLanguageSettled()) {
        // A language save that did not land stops the start here. Status goes back to Idle with
        // the save error and no token is requested.
        errorText.value = t(
            copyStrings,
            "mobile.settings.interview_language.save_failed",
            "Couldn't save that — check your connection and try again.",
        )
        status.value = Status.Idle
        return
    }
    // Prefers the held token and refreshes only when it is null or blank. A refreshed token is
    // stored so later requests and the screen reuse it. Example: liveToken "" and a refresh
    // returning "abc" makes both the token and liveToken "abc".
    var token = liveToken.value?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.also { liveToken.value = it }
    // With no token even after a refresh, this start ends at Idle with a sign-in prompt.
    if (token.isNullOrBlank()) {
        errorText.value = t(copyStrings, "mobile.voice.please_sign_in", "Please sign in to talk to Fern.")
        status.value = Status.Idle
        return
    }
    // A local helper so the retry below sends the same parameters with only the bearer changed. A
    // blank room or entry point is sent as null.
    suspend fun request(bearer: String) = tokenClient.requestToken(
        bearer,
        mode = mode,
        room = explicitRoom.takeIf { it.isNotBlank() },
        interviewLanguage = interviewLanguage.code,
        interviewType = interviewType,
        debug = debugMode,
        entryPoint = entryPoint.takeIf { it.isNotBlank() },
    )
    // One retry, and only for a 401 or one of the three authorization error codes, and only when
    // the refresh yields a non-blank token. The second result is used whatever it is, so a second
    // 401 becomes the shown error.
    var tokenResult = request(token)
    if (tokenResult is LivekitTokenClient.Result.Error &&
        (tokenResult.statusCode == 401 || tokenResult.errorCode == "invalid_token" ||
            tokenResult.errorCode == "invalid_google_token" || tokenResult.errorCode == "missing_authorization_bearer")
    ) {
        val fresh = refreshAuthToken()?.takeIf { it.isNotBlank() }
        if (fresh != null) {
            token = fresh
            liveToken.value = fresh
            tokenResult = request(fresh)
        }
    }
    // A stop during the token fetch has already set Idle and cleared state. Returning here keeps
    // this start from overwriting that.
    if (startAttempt.value != attempt) return
    val resp = when (tokenResult) {
        is LivekitTokenClient.Result.Error -> {
            // The server's error code is kept for showErrorCodeEffect. The visible text fills
            // {code} with the HTTP status and {message} with the server message, or with the error
            // code when the message is null.
            errorCode.value = tokenResult.errorCode
            errorText.value = t(
                copyStrings,
                "mobile.voice.token_failed",
                "Couldn't start ({code}): {message}",
                mapOf("code" to tokenResult.statusCode.toString(), "message" to (tokenResult.message ?: tokenResult.errorCode)),
            )
            status.value = Status.Idle
            return
        }
        is LivekitTokenClient.Result.Ok -> tokenResult.response
    }
    // The token phase is logged only after the abandoned-attempt check, so a stopped start never
    // logs it.
    fernPerfPhase(fernPerfT0, mode, interviewType, "fern:token")
    roomName.value = resp.room
    displayName.value = resp.name
    interviewId.value = resp.interview_id
    // The feedback key is the room name. A response without a room leaves the session ineligible
    // for feedback.
    feedbackSessionKey.value = resp.room
    debugPrompt.value = resp.debug_prompt
    orbConfig.value = normalizeFernOrbConfig(resp.orb_config)
    // The server's language wins. The picked language is used only when the response has none.
    liveSessionLanguage.value = resp.interview_language ?: interviewLanguage.code
    // Called with the raw server value, which can be null; the Start path's wrapper drops nulls.
    onAbsorbServerInterviewLanguage(resp.interview_language)
    status.value = Status.Connecting

    // Built on the application context rather than the screen's, with adaptive stream and dynacast
    // turned on.
    val newRoom = LiveKit.create(
        appContext = context.applicationContext,
        options = RoomOptions(adaptiveStream = true, dynacast = true),
        overrides = LiveKitOverrides(),
    )
    // Stored before connecting, so a stop during connect releases this room, and the identity
    // checks below can tell that it is no longer current.
    room.value = newRoom
    // Speaker routing is set before connecting. The catch and markSessionEnded both undo it.
    useSpeakerForVoice(context)
    try {
        // Suspends until the room is joined. Any exception thrown here or in the steps after it
        // lands in the catch below.
        newRoom.connect(resp.url, resp.token, ConnectOptions(autoSubscribe = true))
        // A stop during connect has already released this room through the holder. It is released
        // again, inside runCatching, and the start returns without changing status.
        if (startAttempt.value != attempt) {
            runCatching { newRoom.release() }
            return
        }
        // The microphone is turned on before status says Connected. If enabling it throws, the
        // catch sets the session back to Idle.
        newRoom.localParticipant.setMicrophoneEnabled(true)
        status.value = Status.Connected
        fernPerfPhase(fernPerfT0, mode, interviewType, "fern:connected")

        // The agent may be in the room already; otherwise ParticipantConnected brings it.
        fun selectAgent() {
            // Prefers a participant of kind AGENT and otherwise takes the only remote participant.
            // With two non-agent participants, or none, no one is selected.
            val remotes = newRoom.remoteParticipants.values
            val agent = remotes.firstOrNull { it.kind == Participant.Kind.AGENT } ?: remotes.singleOrNull() ?: return
            remoteParticipant.value = agent
            hostHasEverJoined.value = true
            // The agent's published state comes from its attributes, and is null when none can be
            // read.
            agentPublishedState.value = fernAgentStateFromAttributes(agent.attributes)?.wire
            // Guarded so later ParticipantConnected events do not log agent_ready again.
            if (!fernPerfAgentReadyDone.value) {
                fernPerfAgentReadyDone.value = true
                fernPerfPhase(fernPerfT0, mode, interviewType, "fern:agent_ready")
            }
        }
        // Covers an agent that joined before this client connected.
        selectAgent()

        // Fern's end command reuses the same stop as the button, so it also shows the ended block
        // and may complete the interview.
        val stop: () -> Unit = {
            `VoiceHostScreen$stopSession`(
                status, room, startAttempt, liveSessionLanguage, pendingLanguageSwitch, suggestionTray,
                suggestionLastSeq, mode, interviewType, onInterviewCompleted, roomName, hostHasEverJoined,
                closingOutcomeWire, switchingModality, context, fernPerfT0, remoteParticipant, hostIsSpeaking,
                agentPublishedState, secondsSinceConnect, waitingForAgentSeconds, lastUserSpeechAtMillis,
                lastHostSpeechAtMillis, micMonitorAttached, fernQuestion, copyStrings, endedNotice, feedbackEligible,
                feedbackSessionKey,
            )
        }
        // Events from a room that is no longer the current one are ignored. The collector is also
        // cancelled once the holder changes, as set up below.
        newRoom.events.events.onEach { e ->
            if (room.value !== newRoom) return@onEach
            when (e) {
                // The server or the network ended the room: release it and end the session.
                is RoomEvent.Disconnected -> releaseOnDisconnect(
                    newRoom, room, mode, interviewType, onInterviewCompleted, roomName, hostHasEverJoined,
                    closingOutcomeWire, switchingModality, context, status, fernPerfT0, remoteParticipant,
                    hostIsSpeaking, agentPublishedState, secondsSinceConnect, waitingForAgentSeconds,
                    lastUserSpeechAtMillis, lastHostSpeechAtMillis, micMonitorAttached, fernQuestion, copyStrings,
                    endedNotice, feedbackEligible, feedbackSessionKey,
                )
                is RoomEvent.ParticipantConnected -> selectAgent()
                is RoomEvent.ParticipantDisconnected -> if (e.participant === remoteParticipant.value) {
                    // Only the selected participant's departure clears Fern. hostHasEverJoined
                    // stays true, so feedback and completion still apply.
                    remoteParticipant.value = null
                    hostIsSpeaking.value = false
                    agentPublishedState.value = null
                }
                is RoomEvent.ParticipantAttributesChanged -> if (e.participant === remoteParticipant.value) {
                    // Attribute changes from any other participant are ignored.
                    agentPublishedState.value = fernAgentStateFromAttributes(e.participant.attributes)?.wire
                }
                is RoomEvent.DataReceived -> when (e.topic) {
                    InterviewSuggestions.TOPIC -> {
                        // Each packet is merged into the current tray with the last sequence seen,
                        // so the feed can drop repeated or out-of-order batches.
                        val feed = InterviewSuggestions.next(suggestionTray.value, suggestionLastSeq.value, e.data)
                        suggestionTray.value = feed.tray
                        // A packet without a sequence keeps the previous one.
                        suggestionLastSeq.value = feed.lastSeq ?: suggestionLastSeq.value
                    }
                    LiveLanguageSwitch.TOPIC -> {
                        // The reply is matched against the pending switch. Only a settling
                        // resolution clears the pending switch, and it updates the live language
                        // only when it names one.
                        val resolution = LiveLanguageSwitch.resolve(LiveLanguageSwitch.parseSwitched(e.data), pendingLanguageSwitch.value)
                        if (resolution.settle) {
                            pendingLanguageSwitch.value = null
                            resolution.language?.let { liveSessionLanguage.value = it }
                        }
                    }
                    // Navigation packets are obeyed only when the sender is of kind AGENT; the
                    // same topic from anyone else is ignored.
                    AppRoutes.NAV_TOPIC -> if (e.participant?.kind == Participant.Kind.AGENT) {
                        // A random UUID makes each command's id distinct, even for two packets
                        // that name the same route.
                        when (val cmd = parseFernNavPacket(e.data)) {
                            is FernNavCommand.Navigate -> PushCommandBus.submit(
                                PushCommand(
                                    "navigate", null, null, false, null,
                                    "fernnav-${cmd.route.key}-${UUID.randomUUID()}",
                                    pageKey = cmd.route.key,
                                    pageParams = cmd.route.params,
                                ),
                            )
                            is FernNavCommand.SwitchInterviewMode -> if (cmd.mode == "text" && onTextInterviewClick != null) {
                                // Only a switch to "text" is acted on, and only when a
                                // text-interview callback exists. Any other mode is ignored.
                                switchToTextInterview(
                                    onTextInterviewClick, switchingModality, status, room, startAttempt,
                                    liveSessionLanguage, pendingLanguageSwitch, suggestionTray, suggestionLastSeq, mode,
                                    interviewType, onInterviewCompleted, roomName, hostHasEverJoined, closingOutcomeWire,
                                    context, fernPerfT0, remoteParticipant, hostIsSpeaking, agentPublishedState,
                                    secondsSinceConnect, waitingForAgentSeconds, lastUserSpeechAtMillis,
                                    lastHostSpeechAtMillis, micMonitorAttached, fernQuestion, copyStrings, endedNotice,
                                    feedbackEligible, feedbackSessionKey,
                                )
                            }
                            // Handled the same way as the member pressing Stop.
                            FernNavCommand.EndSession -> stop()
                            is FernNavCommand.Closing -> closingOutcomeWire.value = cmd.outcome.wire
                            // A packet that cannot be parsed is ignored.
                            null -> Unit
                        }
                    }
                    else -> Unit
                }
                else -> Unit
            }
        }.launchIn(scope).also { job ->
            // The collector ends once this room is no longer the session's room.
            scope.launch {
                // Suspends until the holder holds anything other than this room: null after a
                // stop, a disconnect or onDispose, or a newer room.
                snapshotFlow { room.value }.first { it !== newRoom }
                // Cancels the event collector, so a released room's events stop flowing.
                job.cancel()
            }
        }
    } catch (e: Exception) {
        // Any exception from connect or from the steps after it ends up here.
        Log.e("VoiceHost", "connect failed", e)
        // The UI is reset only if this room is still current. After a stop or onDispose the holder
        // has already moved on, and only the release and audio reset below run.
        if (room.value === newRoom) {
            errorCode.value = "connect_failed"
            errorText.value = t(
                copyStrings,
                "mobile.voice.couldnt_connect",
                "Couldn't connect: {message}",
                mapOf("message" to (e.message ?: "unknown error")),
            )
            status.value = Status.Idle
            room.value = null
        }
        // Release and the audio reset run in every case, so a failed or abandoned connect never
        // keeps the room or the speaker route.
        runCatching { newRoom.release() }
        resetVoiceAudioRoute(context)
    }
}

/**
 * Ends the session on Stop, on Fern's end command or when leaving for the text interview: a start
 * still under way is abandoned, the room is released, the live language switch and answer chips
 * are cleared, and markSessionEnded finishes the rest.
 */
internal fun `VoiceHostScreen$stopSession`(
    status: MutableState<Status>,
    room: MutableState<Room?>,
    startAttempt: MutableState<Int>,
    liveSessionLanguage: MutableState<String?>,
    pendingLanguageSwitch: MutableState<String?>,
    suggestionTray: MutableState<InterviewSuggestions.Tray>,
    suggestionLastSeq: MutableState<Long>,
    mode: String?,
    interviewType: String?,
    onInterviewCompleted: () -> Unit,
    roomName: MutableState<String?>,
    hostHasEverJoined: MutableState<Boolean>,
    closingOutcomeWire: MutableState<String?>,
    switchingModality: MutableState<Boolean>,
    context: Context,
    fernPerfT0: MutableLongState,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostIsSpeaking: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    secondsSinceConnect: MutableIntState,
    waitingForAgentSeconds: MutableIntState,
    lastUserSpeechAtMillis: MutableLongState,
    lastHostSpeechAtMillis: MutableLongState,
    micMonitorAttached: MutableState<Boolean>,
    fernQuestion: MutableState<FernQuestion.State?>,
    copyStrings: Map<String, String>,
    endedNotice: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String?>,
) {
    // There is nothing to stop when Idle with no room. A start still fetching its token, meaning
    // RequestingToken with no room yet, does get past this check and is abandoned.
    if (status.value == Status.Idle && room.value == null) return
    // A start still under way sees the new attempt number and gives up.
    startAttempt.value += 1
    // Releases the room but leaves the holder set. markSessionEnded clears it, after reading
    // status to decide whether a session took place.
    room.value?.let { runCatching { it.release() } }
    // The live language, any pending switch and the answer chips belong to this room only, so they
    // are cleared here. markSessionEnded resets the rest.
    liveSessionLanguage.value = null
    pendingLanguageSwitch.value = null
    suggestionTray.value = InterviewSuggestions.EMPTY
    suggestionLastSeq.value = 0L
    // A null mode or interview type becomes "", which never matches "interview", so neither the
    // interview notice nor completion applies.
    markSessionEnded(
        mode = mode.orEmpty(),
        interviewType = interviewType.orEmpty(),
        onInterviewCompleted = onInterviewCompleted,
        roomName = roomName,
        hostHasEverJoined = hostHasEverJoined,
        closingOutcomeWire = closingOutcomeWire,
        switchingModality = switchingModality,
        context = context,
        room = room,
        status = status,
        fernPerfT0 = fernPerfT0,
        remoteParticipant = remoteParticipant,
        hostIsSpeaking = hostIsSpeaking,
        agentPublishedState = agentPublishedState,
        secondsSinceConnect = secondsSinceConnect,
        waitingForAgentSeconds = waitingForAgentSeconds,
        lastUserSpeechAtMillis = lastUserSpeechAtMillis,
        lastHostSpeechAtMillis = lastHostSpeechAtMillis,
        micMonitorAttached = micMonitorAttached,
        fernQuestion = fernQuestion,
        copyStrings = copyStrings,
        endedNotice = endedNotice,
        feedbackEligible = feedbackEligible,
        feedbackSessionKey = feedbackSessionKey,
    )
}

/**
 * Resets the session state once its room is gone (the caller has released it). Unless the session
 * is being handed to the text interview, the end-of-session block is shown, feedback is offered
 * when Fern took part, and an interview Fern took part in (and did not close as failed) is handed
 * over to the payoff through onInterviewCompleted.
 */
internal fun markSessionEnded(
    mode: String,
    interviewType: String,
    onInterviewCompleted: () -> Unit,
    roomName: MutableState<String?>,
    hostHasEverJoined: MutableState<Boolean>,
    closingOutcomeWire: MutableState<String?>,
    switchingModality: MutableState<Boolean>,
    context: Context,
    room: MutableState<Room?>,
    status: MutableState<Status>,
    fernPerfT0: MutableLongState,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostIsSpeaking: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    secondsSinceConnect: MutableIntState,
    waitingForAgentSeconds: MutableIntState,
    lastUserSpeechAtMillis: MutableLongState,
    lastHostSpeechAtMillis: MutableLongState,
    micMonitorAttached: MutableState<Boolean>,
    fernQuestion: MutableState<FernQuestion.State?>,
    copyStrings: Map<String, String>,
    endedNotice: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String?>,
) {
    // Both values are read before the reset below. Only a session that reached Connected counts.
    // Example: a stop while Connecting gives hadSession false, so no notice and no completion.
    val hadSession = status.value == Status.Connected
    val fernJoined = hostHasEverJoined.value
    // Clearing the holder also makes the event collector's watcher cancel it.
    room.value = null
    resetVoiceAudioRoute(context)
    status.value = Status.Idle
    remoteParticipant.value = null
    hostIsSpeaking.value = false
    agentPublishedState.value = null
    // Clears the counters and timestamps so a later session's waiting logic and status line start
    // from zero.
    secondsSinceConnect.intValue = 0
    waitingForAgentSeconds.intValue = 0
    lastUserSpeechAtMillis.longValue = 0L
    lastHostSpeechAtMillis.longValue = 0L
    micMonitorAttached.value = false
    fernQuestion.value = null
    // Logged for every end, including abandoned starts, provided a start set the clock.
    fernPerfPhase(fernPerfT0, mode, interviewType, "fern:ended")
    // Going to the text interview, or ending before Connected, leaves out the notice, feedback and
    // completion. The state above has still been reset.
    if (switchingModality.value || !hadSession) return
    endedNotice.value = if (mode == "interview") {
        t(copyStrings, "mobile.voice.interview_ended", "Your conversation with Fern has ended.")
    } else {
        // A gathering's notice names the room from the token response, or "" when there was none.
        t(copyStrings, "mobile.voice.session_ended", "You left {room}.", mapOf("room" to roomName.value.orEmpty()))
    }
    // Feedback is offered only when Fern took part and the session has a room key to attach it to.
    feedbackEligible.value = fernJoined && !feedbackSessionKey.value.isNullOrBlank()
    // Example: an interview Fern joined that sent no Closing packet still completes. Only a
    // Closing with the FAILED outcome, or Fern never joining, withholds completion.
    if (mode == "interview" && fernJoined && closingOutcomeWire.value != SessionClosing.Outcome.FAILED.wire) {
        onInterviewCompleted()
    }
}

/** Ends the voice session without the end-of-session block and opens the text interview. */
internal fun switchToTextInterview(
    onTextInterviewClick: () -> Unit,
    switchingModality: MutableState<Boolean>,
    status: MutableState<Status>,
    room: MutableState<Room?>,
    startAttempt: MutableState<Int>,
    liveSessionLanguage: MutableState<String?>,
    pendingLanguageSwitch: MutableState<String?>,
    suggestionTray: MutableState<InterviewSuggestions.Tray>,
    suggestionLastSeq: MutableState<Long>,
    mode: String?,
    interviewType: String?,
    onInterviewCompleted: () -> Unit,
    roomName: MutableState<String?>,
    hostHasEverJoined: MutableState<Boolean>,
    closingOutcomeWire: MutableState<String?>,
    context: Context,
    fernPerfT0: MutableLongState,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostIsSpeaking: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    secondsSinceConnect: MutableIntState,
    waitingForAgentSeconds: MutableIntState,
    lastUserSpeechAtMillis: MutableLongState,
    lastHostSpeechAtMillis: MutableLongState,
    micMonitorAttached: MutableState<Boolean>,
    fernQuestion: MutableState<FernQuestion.State?>,
    copyStrings: Map<String, String>,
    endedNotice: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String?>,
) {
    // Set before stopping so markSessionEnded skips the ended block. It stays true until the next
    // start resets it.
    switchingModality.value = true
    `VoiceHostScreen$stopSession`(
        status, room, startAttempt, liveSessionLanguage, pendingLanguageSwitch, suggestionTray, suggestionLastSeq,
        mode, interviewType, onInterviewCompleted, roomName, hostHasEverJoined, closingOutcomeWire, switchingModality,
        context, fernPerfT0, remoteParticipant, hostIsSpeaking, agentPublishedState, secondsSinceConnect,
        waitingForAgentSeconds, lastUserSpeechAtMillis, lastHostSpeechAtMillis, micMonitorAttached, fernQuestion,
        copyStrings, endedNotice, feedbackEligible, feedbackSessionKey,
    )
    // Opens the text interview only after the room has been released and the state reset.
    onTextInterviewClick()
}

/**
 * The language picker of the session: the pick becomes the member's interview language; during a
 * live session it is also the pending switch that the room's reply settles.
 */
internal fun pickInterviewLanguage(
    onInterviewLanguageChanged: (String) -> Unit,
    status: MutableState<Status>,
    scope: CoroutineScope,
    pendingLanguageSwitch: MutableState<String?>,
    room: MutableState<Room?>,
    code: String,
    shownLanguage: String,
) {
    // Comparison uses normalized codes. Example: a pick that normalizes to the language already
    // shown returns here, and so does one that normalizes to "".
    val wanted = LiveLanguageSwitch.normalize(code)
    if (wanted.isEmpty() || wanted == LiveLanguageSwitch.normalize(shownLanguage)) return
    // The member's interview language is updated even when no session is running, so the next
    // start uses it.
    onInterviewLanguageChanged(wanted)
    // A live switch is requested only when connected with a room and for a language
    // LiveLanguageSwitch can switch to. Otherwise only the saved language changes.
    if (status.value == Status.Connected && room.value != null && LiveLanguageSwitch.isSwitchable(wanted)) {
        pendingLanguageSwitch.value = wanted
        // A switch the room never confirms is dropped after a while, so the picker frees up.
        scope.launch {
            // Clears only if the pending switch is still this pick. Example: a pick of "de", then
            // "fr" 4 s later; at 10 s the pending switch is "fr", so it stays, and the "fr" timer
            // clears it at 14 s if no reply came.
            delay(10_000)
            if (pendingLanguageSwitch.value == wanted) pendingLanguageSwitch.value = null
        }
    }
}

/** True on an emulator, where call audio routing is left alone. */
private fun isEmulator(): Boolean =
    Build.FINGERPRINT.contains("generic") || Build.HARDWARE == "ranchu" || Build.PRODUCT.contains("emulator")

/** Voice-call audio on the loudspeaker, unless a headset is in use. */
private fun useSpeakerForVoice(context: Context) {
    // Emulators are left on their default routing.
    if (isEmulator()) return
    // Without an AudioManager, routing is left untouched.
    val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    // Communication mode is set even when a headset keeps the loudspeaker off.
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    // The loudspeaker is turned on only when no wired, A2DP or SCO headset is reported.
    @Suppress("DEPRECATION")
    if (!am.isWiredHeadsetOn && !am.isBluetoothA2dpOn && !am.isBluetoothScoOn) am.isSpeakerphoneOn = true
}

/** Back to normal audio once the session ends. */
private fun resetVoiceAudioRoute(context: Context) {
    // Matches the emulator skip in useSpeakerForVoice, so emulators are never touched in either
    // direction.
    if (isEmulator()) return
    val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    // Normal mode and loudspeaker off are applied whatever the headset state, undoing
    // useSpeakerForVoice in every case.
    am.mode = AudioManager.MODE_NORMAL
    @Suppress("DEPRECATION")
    am.isSpeakerphoneOn = false
}
