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
    }
  }

  // Pressing the back arrow stops the session before reporting to onBack whether anything changed.
  Scaffold(
    topBar = {
      SponicaTopAppBar(
        title = screenTitle,
        actions = topBarActions,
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
        connectionState = connectionKey,
        agentSpeaking = hostIsSpeaking.value && status.value == AssistStatus.Connected,
        agentState = agentPublishedState.value,
        agentPresent = hostHasEverJoined.value || status.value != AssistStatus.Connected,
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
            secondaryColor = MaterialTheme.colorScheme.tertiary,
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
          "invitation_assist",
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
          onDismiss = { feedbackDismissed.value = true },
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
