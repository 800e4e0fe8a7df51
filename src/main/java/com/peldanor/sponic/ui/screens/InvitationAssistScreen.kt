/*
 * Runs a voice session screen in which the user talks to Fern over a LiveKit room about one
 * invitation, and shows her presence, the mic level and the latest edit. Each piece of state is a
 * remembered MutableState that the effects, callbacks and composition read and write directly. An
 * auto-start effect and the Start button begin a session. A lifecycle observer stops it when the
 * activity stops, and disposal cancels the events job and disconnects the room. Three mic-level
 * sources are written into atomic integers and combined by taking their maximum. That level, or
 * Fern's level, drives the orb, and the undo button reverts the last change through the
 * invitations client.
 */
package com.peldanor.sponic.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.FernAvatarClient
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.components.FernOrbState
import com.peldanor.sponic.ui.components.FernThinkingOrb
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.resolveFernOrbState
import com.peldanor.sponic.ui.theme.SponicaSpacing
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrackSink
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import android.Manifest
import android.media.AudioManager
import androidx.activity.compose.ManagedActivityResultLauncher
import com.peldanor.sponic.ui.components.fernAgentStateFromAttributes
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.CoroutineScope
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.peldanor.sponic.model.copyText
import io.sentry.android.core.SentryLogcatAdapter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.peldanor.sponic.model.FernNavCommand
import com.peldanor.sponic.model.parseFernNavPacket
import com.peldanor.sponic.push.PushCommand
import com.peldanor.sponic.push.PushCommandBus
import com.peldanor.sponic.ui.components.normalizeFernOrbConfig
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.UUID
import androidx.compose.foundation.layout.ColumnScope
import java.nio.ByteBuffer
import kotlin.math.min
import kotlin.math.sqrt

private const val INVITATION_ASSIST_TOPIC = "sponic.invitation.assist"

/**
 * Walks the ContextWrapper chain until it reaches an Activity. It returns null when the chain ends
 * at a context that is neither an Activity nor a wrapper, such as an application context.
 */
private fun Context.findActivity(): Activity? {
  var c: Context? = this
  while (c != null) {
    if (c is Activity) return c
    // A non-wrapper context makes the safe cast yield null, which ends the loop.
    c = (c as? ContextWrapper)?.baseContext
  }
  return null
}

/**
 * Composes the whole assist screen. onBack receives true when an edit summary is showing or an
 * undo is still possible, so an undone change reports false. authToken may be null or blank;
 * liveToken follows it and gates auto-start and undo.
 */
