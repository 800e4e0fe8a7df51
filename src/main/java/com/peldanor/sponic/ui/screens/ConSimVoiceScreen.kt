/*
 * Runs a voice role-play session against a chosen persona: it loads the persona list for the
 * signed-in token, lets the user pick one, and puts the start behind the microphone permission. It
 * then opens a server run, requests a voice token, and drives the realtime voice client, whose
 * callbacks write status and transcript text into Compose state. All session state lives in
 * remembered variables shared by the local functions beginSession, stopSession and onStartClicked,
 * so recomposition always reads the latest values. The required order is permission, then
 * startVoiceRun, then voiceToken, then client.start(). Teardown happens through stopSession or
 * screen disposal, which stop the client and restore audio routing through setCommAudio.
 */
package com.peldanor.sponic.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.audio.XaiRealtimeVoiceClient
import com.peldanor.sponic.network.ConSimClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ConSim voice panel. Lists personas, starts a ConSim voice run, opens the
 * realtime voice client, and shows the transcripts plus live status.
 */
@Composable
fun ConSimVoiceScreen(
    authToken: String?,
    topBarActions: SponicaTopBarActions,
    initialPersonaSlug: String? = null,
    autoStart: Boolean = false,
    onBack: () -> Unit,
) {
    // The context is used both for the microphone permission check and to reach the AudioManager
    // in setCommAudio.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapping the client in remember keeps one ConSimClient instance across recompositions
    // instead of building a new one each time.
    val consim = remember { ConSimClient() }

    // The LaunchedEffect keyed on authToken fills this list, and the picker and the auto-select
    // effect both read it.
    var personas by remember { mutableStateOf<List<ConSimClient.Persona>>(emptyList()) }
    var loadingPersonas by remember { mutableStateOf(true) }
    // This stays null until the user taps a persona or the auto-select effect matches
    // initialPersonaSlug, and the Start button stays disabled while it is null.
    var selected by remember { mutableStateOf<ConSimClient.Persona?>(null) }

    // A non-null value is shown in the error card at the top, and beginSession clears it at the
    // start of each attempt.
    var error by remember { mutableStateOf<String?>(null) }

    // Session state.
    var running by remember { mutableStateOf(false) }
    // This is true from the moment beginSession passes its checks until the client starts or a
    // step fails. Together with running it hides the picker, and it keeps the End button disabled.
    var starting by remember { mutableStateOf(false) }
    var statusLabel by remember { mutableStateOf("Idle") }
    var runCode by remember { mutableStateOf<String?>(null) }
    // runId is what stopRun needs, while runCode is only displayed in the top bar and the session
    // card.
    var runId by remember { mutableStateOf<String?>(null) }
    // Both transcripts are emptied at the start of every session, so text from an earlier run
    // never carries over.
    var personaSaid by remember { mutableStateOf("") }
    var fernSaid by remember { mutableStateOf("") }

    // Voice client reference + the "mic permission" gate.
    var voiceClient by remember { mutableStateOf<XaiRealtimeVoiceClient?>(null) }
    // This records that Start was pressed before permission was granted, so the permission
    // callback only begins a session if one was actually requested.
    var pendingStart by remember { mutableStateOf(false) }

    // A session starts only when the token is non-blank and a persona is selected. Otherwise the
    // function sets an error message and launches nothing.
    fun beginSession() {
        val me = authToken
        val persona = selected
        if (me.isNullOrBlank()) { error = "Not signed in."; return }
        if (persona == null) { error = "Pick a persona first."; return }
        error = null
        starting = true
        statusLabel = "Starting…"
        personaSaid = ""
        fernSaid = ""

        // The work runs in the composition's coroutine scope, so it is cancelled if the screen
        // leaves composition mid-start.
        scope.launch {
            // 1. Server opens a run.
            val startRes = withContext(Dispatchers.IO) {
                consim.startRun(me, persona.slug)
            }
            // If the run fails to open, the state resets to Idle and no voice token is requested.
            if (startRes is ConSimClient.Result.Error) {
                error = "Start failed: ${startRes.errorCode}"
                starting = false; statusLabel = "Idle"
                return@launch
            }
            // Every result that is not an Error is treated as Ok here.
            val okRun = (startRes as ConSimClient.Result.Ok).value
            runId = okRun.run_id
            runCode = okRun.run_code

            // 2. Mint a voice token; "voice_not_supported" is surfaced plainly.
            val tok = withContext(Dispatchers.IO) { consim.voiceToken(me, persona.slug) }
            if (tok is ConSimClient.Result.Ok) {
                val vt = tok.value
                // Audio routing switches to communication mode before the client starts.
                setCommAudio(context, true)
                // Every connection and turn-detection setting comes from the token response, so
                // the screen hard-codes no voice configuration.
                val client = XaiRealtimeVoiceClient(
                    wsUrl = vt.ws_url,
                    token = vt.token,
                    instructions = vt.instructions,
                    voice = vt.voice,
                    sampleRateHz = vt.sample_rate,
                    vadThreshold = vt.turn_detection.threshold,
                    vadPrefixPaddingMs = vt.turn_detection.prefix_padding_ms,
                    vadSilenceDurationMs = vt.turn_detection.silence_duration_ms,
                    onStatus = { s ->
                        statusLabel = when (s) {
                            // Each client status maps to a label, and Closed maps back to "Idle",
                            // the same label stopSession sets.
                            XaiRealtimeVoiceClient.Status.Connecting -> "Connecting…"
                            XaiRealtimeVoiceClient.Status.Listening -> "Listening for Fern"
                            XaiRealtimeVoiceClient.Status.Speaking -> "Persona speaking"
                            XaiRealtimeVoiceClient.Status.Closed -> "Idle"
                        }
                    },
                    onError = { e -> error = e },
                    onPersonaText = { delta ->
                        // Deltas arrive in pieces; append.
                        personaSaid = (personaSaid + delta).takeLast(1_200)
                    },
                    onFernText = { text ->
                        fernSaid = text.takeLast(1_200)
                    },
                )
                // The client is stored so that stopSession and the dispose handler can stop it.
                voiceClient = client
                client.start()
                // running becomes true only after start() returns, which swaps the picker for the
                // session panel.
                running = true
                starting = false
            } else if (tok is ConSimClient.Result.Error) {
                // "voice_not_supported" gets a message naming the persona, and every other code is
                // shown raw.
                error = when (tok.errorCode) {
                    "voice_not_supported" ->
                        "${persona.display_name} is software-text only (no voice for this language)."
                    else -> "Token failed: ${tok.errorCode}"
                }
                // Close the run we opened.
                val rid = runId
                // The run opened in step 1 is closed with reason "failed". runId and runCode are
                // then cleared, so a later stopSession will not stop it a second time.
                if (rid != null) consim.stopRun(me, rid, reason = "failed")
                runId = null; runCode = null
                starting = false; statusLabel = "Idle"
            }
        }
    }

    // Local state resets immediately, and the server stop is launched without waiting. rid is
    // captured before runId is cleared because the launched block runs later.
    fun stopSession(reason: String) {
        val c = voiceClient
        c?.stop()
        voiceClient = null
        setCommAudio(context, false)
        running = false
        starting = false
        statusLabel = "Idle"
        val me = authToken
        val rid = runId
        // The server call is skipped when there is no token or no open run, for example when Stop
        // is pressed after a failed start.
        if (me != null && rid != null) {
            scope.launch { consim.stopRun(me, rid, reason) }
        }
        runId = null
        runCode = null
    }

    // The callback fires once per permission request with the user's answer.
    val micPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && pendingStart) {
            pendingStart = false
            beginSession()
        } else if (!granted) {
            pendingStart = false
            error = "Microphone permission is required."
        }
    }

    // When permission is already granted the session begins at once. Otherwise beginSession runs
    // later from the permission callback.
    fun onStartClicked() {
        val micGranted = hasMic(context)
        if (!micGranted) {
            pendingStart = true
            micPermission.launch(android.Manifest.permission.RECORD_AUDIO)
        } else {
            beginSession()
        }
    }

    // This reruns whenever authToken changes. A null or blank token ends the loading state and
    // leaves the list empty.
    LaunchedEffect(authToken) {
        val me = authToken
        // Returning here makes the picker show "No personas available" instead of a spinner.
        if (me.isNullOrBlank()) { loadingPersonas = false; return@LaunchedEffect }
        loadingPersonas = true
        when (val r = consim.listPersonas(me)) {
            is ConSimClient.Result.Ok -> personas = r.value
            is ConSimClient.Result.Error -> error = "Couldn't load personas: ${r.errorCode}"
        }
        loadingPersonas = false
    }

    // Auto-select + auto-start once personas have loaded.
    var autoStarted by remember { mutableStateOf(false) }
    // This reruns when personas arrive. For example, with initialPersonaSlug "x" and a list
    // containing slug "x", that persona is selected, and if autoStart is true the start flow runs
    // once.
    LaunchedEffect(personas, initialPersonaSlug, autoStart) {
        if (autoStarted) return@LaunchedEffect
        if (personas.isNotEmpty()) {
            // The selection is filled only when nothing is chosen yet, so a user's pick is never
            // overwritten. A slug that is not in the list leaves the selection null and blocks
            // auto-start.
            if (initialPersonaSlug != null && selected == null) {
                selected = personas.firstOrNull { it.slug == initialPersonaSlug }
            }
            // autoStarted is set before starting, so a rerun of this effect caused by the state
            // changes cannot start a second session.
            if (autoStart && selected != null && !running && !starting) {
                autoStarted = true
                onStartClicked()
            }
        }
    }

    // Tear down on screen exit.
    DisposableEffect(Unit) {
        onDispose {
            // Only the voice client and audio routing are torn down here. Run bookkeeping is
            // handled by stopSession, which back navigation calls when a session is running.
            voiceClient?.stop()
            voiceClient = null
            setCommAudio(context, false)
        }
    }

    // The back action closes an active session with reason "completed" before it navigates away.
    Scaffold(
        topBar = {
            ConSimTopBar(
                topBarActions = topBarActions,
                onBack = {
                    if (running) stopSession("completed")
                    onBack()
                },
                statusLabel = statusLabel,
                runCode = runCode,
                running = running,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(SponicaSpacing.step4)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                "ConSim agentic-human-sim voice. This tablet role-plays a persona; start Fern's interview on the OTHER tablet so she hears it across the air.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(SponicaSpacing.step4))

            // Errors surface in a Card, not silently.
            error?.let { e ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = SponicaSpacing.step3),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) { ErrorCardBody(e) }
            }

            // Persona picker (hidden while a session is running or starting).
            if (!running && !starting) {
                Text("Persona", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(SponicaSpacing.step2))
                // The picker shows one of three states: a spinner while loading, a notice for an
                // empty list, or one button per persona.
                if (loadingPersonas) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.height(0.dp))
                        Text("  Loading personas…", style = MaterialTheme.typography.bodyMedium)
                    }
                } else if (personas.isEmpty()) {
                    Text(
                        "No personas available (admin/oracle only).",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    personas.forEach { p ->
                        val isSel = (selected?.id == p.id)
                        OutlinedButton(
                            onClick = { selected = p },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            shape = SponicShapes.button,
                            colors = if (isSel) ButtonDefaults.outlinedButtonColors(
                                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            ) else ButtonDefaults.outlinedButtonColors(),
                        ) { PersonaButtonLabel(p) }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Enabling requires only a non-null token. A blank token still enables the button,
                // but beginSession then reports "Not signed in."
                SponicaPrimaryButton(
                    onClick = { onStartClicked() },
                    enabled = selected != null && authToken != null,
                    modifier = Modifier.fillMaxWidth(),
                    shape = SponicShapes.button,
                ) { Text("Start ConSim voice session") }
            } else {
                // Active session panel.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    ),
                ) { SessionCardBody(selected, statusLabel, runCode) }
                Spacer(Modifier.height(SponicaSpacing.step4))

                // The two transcripts read the state that the voice client callbacks write.
                TranscriptBlock(label = "Fern (heard)", text = fernSaid)
                Spacer(Modifier.height(10.dp))
                // The fallback label covers a null selection.
                val personaName = selected?.display_name ?: "Persona"
                TranscriptBlock(label = personaName, text = personaSaid)
                Spacer(Modifier.height(SponicaSpacing.step6))
                // The End button stays disabled while starting, so a stop cannot race the
                // in-flight start coroutine.
                Button(
                    onClick = { stopSession(reason = "completed") },
                    enabled = !starting,
                    modifier = Modifier.fillMaxWidth(),
                    shape = SponicShapes.button,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text("End session") }
            }
        }
    }
}