@Composable
fun InvitationAssistScreen(
  authToken: String?,
  invitationId: String,
  invitationTitle: String?,
  intent: String,
  interviewLanguage: Language,
  topBarActions: SponicaTopBarActions,
  autoStart: Boolean = true,
  onTokenRefreshed: (String) -> Unit = {},
  refreshAuthToken: suspend () -> String? = { null },
  onBack: (didChange: Boolean) -> Unit,
) {
  val copyStrings = topBarActions.copyStrings
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val tokenClient = remember { LivekitTokenClient() }
  val invitationsClient = remember { SpotkaInvitationsClient() }
  val gson = remember { Gson() }

  // Drives most effects below: the mic and host level loops run only while this is Connected, and
  // the footer shows Start only while it is Idle.
  val status = remember { mutableStateOf(AssistStatus.Idle) }
  val room: MutableState<Room?> = remember { mutableStateOf(null) }
  val roomName = remember { mutableStateOf<String?>(null) }
  val errorText = remember { mutableStateOf<String?>(null) }

  // Track the current auth token; the refresh handler may update it.
  val liveToken = remember { mutableStateOf(authToken) }

  // Fern presence state.
  val remoteParticipant = remember { mutableStateOf<RemoteParticipant?>(null) }
  // Read by the status copy to show the waiting message, and by the orb's agentPresent flag once
  // connected.
  val hostHasEverJoined = remember { mutableStateOf(false) }
  val hostIsSpeaking = remember { mutableStateOf(false) }
  // Compared with the literal "speaking" in the host level loop, and also passed to
  // resolveFernOrbState.
  val agentPublishedState = remember { mutableStateOf<String?>(null) }
  val orbConfig = remember { mutableStateOf(FernOrbConfig.OLD_SERVER_FALLBACK) }  // OLD_SERVER_FALLBACK until presence can be determined

  // Cleared in the permission callback before the grant result is acted on, whichever way the user
  // answers.
  val startAfterMicPermission = remember { mutableStateOf(false) }
  // Auto-start: attempt the connection once, as soon as a token is available.
  val autoStartAttempted = remember { mutableStateOf(false) }
  val endedNotice = remember { mutableStateOf<String?>(null) }

  // Feedback prompt state for after a session.
  val feedbackSessionKey = remember { mutableStateOf<String?>(null) }
  // The feedback panel appears only while this is true, feedbackDismissed is false and
  // feedbackSessionKey is non-blank.
  val feedbackEligible = remember { mutableStateOf(false) }
  val feedbackDismissed = remember { mutableStateOf(false) }
  // Cancelled in onDispose so that a job still running does not outlive the screen.
  val eventsJob = remember { mutableStateOf<Job?>(null) }

  // Undo state for the most recent edit.
  val lastChangeSummary = remember { mutableStateOf<String?>(null) }
  val canUndo = remember { mutableStateOf(false) }
  // Disables the Undo button while a request is in flight, so repeated taps cannot send
  // overlapping undo calls.
  val undoBusy = remember { mutableStateOf(false) }
  val undoNotice = remember { mutableStateOf<String?>(null) }
  // null until the fetch resolves; the mic icon is shown instead.
  val fernAvatarUrl = remember { mutableStateOf<String?>(null) }
  // Keyed on Unit, so the fetch runs once per composition. runCatching turns any thrown exception
  // into null, which keeps the mic icon in place.
  LaunchedEffect(Unit) {
    fernAvatarUrl.value = runCatching {
      FernAvatarClient.fetchPrimaryAvatarUrl()
    }.getOrNull()
  }

  // Screen-local forms of the file's helpers, bound to this screen's state holders.
  fun t(key: String, fallback: String, args: Map<String, String> = emptyMap()): String =
    copyOrFallback(copyStrings, key, fallback, args)
  fun startSession() {
    scope.launch {
      MicPermissionSessionStarter(
        context, scope, tokenClient, interviewLanguage, invitationId, intent, refreshAuthToken, onTokenRefreshed,
        status, errorText, endedNotice, feedbackEligible, feedbackDismissed, orbConfig, liveToken, roomName, room,
        remoteParticipant, hostHasEverJoined, agentPublishedState, eventsJob, onBack, hostIsSpeaking,
        feedbackSessionKey, copyStrings, gson, canUndo, undoNotice, lastChangeSummary,
      ).run()
    }
  }
  // A null title, or one that is only whitespace, falls back to the localized default before it is
  // inserted into the discuss title.
  val titleForUi = invitationTitle?.trim()?.takeIf { it.isNotBlank() }
    ?: t("mobile.invitation_assist.fallback_title", "your invitation")
  // The create intent gets its own title instead of the per-invitation one.
  val screenTitle = if (intent.trim().lowercase() == "create") {
    // The intent is trimmed and lowercased first, so " CREATE " also gets the create title.
    t(
      "mobile.invitation_assist.title_create",
      "Create your invitation with Fern",
    )
  } else {
    t(
      "mobile.invitation_assist.title",
      "Talk to Fern about {title}",
      mapOf("title" to titleForUi),
    )
  }

  // When a fresh token is passed in, swap it into local state.
  LaunchedEffect(authToken) {
    // Null or blank incoming tokens are ignored, so a token already held in liveToken is never
    // replaced by nothing; an identical token is not re-assigned.
    if (!authToken.isNullOrBlank() && authToken != liveToken.value) {
      liveToken.value = authToken
    }
  }

  // The callback runs after the system permission dialog returns. A grant starts the session, and
  // a denial leaves the status unchanged and shows the error text instead.
  val micPermissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    startAfterMicPermission.value = false
    if (granted) {
      startSession()
    } else {
      errorText.value = t(
        "mobile.invitation_assist.mic_denied",
        "Microphone permission is required to chat with Fern.",
      )
    }
  }

  fun startOrRequestMicPermission() = com.peldanor.sponic.ui.screens.startOrRequestMicPermission(
    micPermissionLauncher, scope, context, startAfterMicPermission, refreshAuthToken, onTokenRefreshed, status,
    errorText, endedNotice, feedbackEligible, feedbackDismissed, orbConfig, liveToken, copyStrings, tokenClient,
    interviewLanguage, invitationId, intent, roomName, room, remoteParticipant, hostHasEverJoined,
    agentPublishedState, eventsJob, onBack, hostIsSpeaking, feedbackSessionKey, gson, canUndo, undoNotice,
    lastChangeSummary,
  )
  fun stopSession() = com.peldanor.sponic.ui.screens.stopSession(
    scope, room, roomName, hostHasEverJoined, context, eventsJob, status, remoteParticipant, hostIsSpeaking,
    agentPublishedState, copyStrings, endedNotice, feedbackSessionKey, feedbackEligible,
  )

  // Auto-start once the token is available and the screen is idle.
  LaunchedEffect(autoStart, status.value, liveToken.value) {
    // The effect re-runs whenever status or the token changes. autoStartAttempted limits
    // auto-start to once, so a status that returns to Idle after Stop does not immediately start a
    // new session.
    if (!autoStart || autoStartAttempted.value || status.value != AssistStatus.Idle) return@LaunchedEffect
    // With no usable token it simply waits; a later change to liveToken re-keys the effect and
    // retries.
    if (liveToken.value.isNullOrBlank()) return@LaunchedEffect
    // The flag is set before starting, so recompositions triggered by the start itself find it set
    // and return early.
    autoStartAttempted.value = true
    startOrRequestMicPermission()
  }

  // End the session when the app is stopped, and tear down when leaving the screen.
  DisposableEffect(Unit) {
    // LocalContext can be a wrapper, so the Activity is resolved to reach its lifecycle. If no
    // Activity is found, or it is not a LifecycleOwner, no observer is added and ON_STOP does not
    // stop the session.
    val activity = context.findActivity()
    val lifecycleOwner = activity as? LifecycleOwner
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_STOP) stopSession()
    }
    lifecycleOwner?.lifecycle?.addObserver(observer)
    // The observer is removed first, so no stopSession call can arrive after disposal. The job and
    // the room are then torn down directly rather than through stopSession.
    onDispose {
      lifecycleOwner?.lifecycle?.removeObserver(observer)
      eventsJob.value?.cancel()
      room.value?.disconnect()
      room.value?.release()
      resetAudioRoute(context)
    }
  }

  // Pressing the back arrow stops the session before reporting to onBack whether anything changed.
  Scaffold(
    topBar = {
      SponicaTopAppBar(
        title = screenTitle,
        topBarActions = topBarActions,
        navigationIcon = {
          IconButton(onClick = {
            stopSession()
            onBack(canUndo.value || lastChangeSummary.value != null)
          }) {
            Icon(
              imageVector = Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = t("mobile.invitation_assist.action_back", "Back"),
            )
          }
        },
      )
    },
  ) { padding ->
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(padding),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // weight(1f) keeps the action footer below on screen when the content is long.
      Column(
        modifier = Modifier
          .weight(1f)
          .fillMaxWidth()
          .verticalScroll(rememberScrollState())
          .padding(SponicaSpacing.Step6),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {

      // Both animatables hold levels in the 0..1 range. The atomic percentages are written by the
      // audio sink callback and the polling loops and read by the animation loop, so they are kept
      // outside Compose state.
      val micLevel = remember { Animatable(0f) }
      val hostLevel = remember { Animatable(0f) }
      val micBufferLevelPercent = remember { AtomicInteger(0) }
      val micParticipantLevelPercent = remember { AtomicInteger(0) }
      val micSpeakingLevelPercent = remember { AtomicInteger(0) }

      // Loudest of the three mic level sources, as a percentage.
      fun currentMicLevelPercent(): Int =
        maxOf(
          micBufferLevelPercent.get(),
          maxOf(micParticipantLevelPercent.get(), micSpeakingLevelPercent.get()),
        ).coerceIn(0, 100)

      // Read during composition; the level effects are keyed on it and on status, so they restart
      // when the room or connection state changes.
      val localParticipant = room.value?.localParticipant

      // Mic level from the captured audio samples.
      LaunchedEffect(localParticipant, status.value) {
        // Zeroed on every restart, so a stale level does not linger after disconnecting.
        micBufferLevelPercent.set(0)
        if (localParticipant == null || status.value != AssistStatus.Connected) return@LaunchedEffect
        // Without a published microphone track that is a LocalAudioTrack, no sink is attached and
        // this source stays at 0 while the other two still report.
        val track = localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
          ?: return@LaunchedEffect
        // Only 16-bit samples are measured; any other sample width leaves the previous value in
        // place.
        val sink = AudioTrackSink { audioData, bitsPerSample, _, _, _, _ ->
          if (bitsPerSample != 16) return@AudioTrackSink
          // duplicate() gives an independent position, so scanning does not consume the shared
          // buffer. The samples are read as little-endian 16-bit PCM.
          val samples = audioData.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
          var peak = 0
          while (samples.hasRemaining()) peak = maxOf(peak, abs(samples.get().toInt()))
          // Integer percentage of full scale. For example, a peak of 16384 gives 1638400 / 32767 =
          // 50, and a sample of -32768 gives abs 32768, which yields 100.
          micBufferLevelPercent.set(peak * 100 / Short.MAX_VALUE)
        }
        track.addSink(sink)
        // awaitCancellation keeps the sink attached until the effect's keys change or it leaves
        // composition, and finally then detaches it and resets the level.
        try {
          awaitCancellation()
        } finally {
          track.removeSink(sink)
          micBufferLevelPercent.set(0)
        }
      }

      // Mic level as reported for the local participant.
      LaunchedEffect(localParticipant, status.value) {
        micParticipantLevelPercent.set(0)
        if (localParticipant == null || status.value != AssistStatus.Connected) return@LaunchedEffect
        while (isActive) {
          // audioLevel is scaled to a percentage, so 0.37 becomes 37. Values outside 0..100 are
          // clamped later by coerceIn in currentMicLevelPercent.
          micParticipantLevelPercent.set((localParticipant.audioLevel * 100).toInt())
          delay(50)
        }
      }

      // Mic level from the local speaking flag.
      LaunchedEffect(localParticipant, status.value) {
        micSpeakingLevelPercent.set(0)
        if (localParticipant == null || status.value != AssistStatus.Connected) return@LaunchedEffect
        while (isActive) {
          // This source is all or nothing, and because the levels are combined by maximum, the orb
          // shows full level whenever the participant is flagged as speaking.
          micSpeakingLevelPercent.set(if (localParticipant.isSpeaking) 100 else 0)
          delay(50)
        }
      }

      // animateTo suspends until it reaches its target or is interrupted. Each loop pass therefore
      // waits for the animation and then 50 ms, so updates come no faster than that.
      LaunchedEffect(localParticipant, status.value) {
        if (localParticipant == null || status.value != AssistStatus.Connected) {
          micLevel.animateTo(0f)
          return@LaunchedEffect
        }
        while (isActive) {
          // Converts the combined percentage to the 0..1 range the animatable uses; 75 becomes
          // 0.75.
          micLevel.animateTo(currentMicLevelPercent() / 100f)
          delay(50)
        }
      }

      // Fern's audio level while she is speaking.
      LaunchedEffect(remoteParticipant.value, status.value) {
        // When there is no remote participant or no connection, the level is animated to 0 once
        // and the loop does not run.
        val participant = remoteParticipant.value
        if (participant == null || status.value != AssistStatus.Connected) {
          hostLevel.animateTo(0f)
          return@LaunchedEffect
        }
        while (isActive) {
          // Either the speaking flag or a published agent state of "speaking" counts; otherwise
          // the host level is animated to 0 even if audio is present.
          val speaking = hostIsSpeaking.value || agentPublishedState.value == "speaking"
          // Clamped so that an out-of-range audioLevel cannot push the orb beyond full scale.
          hostLevel.animateTo(if (speaking) participant.audioLevel.coerceIn(0f, 1f) else 0f)
          delay(50)
        }
      }

      val outerMicSize = 240.dp
      val innerMicSize = 176.dp
      // Maps each status to the string key that resolveFernOrbState takes as its connection state.
      val connectionKey = when (status.value) {
        AssistStatus.Idle -> "idle"
        AssistStatus.RequestingToken -> "requesting"
        AssistStatus.Connecting -> "connecting"
        AssistStatus.Connected -> "connected"
      }
      // agentPresent is forced true whenever the status is not Connected. Once connected, it
      // depends on hostHasEverJoined alone.
      val orbState = resolveFernOrbState(
        connection = connectionKey,
        agentSpeaking = hostIsSpeaking.value && status.value == AssistStatus.Connected,
        agentState = agentPublishedState.value,
        hostHasJoined = hostHasEverJoined.value || status.value != AssistStatus.Connected,
      )
      // The orb follows Fern's level only when hostIsSpeaking is set. If speaking is signalled
      // only through agentPublishedState, the orb shows the mic level instead.
      val orbLevel = if (hostIsSpeaking.value) hostLevel.value else micLevel.value

      Box(
        modifier = Modifier.size(outerMicSize),
        contentAlignment = Alignment.Center,
      ) {
        // In the Idle orb state nothing is drawn behind the inner circle.
        if (orbState != FernOrbState.Idle) {
          FernThinkingOrb(
            orbState,
            orbLevel,
            orbConfig.value,
            size = outerMicSize,
            primaryColor = MaterialTheme.colorScheme.primary,
            speakingColor = MaterialTheme.colorScheme.tertiary,
          )
        }
        // The branches are checked in order, so a Stalled orb forces surfaceVariant even while
        // connected and Fern is speaking.
        val circleColor = when {
          orbState == FernOrbState.Stalled -> MaterialTheme.colorScheme.surfaceVariant
          status.value == AssistStatus.Idle -> MaterialTheme.colorScheme.surfaceVariant
          status.value == AssistStatus.RequestingToken || status.value == AssistStatus.Connecting ->
            MaterialTheme.colorScheme.tertiaryContainer
          hostIsSpeaking.value -> MaterialTheme.colorScheme.tertiaryContainer
          else -> MaterialTheme.colorScheme.primaryContainer
        }
        Box(
          modifier = Modifier
            .size(innerMicSize)
            .clip(CircleShape)
            .background(circleColor),
          contentAlignment = Alignment.Center,
        ) {
          val avatarUrl = fernAvatarUrl.value
          // A spinner replaces the avatar while the token is requested and while connecting.
          // Otherwise the fetched avatar is shown, or the mic icon if the URL is still null.
          when (status.value) {
            AssistStatus.RequestingToken, AssistStatus.Connecting ->
              CircularProgressIndicator(modifier = Modifier.size(48.dp))
            else ->
              if (avatarUrl != null) {
                AsyncImage(
                  model = avatarUrl,
                  contentDescription = "Fern",
                  modifier = Modifier
                    .size(innerMicSize)
                    .clip(CircleShape),
                  contentScale = ContentScale.Crop,
                )
              } else {
                Icon(
                  imageVector = Icons.Default.Mic,
                  contentDescription = null,
                  modifier = Modifier.size(72.dp),
                  tint = if (status.value == AssistStatus.Connected) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                  } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                  },
                )
              }
          }
        }
      }

      Spacer(modifier = Modifier.height(20.dp))

      // Status copy
      val primaryStatus = when (status.value) {
        // The intent is matched exactly, with no trimming or lowercasing here. Any intent not
        // listed, including a differently cased one, gets the discuss copy.
        AssistStatus.Idle -> when (intent) {
          "create" -> t(
            "mobile.invitation_assist.idle_create",
            "Tap Start and tell Fern about the dinner you want to host.",
          )
          "modify" -> t(
            "mobile.invitation_assist.idle_modify",
            "Tap Start and tell Fern what you'd like to change.",
          )
          "idea" -> t(
            "mobile.invitation_assist.idle_idea",
            "Tap Start to talk to Fern about this idea.",
          )
          "improve" -> t(
            "mobile.invitation_assist.idle_improve",
            "Tap Start and Fern will suggest ways to make this invitation better.",
          )
          else -> t(
            "mobile.invitation_assist.idle_discuss",
            "Tap Start to talk to Fern about this invitation.",
          )
        }
        AssistStatus.RequestingToken ->
          t("mobile.invitation_assist.status_starting", "Starting…")
        AssistStatus.Connecting ->
          t("mobile.invitation_assist.status_connecting", "Connecting…")
        // The waiting message stays until hostHasEverJoined becomes true.
        AssistStatus.Connected ->
          if (!hostHasEverJoined.value) {
            t("mobile.invitation_assist.status_waiting", "Waiting for Fern to join…")
          } else {
            t(
              "mobile.invitation_assist.status_listening",
              "Talk to Fern — she'll edit your invitation as you go.",
            )
          }
      }
      Text(
        text = primaryStatus,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
      )

      // Summary of the latest edit, with undo.
      val summary = lastChangeSummary.value
      // The card appears whenever a summary exists, but its Undo button also requires canUndo.
      if (summary != null) {
        Spacer(modifier = Modifier.height(SponicaSpacing.Step4))
        Surface(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(16.dp),
          color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
          Column(modifier = Modifier.padding(SponicaSpacing.Step4)) {
            Text(
              text = summary,
              style = MaterialTheme.typography.bodyMedium,
            )
            if (canUndo.value) {
              TextButton(
                enabled = !undoBusy.value,
                onClick = {
                  scope.launch {
                    // Set before the request starts and cleared after it ends, whether the undo
                    // succeeded or failed.
                    undoBusy.value = true
                    val undone = runCatching {
                      // Uses liveToken when it is non-null, and otherwise asks refreshAuthToken.
                      // If both are null, error() throws inside runCatching and the undo counts as
                      // failed.
                      val token = liveToken.value ?: refreshAuthToken() ?: error("no token")
                      invitationsClient.undoLastChange(token, invitationId)
                    }.isSuccess
                    undoBusy.value = false
                    // On success both flags are cleared, which hides the card and makes a later
                    // back press report no change.
                    if (undone) {
                      canUndo.value = false
                      lastChangeSummary.value = null
                      undoNotice.value = t("mobile.invitation_assist.undo_done", "Change undone.")
                    } else {
                      undoNotice.value = t("mobile.invitation_assist.undo_failed", "Couldn't undo that change.")
                    }
                  }
                },
              ) {
                Text(text = t("mobile.invitation_assist.undo", "Undo"))
              }
            }
          }
        }
      }

      // Shows the outcome of the last undo attempt beneath the summary card.
      if (undoNotice.value != null) {
        Spacer(modifier = Modifier.height(10.dp))
        Text(
          text = undoNotice.value!!,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.bodySmall,
        )
      }

      if (endedNotice.value != null) {
        Spacer(modifier = Modifier.height(SponicaSpacing.Step3))
        Text(
          text = endedNotice.value!!,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.bodySmall,
        )
      }

      // The session key is required to be non-blank, because it is passed to the panel with a
      // non-null assertion.
      if (feedbackEligible.value && !feedbackDismissed.value && !feedbackSessionKey.value.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(SponicaSpacing.Step3))
        InterviewFeedbackPanel(
          invitationId,
          "invitation_assist",
          invitationId,
          feedbackSessionKey.value!!,
          intent,
          "voice",
          copyStrings,
          liveToken.value,
          interviewLanguage.code,
          refreshAuthToken,
          {
            // Marks the panel dismissed and then starts a new session through the same permission
            // path as the Start button.
            feedbackDismissed.value = true
            startOrRequestMicPermission()
          },
          onOpenAsText = { feedbackDismissed.value = true },
          onDismiss = { feedbackDismissed.value = true },
          onSubmitted = { feedbackDismissed.value = true },
        )
      }

      if (errorText.value != null) {
        Spacer(modifier = Modifier.height(SponicaSpacing.Step4))
        Text(
          text = errorText.value!!,
          color = MaterialTheme.colorScheme.error,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      } // end scrollable column

      // Action footer — Start / Stop.
      AssistActionFooter {
        // Only Idle shows Start; RequestingToken, Connecting and Connected all show Stop, so a
        // start in progress can be cancelled.
        if (status.value == AssistStatus.Idle) {
          Button(onClick = { startOrRequestMicPermission() }) {
            Text(text = t("mobile.invitation_assist.action_start", "Start"))
          }
        } else {
          OutlinedButton(onClick = { stopSession() }) {
            Text(text = t("mobile.invitation_assist.action_stop", "Stop"))
          }
        }
      }
    }
  }
}

/*
 * Starts a voice session with the invitation-assist agent, with the RECORD_AUDIO permission as a
 * gate in front of it. startOrRequestMicPermission either launches startSession in the given
 * coroutine scope right away or sets the startAfterMicPermission flag and asks for the permission.
 * onMicPermissionResult takes the boolean result, uses up that flag to decide whether to start,
 * and reports a denial through the error text and status holders. Every MutableState holder is
 * passed through unchanged to startSession, which owns the screen state. The smaller helpers build
 * the token request, route call audio, and copy the agent's published state into screen state.
 */
// Microphone-permission start path and the session helpers of InvitationAssistScreen.
// Members used here that are declared in other parts of the file:
//   fun t(copyStrings: Map<String, String>, key: String, fallback: String, params: Map<String, String>? = null): String
//   private fun setStatus(statusDelegate: MutableState<AssistStatus>, status: AssistStatus)
//   private fun setErrorText(errorTextDelegate: MutableState<String?>, text: String?)
//   internal fun setAgentPublishedState(agentPublishedStateDelegate: MutableState<String?>, value: String?)
//   private fun getStartAfterMicPermission(startAfterMicPermissionDelegate: MutableState<Boolean>): Boolean
//   private fun setStartAfterMicPermission(startAfterMicPermissionDelegate: MutableState<Boolean>, value: Boolean)
//   private fun hasMicPermission(context: Context): Boolean
//   suspend fun startSession(refreshAuthToken: suspend () -> String?, onTokenRefreshed: (String) -> Unit, context: Context, scope: CoroutineScope, statusDelegate: MutableState<AssistStatus>, errorTextDelegate: MutableState<String?>, endedNoticeDelegate: MutableState<String?>, feedbackEligibleDelegate: MutableState<Boolean>, feedbackDismissedDelegate: MutableState<Boolean>, orbConfigDelegate: MutableState<FernOrbConfig?>, liveTokenDelegate: MutableState<String?>, copyStrings: Map<String, String>, tokenClient: LivekitTokenClient, interviewLanguage: Language, invitationId: String, intent: String, roomNameDelegate: MutableState<String?>, roomDelegate: MutableState<Room?>, remoteParticipantDelegate: MutableState<RemoteParticipant?>, hostHasEverJoinedDelegate: MutableState<Boolean>, agentPublishedStateDelegate: MutableState<String?>, eventsJobDelegate: MutableState<Job?>, onBack: (Boolean) -> Unit, hostIsSpeakingDelegate: MutableState<Boolean>, feedbackSessionKeyDelegate: MutableState<String>, gson: Gson, canUndoDelegate: MutableState<Boolean>, undoNoticeDelegate: MutableState<String?>, lastChangeSummaryDelegate: MutableState<String?>)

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
        interviewLanguage = interviewLanguage.code,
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
    refreshAuthToken: suspend () -> String?,
    onTokenRefreshed: (String) -> Unit,
    context: Context,
    status: MutableState<AssistStatus>,
    errorText: MutableState<String?>,
    endedNoticeText: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    dismissedFeedbackForSession: MutableState<Boolean>,
    orbConfig: MutableState<FernOrbConfig>,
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
    feedbackSessionKey: MutableState<String?>,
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
    refreshAuthToken: suspend () -> String?,
    onTokenRefreshed: (String) -> Unit,
    status: MutableState<AssistStatus>,
    errorText: MutableState<String?>,
    endedNoticeText: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    dismissedFeedbackForSession: MutableState<Boolean>,
    orbConfig: MutableState<FernOrbConfig>,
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
    feedbackSessionKey: MutableState<String?>,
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