/**
 * This checks the runtime RECORD_AUDIO grant and decides whether onStartClicked must ask the user
 * first.
 */
private fun hasMic(context: android.content.Context): Boolean =
    context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

/**
 * Voice-call audio routing. Switches to MODE_IN_COMMUNICATION and, when no
 * headset (wired / BT A2DP / BT SCO) is attached, routes to the speakerphone.
 * Turning it off restores MODE_NORMAL and switches the speakerphone off.
 */
internal fun setCommAudio(context: android.content.Context, on: Boolean) {
    // Any exception from getting or configuring the AudioManager is swallowed, so turning routing
    // on or off never fails the caller.
    try {
        val am = context.getSystemService(android.content.Context.AUDIO_SERVICE)
            as android.media.AudioManager
        if (on) {
            am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
            // Any one of a wired headset, Bluetooth A2DP or Bluetooth SCO counts as attached.
            @Suppress("DEPRECATION")
            val headsetAttached = am.isWiredHeadsetOn ||
                am.isBluetoothA2dpOn || am.isBluetoothScoOn
            // The speakerphone is turned on only when no headset is attached, so audio reaches the
            // room through the device speaker.
            if (!headsetAttached) {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = true
            }
        } else {
            // Turning routing off always turns the speakerphone off, whether or not a headset was
            // attached when it was turned on.
            am.mode = android.media.AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = false
        }
    } catch (_: Exception) {
        // AudioManager unavailable — leave routing to the system.
    }
}

/**
 * The label sits above a card that shows the transcript text.
 */
@Composable
private fun TranscriptBlock(label: String, text: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(2.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            // Blank text, including whitespace only, shows a dash so the card never renders empty.
            Text(
                text = if (text.isBlank()) "—" else text,
                modifier = Modifier
                    .padding(SponicaSpacing.step3)
                    .fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