/*
 * Collects private helpers for an assist screen whose state lives in Compose MutableState holders
 * that the caller owns. Copy text is resolved through copyText with a fallback the caller
 * supplies. Each piece of screen state gets a getter and setter that only read or write the
 * holder's value. assistUsed folds four of those holders into one flag: a blank ended notice, a
 * null change summary, a host that never joined and canUndo true still give true. hasMicPermission
 * checks RECORD_AUDIO, and resetAudioRoute restores normal audio on real devices.
 */
/**
 * Passes key, args and fallback to copyText in that function's own parameter order, with args
 * before fallback, and returns the result as is. args defaults to an empty map, so callers without
 * placeholders can leave it out.
 */
private fun copyOrFallback(copyStrings: Map<String, String>, key: String, fallback: String, args: Map<String, String> = emptyMap()): String {
    return copyText(copyStrings, key, args, fallback)
}

/**
 * Every accessor below is a thin pass-through that keeps nothing itself. It reads or writes the
 * value of the MutableState handed to it, so both halves of a pair must be given the same holder.
 * After a write, any composable reading that holder sees the new value.
 */
private fun getStatus(statusState: MutableState<AssistStatus>): AssistStatus = statusState.value

private fun setStatus(statusState: MutableState<AssistStatus>, value: AssistStatus) {
    statusState.value = value
}

/**
 * Null is a valid stored room, so every reader has to handle it.
 */
private fun getRoom(roomState: MutableState<Room?>): Room? = roomState.value

private fun setRoom(roomState: MutableState<Room?>, value: Room?) {
    roomState.value = value
}

private fun getRoomName(roomNameState: MutableState<String>): String = roomNameState.value

private fun setRoomName(roomNameState: MutableState<String>, value: String) {
    roomNameState.value = value
}

private fun getErrorText(errorTextState: MutableState<String>): String = errorTextState.value

private fun setErrorText(errorTextState: MutableState<String?>, value: String) {
    errorTextState.value = value
}

private fun getLiveToken(liveTokenState: MutableState<String>): String = liveTokenState.value

private fun setLiveToken(liveTokenState: MutableState<String>, value: String) {
    liveTokenState.value = value
}

private fun getRemoteParticipant(remoteParticipantState: MutableState<RemoteParticipant?>): RemoteParticipant? =
    remoteParticipantState.value

private fun setRemoteParticipant(remoteParticipantState: MutableState<RemoteParticipant?>, value: RemoteParticipant?) {
    remoteParticipantState.value = value
}

/**
 * This flag is one of the four inputs to assistUsed. Once it is true, only an explicit call with
 * false clears it.
 */
private fun getHostHasEverJoined(hostHasEverJoinedState: MutableState<Boolean>): Boolean = hostHasEverJoinedState.value

private fun setHostHasEverJoined(hostHasEverJoinedState: MutableState<Boolean>, value: Boolean) {
    hostHasEverJoinedState.value = value
}

private fun getHostIsSpeaking(hostIsSpeakingState: MutableState<Boolean>): Boolean = hostIsSpeakingState.value

private fun setHostIsSpeaking(hostIsSpeakingState: MutableState<Boolean>, value: Boolean) {
    hostIsSpeakingState.value = value
}

private fun getAgentPublishedState(agentPublishedStateState: MutableState<String?>): String? =
    agentPublishedStateState.value

private fun setAgentPublishedState(agentPublishedStateState: MutableState<String?>, value: String?) {
    agentPublishedStateState.value = value
}

private fun getOrbConfig(orbConfigState: MutableState<FernOrbConfig>): FernOrbConfig = orbConfigState.value

private fun setOrbConfig(orbConfigState: MutableState<FernOrbConfig>, value: FernOrbConfig) {
    orbConfigState.value = value
}

private fun getStartAfterMicPermission(startAfterMicPermissionState: MutableState<Boolean>): Boolean =
    startAfterMicPermissionState.value

private fun setStartAfterMicPermission(startAfterMicPermissionState: MutableState<Boolean>, value: Boolean) {
    startAfterMicPermissionState.value = value
}

private fun getAutoStartAttempted(autoStartAttemptedState: MutableState<Boolean>): Boolean =
    autoStartAttemptedState.value

private fun setAutoStartAttempted(autoStartAttemptedState: MutableState<Boolean>, value: Boolean) {
    autoStartAttemptedState.value = value
}

/**
 * assistUsed treats a null notice and a blank one alike, so storing an empty string does not mark
 * the session as used.
 */
private fun getEndedNotice(endedNoticeState: MutableState<String?>): String? = endedNoticeState.value

private fun setEndedNotice(endedNoticeState: MutableState<String?>, value: String?) {
    endedNoticeState.value = value
}

private fun getFeedbackSessionKey(feedbackSessionKeyState: MutableState<String>): String =
    feedbackSessionKeyState.value

private fun setFeedbackSessionKey(feedbackSessionKeyState: MutableState<String>, value: String) {
    feedbackSessionKeyState.value = value
}

private fun getFeedbackEligible(feedbackEligibleState: MutableState<Boolean>): Boolean = feedbackEligibleState.value

private fun setFeedbackEligible(feedbackEligibleState: MutableState<Boolean>, value: Boolean) {
    feedbackEligibleState.value = value
}

private fun getFeedbackDismissed(feedbackDismissedState: MutableState<Boolean>): Boolean =
    feedbackDismissedState.value

private fun setFeedbackDismissed(feedbackDismissedState: MutableState<Boolean>, value: Boolean) {
    feedbackDismissedState.value = value
}

private fun getEventsJob(eventsJobState: MutableState<Job?>): Job? = eventsJobState.value

/**
 * Only swaps the reference. A Job already stored here is not cancelled or joined, so its lifetime
 * stays with the caller.
 */
private fun setEventsJob(eventsJobState: MutableState<Job?>, value: Job?) {
    eventsJobState.value = value
}

private fun getLastChangeSummary(lastChangeSummaryState: MutableState<String?>): String? =
    lastChangeSummaryState.value

private fun setLastChangeSummary(lastChangeSummaryState: MutableState<String?>, value: String?) {
    lastChangeSummaryState.value = value
}

/**
 * canUndo alone is enough to make assistUsed return true, whatever the other three inputs hold.
 */
private fun getCanUndo(canUndoState: MutableState<Boolean>): Boolean = canUndoState.value

private fun setCanUndo(canUndoState: MutableState<Boolean>, value: Boolean) {
    canUndoState.value = value
}

private fun getUndoBusy(undoBusyState: MutableState<Boolean>): Boolean = undoBusyState.value

private fun setUndoBusy(undoBusyState: MutableState<Boolean>, value: Boolean) {
    undoBusyState.value = value
}

private fun getUndoNotice(undoNoticeState: MutableState<String>): String = undoNoticeState.value

private fun setUndoNotice(undoNoticeState: MutableState<String>, value: String) {
    undoNoticeState.value = value
}

private fun getFernAvatarUrl(fernAvatarUrlState: MutableState<String?>): String? = fernAvatarUrlState.value

private fun setFernAvatarUrl(fernAvatarUrlState: MutableState<String?>, value: String) {
    fernAvatarUrlState.value = value
}

/**
 * True once the session did something: an ended notice or change summary
 * was set, the host joined at some point, or an undo is available.
 */
internal fun assistUsed(
    endedNotice: MutableState<String?>,
    lastChangeSummary: MutableState<String?>,
    hostHasEverJoined: MutableState<Boolean>,
    canUndo: MutableState<Boolean>,
): Boolean =
    !endedNotice.value.isNullOrBlank() || !lastChangeSummary.value.isNullOrBlank() || hostHasEverJoined.value || canUndo.value

/**
 * Compares against PERMISSION_GRANTED, so any other result, including a denial, yields false. The
 * check itself never prompts the user.
 */
private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Returns the audio route to normal mode and turns the speakerphone off.
 */
private fun resetAudioRoute(context: Context) {
    // Skipped on emulators.
    if (
        Build.FINGERPRINT.contains("generic") ||
        Build.HARDWARE == "ranchu" ||
        Build.PRODUCT.contains("emulator")
    ) {
        // A match on any one of the three build properties is enough to leave the audio manager
        // untouched.
        return
    }
    // Best-effort cleanup; failures are ignored.
    runCatching {
        // If the cast or either property write throws, runCatching swallows it and the remaining
        // steps in the block are skipped.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }
}

/*
 * Ends an assist session and turns incoming data packets into screen state, working only through
 * MutableState holders passed in by the caller. stopSession launches a coroutine that mutes the
 * local microphone and releases the room, then always hands off to markSessionEnded, which resets
 * the audio route and every session field. markSessionEnded decides feedback eligibility from the
 * room name and host-joined flag before it clears them. handleAssistData decodes a UTF-8 JSON
 * packet and updates the undo flag and the change summary only for "invitation.updated" messages.
 */
// Clears all session state; feedback is only offered when the host joined a named session.
internal fun markSessionEnded(
    roomNameState: MutableState<String?>,
    hostHasEverJoinedState: MutableState<Boolean>,
    context: Context,
    eventsJobState: MutableState<Job?>,
    roomState: MutableState<Room?>,
    statusState: MutableState<AssistStatus>,
    remoteParticipantState: MutableState<RemoteParticipant?>,
    hostIsSpeakingState: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    copyStrings: Map<String, String>,
    endedNoticeState: MutableState<String?>,
    feedbackSessionKeyState: MutableState<String?>,
    feedbackEligibleState: MutableState<Boolean>,
    notice: String? = null,
) {
    // The key is read here because the room name is cleared at the end of this function.
    val completedSessionKey = roomNameState.value
    // For example, a host who joined room "abc" qualifies, while a blank name or a host who never
    // joined does not.
    val completedConversation = hostHasEverJoinedState.value && !completedSessionKey.isNullOrBlank()
    resetAudioRoute(context)
    // The events job is cancelled before its reference is dropped, so its collector stops.
    eventsJobState.value?.cancel()
    eventsJobState.value = null
    roomState.value = null
    statusState.value = AssistStatus.Idle
    remoteParticipantState.value = null
    // This reset is safe only because the flag was already read into completedConversation.
    hostHasEverJoinedState.value = false
    hostIsSpeakingState.value = false
    agentPublishedState.value = null
    endedNoticeState.value = notice
        ?: t(copyStrings, "mobile.invitation_assist.session_ended_notice", "Chat ended. Your changes are saved. You can go back or start again.")
    // When the session does not qualify, the feedback fields keep whatever values they already
    // had.
    if (completedConversation) {
        feedbackSessionKeyState.value = completedSessionKey
        feedbackEligibleState.value = true
    }
    // The room name is cleared last, after its value was saved as the feedback key.
    roomNameState.value = null
}

internal fun stopSession(
    scope: CoroutineScope,
    roomState: MutableState<Room?>,
    roomNameState: MutableState<String?>,
    hostHasEverJoinedState: MutableState<Boolean>,
    context: Context,
    eventsJobState: MutableState<Job?>,
    statusState: MutableState<AssistStatus>,
    remoteParticipantState: MutableState<RemoteParticipant?>,
    hostIsSpeakingState: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    copyStrings: Map<String, String>,
    endedNoticeState: MutableState<String?>,
    feedbackSessionKeyState: MutableState<String?>,
    feedbackEligibleState: MutableState<Boolean>,
) {
    // Inside the coroutine, the microphone is turned off before release, and the safe calls skip
    // both steps when no room is set.
    scope.launch {
        try {
            roomState.value?.localParticipant?.setMicrophoneEnabled(false)
            roomState.value?.release()
        } catch (error: Exception) {
            // The failure is only logged; the finally block still runs the full reset.
            SentryLogcatAdapter.e("InvitationAssist", "stop failed", error)
        } finally {
            // The session state is reset even when stopping the room fails.
            markSessionEnded(
                roomNameState = roomNameState,
                hostHasEverJoinedState = hostHasEverJoinedState,
                context = context,
                eventsJobState = eventsJobState,
                roomState = roomState,
                statusState = statusState,
                remoteParticipantState = remoteParticipantState,
                hostIsSpeakingState = hostIsSpeakingState,
                agentPublishedState = agentPublishedState,
                copyStrings = copyStrings,
                endedNoticeState = endedNoticeState,
                feedbackSessionKeyState = feedbackSessionKeyState,
                feedbackEligibleState = feedbackEligibleState,
            )
        }
    }
}

private fun handleAssistData(
    gson: Gson,
    canUndoState: MutableState<Boolean>,
    undoNoticeState: MutableState<String?>,
    copyStrings: Map<String, String>,
    lastChangeSummaryState: MutableState<String?>,
    bytes: ByteArray,
) {
    try {
        // A null result or any other message type leaves all state unchanged.
        val update = gson.fromJson(String(bytes, Charsets.UTF_8), AssistUpdate::class.java)
        if (update?.type == "invitation.updated") {
            // A missing or false can_undo both count as not undoable.
            canUndoState.value = update.can_undo == true
            // Any earlier undo notice is cleared once a new update arrives.
            undoNoticeState.value = null
            // Without a usable explanation, a generic summary is chosen by whether the change can be undone.
            val explanation = update.explanation
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: if (update.can_undo == true) {
                    t(copyStrings, "mobile.invitation_assist.change_applied", "Fern updated your invitation.")
                } else {
                    t(copyStrings, "mobile.invitation_assist.change_reverted", "Fern reverted the last change.")
                }
            lastChangeSummaryState.value = explanation
        }
    } catch (error: Throwable) {
        // Catching Throwable turns a malformed or non-JSON packet into a warning log instead of a
        // crash.
        SentryLogcatAdapter.w("InvitationAssist", "bad assist data packet", error)
    }
}

/*
 * Runs a voice session with the agent Fern in a LiveKit room for one invitation. startSession
 * moves status from Idle through RequestingToken and Connecting to Connected. It fetches a room
 * token with the caller's auth token and retries once after a refresh when the failure looks like
 * an auth problem. Once connected it turns on the microphone, picks the agent participant and
 * collects room events in the composition's coroutine scope, routing assist-topic data and agent
 * navigation packets. All session state is remembered Compose state, and every failure returns
 * status to Idle with errorText set.
 */
/**
 * token may be null, and refreshAuthToken returns null when no new token can be had. onBack
 * receives whether the assist was used.
 */
internal suspend fun startSession(
    refreshAuthToken: suspend () -> String?,
    onTokenRefreshed: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    statusDelegate: MutableState<AssistStatus>,
    errorTextDelegate: MutableState<String?>,
    endedNoticeDelegate: MutableState<String?>,
    feedbackEligibleDelegate: MutableState<Boolean>,
    feedbackDismissedDelegate: MutableState<Boolean>,
    orbConfigDelegate: MutableState<FernOrbConfig>,
    liveTokenDelegate: MutableState<String?>,
    copyStrings: Map<String, String>,
    tokenClient: LivekitTokenClient,
    interviewLanguage: Language,
    invitationId: String,
    intent: String,
    roomNameDelegate: MutableState<String?>,
    roomDelegate: MutableState<Room?>,
    remoteParticipantDelegate: MutableState<RemoteParticipant?>,
    hostHasEverJoinedDelegate: MutableState<Boolean>,
    agentPublishedStateDelegate: MutableState<String?>,
    eventsJobDelegate: MutableState<Job?>,
    onBack: (Boolean) -> Unit,
    hostIsSpeakingDelegate: MutableState<Boolean>,
    feedbackSessionKeyDelegate: MutableState<String?>,
    gson: Gson,
    canUndoDelegate: MutableState<Boolean>,
    undoNoticeDelegate: MutableState<String?>,
    lastChangeSummaryDelegate: MutableState<String?>,
) {
    // The session state lives in the caller's holders; these delegates read and write them.
    var status by statusDelegate
    var errorText by errorTextDelegate
    var endedNotice by endedNoticeDelegate
    var feedbackEligible by feedbackEligibleDelegate
    var feedbackDismissed by feedbackDismissedDelegate
    var orbConfig by orbConfigDelegate
    var liveToken by liveTokenDelegate
    var roomName by roomNameDelegate
    var room by roomDelegate
    var remoteParticipant by remoteParticipantDelegate
    var hostHasEverJoined by hostHasEverJoinedDelegate
    var agentPublishedState by agentPublishedStateDelegate
    var eventsJob by eventsJobDelegate
    var hostIsSpeaking by hostIsSpeakingDelegate
    suspend fun request(token: String) = startSessionRequest(tokenClient, interviewLanguage, invitationId, intent, token)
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
    assertSpeakerphone(isEmulator, context)
    try {
        newRoom.connect(resp.url, resp.token, ConnectOptions(autoSubscribe = true))
        newRoom.localParticipant.setMicrophoneEnabled(true)
        status = AssistStatus.Connected
        assertSpeakerphone(isEmulator, context)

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
            syncAgentPublishedState(agentPublishedStateDelegate, p)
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
                        if (room === newRoom) {
                            runCatching { newRoom.release() }
                            markSessionEnded(
                                roomNameState = roomNameDelegate,
                                hostHasEverJoinedState = hostHasEverJoinedDelegate,
                                context = context,
                                eventsJobState = eventsJobDelegate,
                                roomState = roomDelegate,
                                statusState = statusDelegate,
                                remoteParticipantState = remoteParticipantDelegate,
                                hostIsSpeakingState = hostIsSpeakingDelegate,
                                agentPublishedState = agentPublishedStateDelegate,
                                copyStrings = copyStrings,
                                endedNoticeState = endedNoticeDelegate,
                                feedbackSessionKeyState = feedbackSessionKeyDelegate,
                                feedbackEligibleState = feedbackEligibleDelegate,
                            )
                        }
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
                        syncAgentPublishedState(agentPublishedStateDelegate, selected)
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
                        syncAgentPublishedState(agentPublishedStateDelegate, e.participant)
                    }
                }
                is RoomEvent.DataReceived -> {
                    // Assist data and app navigation arrive on separate topics; packets on any
                    // other topic are dropped.
                    if (e.topic == "sponic.invitation.assist") {
                        handleAssistData(gson, canUndoDelegate, undoNoticeDelegate, copyStrings, lastChangeSummaryDelegate, e.data)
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
                                            pageKey = cmd.route.key,
                                            pageParams = cmd.route.params
                                        )
                                    )
                                }
                                // Ends the screen by reporting through onBack whether the
                                // assist was used; mode switches, closing notices and
                                // unparsable packets do nothing.
                                FernNavCommand.EndSession -> {
                                    onBack(assistUsed(endedNoticeDelegate, lastChangeSummaryDelegate, hostHasEverJoinedDelegate, canUndoDelegate))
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

/*
 * Provides a footer surface that stacks action content in a centered column, and a helper that
 * turns a raw PCM buffer into a 0..100 loudness percentage from the root-mean-square of its
 * samples. The level helper reads only a duplicate of the buffer, so the caller's position and
 * byte order stay unchanged.
 */
/**
 * Only the top corners are rounded, and content runs in ColumnScope so callers can use column
 * modifiers such as align.
 */
@Composable
private fun AssistActionFooter(
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 3.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = SponicaSpacing.Step6, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            content = content
        )
    }
}

/**
 * Returns null for non-positive frames or channels, widths other than 16 or 32 bits, or a buffer
 * with no whole sample.
 */
internal fun assistAudioLevelPercent(
    audioBuffer: ByteBuffer,
    bitsPerSample: Int,
    channels: Int,
    frames: Int
): Int? {
    if (frames <= 0 || channels <= 0) return null
    val bytesPerSample = bitsPerSample / 8
    if (bytesPerSample != 2 && bytesPerSample != 4) return null
    val local = audioBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
    // Reading always starts at index zero, whatever position the caller left.
    local.rewind()
    // With 1000 bytes of 16-bit audio, 500 samples are available, but frames 200 and channels 2
    // cap reading at 400.
    val totalSamples = min(local.remaining() / bytesPerSample, frames * channels)
    if (totalSamples <= 0) return null
    var sumSquares = 0.0
    when (bytesPerSample) {
        2 -> repeat(totalSamples) {
            // Dividing by 32767 maps samples to about -1..1.
            val sample = local.short.toDouble() / Short.MAX_VALUE.toDouble()
            sumSquares += sample * sample
        }
        4 -> repeat(totalSamples) {
            val raw = local.int
            // 32-bit samples are read as float when plausible, otherwise as 32-bit integer PCM
            val floatSample = Float.fromBits(raw)
            val normalized = if (floatSample.isFinite() && abs(floatSample) <= 1.25f) {
                floatSample.toDouble().coerceIn(-1.0, 1.0)
            } else {
                raw.toDouble() / Int.MAX_VALUE.toDouble()
            }
            sumSquares += normalized * normalized
        }
    }
    val rms = sqrt(sumSquares / totalSamples)
    // RMS is amplified so that ordinary speech levels span the 0..100 range
    val boosted = (rms * 650.0).toInt()
    return boosted.coerceIn(0, 100)
}
