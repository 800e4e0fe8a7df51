package com.peldanor.sponic.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.FernQuestion
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.InterviewSuggestions
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.LiveLanguageSwitch
import com.peldanor.sponic.network.LabPersonaClient
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaIconSize
import com.peldanor.sponic.ui.theme.SponicaSpacing

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the voice host screen's box layout. Holds the captured state, settings and
// callbacks that the content reads in invoke(BoxWithConstraintsScope).
internal class VoiceHostScreenBoxContent(
    private val mode: String,
    private val interviewType: String?,
    private val debugMode: Boolean,
    private val topBarActions: SponicaTopBarActions,
    private val interviewLanguage: Language,
    private val resolvedGatheringLabel: String,
    private val showInterviewPrompt: Boolean,
    private val roomDelegate: MutableState<Room?>,
    private val statusDelegate: MutableState<Status>,
    private val micMonitorAttachedDelegate: MutableState<Boolean>,
    private val remoteParticipantDelegate: MutableState<RemoteParticipant?>,
    private val fernPerfT0Delegate: MutableLongState,
    private val agentPublishedStateDelegate: MutableState<String?>,
    private val hostIsSpeakingDelegate: MutableState<Boolean>,
    private val fernPerfFirstAudioDoneDelegate: MutableState<Boolean>,
    private val lastHostSpeechAtMillisDelegate: MutableLongState,
    private val waitingForAgentSecondsDelegate: MutableIntState,
    private val hostHasEverJoinedDelegate: MutableState<Boolean>,
    private val lastUserSpeechAtMillisDelegate: MutableLongState,
    private val roomNameDelegate: MutableState<String?>,
    private val liveSessionLanguageDelegate: MutableState<String?>,
    private val copyStrings: Map<String, String>,
    private val scope: CoroutineScope,
    private val liveTokenDelegate: MutableState<String?>,
    private val labPersonasDelegate: MutableState<List<LabPersonaClient.Persona>>,
    private val labCurrentIdDelegate: MutableState<String?>,
    private val labPersonaNameDelegate: MutableState<String?>,
    private val fernAvatarUrlDelegate: MutableState<String?>,
    private val labSheetOpenDelegate: MutableState<Boolean>,
    private val orbConfigDelegate: MutableState<FernOrbConfig>,
    private val secondsSinceConnectDelegate: MutableIntState,
    private val context: Context,
    private val onTokenRefreshed: (String, String?) -> Unit,
    private val isRefreshingTokenDelegate: MutableState<Boolean>,
    private val errorTextDelegate: MutableState<String?>,
    private val errorCodeDelegate: MutableState<String?>,
    private val explicitRoom: String?,
    private val refreshAuthToken: suspend () -> String?,
    private val onFeedbackTextClick: () -> Unit,
    private val onTranscriptClick: () -> Unit,
    private val endedNoticeDelegate: MutableState<String?>,
    private val interviewIdDelegate: MutableState<String?>,
    private val feedbackSessionKeyDelegate: MutableState<String?>,
    private val feedbackEligibleDelegate: MutableState<Boolean>,
    private val feedbackDismissedDelegate: MutableState<Boolean>,
    private val feedbackSubmittedDelegate: MutableState<Boolean>,
    private val debugPromptDelegate: MutableState<InterviewDebugPrompt?>,
    private val suggestionTrayDelegate: MutableState<InterviewSuggestions.Tray>,
    private val fernQuestionDelegate: MutableState<FernQuestion.State?>,
    private val onInterviewLanguageChanged: (String) -> Unit,
    private val pendingLanguageSwitchDelegate: MutableState<String?>,
    private val onTextInterviewClick: () -> Unit,
    private val closingOutcomeWireDelegate: MutableState<String?>,
    private val onInterviewCompleted: () -> Unit,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val awaitInterviewLanguageSettled: suspend () -> Boolean,
    private val tokenClient: LivekitTokenClient,
    private val entryPoint: String,
    private val onAbsorbServerInterviewLanguage: (String?) -> Unit,
    private val onBack: () -> Unit,
    private val switchingModalityDelegate: MutableState<Boolean>,
    private val startAttemptDelegate: MutableState<Int>,
    private val suggestionLastSeqDelegate: MutableState<Long>,
    private val startAfterMicPermissionDelegate: MutableState<Boolean>,
    private val fernPerfAgentReadyDoneDelegate: MutableState<Boolean>,
    private val displayNameDelegate: MutableState<String?>,
    private val hostLevel: Animatable<Float, AnimationVector1D>,
    private val micLevel: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Draws the screen inside the box: the live area (language picker, Lab persona line, mic
     * circle, status, Fern's question and answer chips, the switch to text, the end-of-session
     * block) scrolls above the action footer. Heights under 640 dp get a smaller circle.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val compact = scope.maxHeight < 640.dp
        val outerMicSize = if (compact) 200.dp else 260.dp
        val innerMicSize = outerMicSize * 0.55f
        val buttonHeight = if (compact) 48.dp else 52.dp
        val status = statusDelegate.value
        val connected = status == Status.Connected
        Column(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = SponicaSpacing.screenPadding, vertical = SponicaSpacing.step4),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            ) {
                if (mode == "interview") {
                    val shown = liveSessionLanguageDelegate.value ?: interviewLanguage.code
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2, Alignment.CenterHorizontally)) {
                        LiveLanguageSwitch.menuOptions(shown).forEach { option ->
                            OnboardingChip(
                                label = option.name,
                                selected = option.current,
                                enabled = pendingLanguageSwitchDelegate.value == null,
                                modifier = Modifier.testTag("voice_host.language.${option.code}"),
                                onClick = {
                                    VoiceHostScreenHelpers.pickLanguage(
                                        shown, onInterviewLanguageChanged, statusDelegate, this@VoiceHostScreenBoxContent.scope,
                                        pendingLanguageSwitchDelegate, roomDelegate, option.code,
                                    )
                                },
                            )
                        }
                    }
                }
                labPersonaNameDelegate.value?.let { persona ->
                    Text(
                        text = t(copyStrings, "mobile.voice.lab_persona", "Lab persona: {name}", mapOf("name" to persona)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
                MicCircleContent(
                    hostLevel = hostLevel,
                    micLevel = micLevel,
                    status = statusDelegate,
                    hostIsSpeaking = hostIsSpeakingDelegate,
                    agentPublishedState = agentPublishedStateDelegate,
                    hostHasEverJoined = hostHasEverJoinedDelegate,
                    fernAvatarUrl = fernAvatarUrlDelegate,
                    mode = mode,
                    scope = this@VoiceHostScreenBoxContent.scope,
                    outerMicSize = outerMicSize,
                    innerMicSize = innerMicSize,
                    micIconSize = SponicaIconSize.Large,
                    labPersonaName = labPersonaNameDelegate,
                    labPersonas = labPersonasDelegate,
                    labCurrentId = labCurrentIdDelegate,
                    labSheetOpen = labSheetOpenDelegate,
                    liveToken = liveTokenDelegate,
                    orbConfig = orbConfigDelegate,
                )
                Text(
                    text = statusLine(status),
                    modifier = Modifier.testTag(VOICE_HOST_STATUS_TAG),
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                val question = FernQuestion.cardTitle(fernQuestionDelegate.value)
                val tray = suggestionTrayDelegate.value
                if (question != null && FernQuestion.cardVisible(connected, tray.items.isNotEmpty(), fernQuestionDelegate.value)) {
                    Surface(shape = SponicShapes.button, color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                        Text(question, modifier = Modifier.padding(SponicaSpacing.step3), style = MaterialTheme.typography.bodyLarge)
                    }
                }
                if (connected && tray.items.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2, Alignment.CenterHorizontally)) {
                        tray.items.take(InterviewSuggestions.MAX_ITEMS).forEach { item ->
                            OnboardingChip(label = item.label, selected = item.label in tray.selectedLabels, outlined = true)
                        }
                    }
                }
                if (mode == "interview" && endedNoticeDelegate.value == null) {
                    TextButton(
                        onClick = {
                            VoiceHostScreenHelpers.switchOrOpenTextInterview(
                                onTextInterviewClick, statusDelegate, switchingModalityDelegate, roomDelegate,
                                startAttemptDelegate, liveSessionLanguageDelegate, pendingLanguageSwitchDelegate,
                                suggestionTrayDelegate, suggestionLastSeqDelegate, mode, interviewType,
                                onInterviewCompleted, roomNameDelegate, hostHasEverJoinedDelegate,
                                closingOutcomeWireDelegate, context, fernPerfT0Delegate, remoteParticipantDelegate,
                                hostIsSpeakingDelegate, agentPublishedStateDelegate, secondsSinceConnectDelegate,
                                waitingForAgentSecondsDelegate, lastUserSpeechAtMillisDelegate,
                                lastHostSpeechAtMillisDelegate, micMonitorAttachedDelegate, fernQuestionDelegate,
                                copyStrings, endedNoticeDelegate, feedbackEligibleDelegate, feedbackSessionKeyDelegate,
                            )
                        },
                        modifier = Modifier.testTag("voice_host.switch_to_text"),
                    ) {
                        Text(t(copyStrings, "mobile.voice.switch_to_text", "I’d rather type"))
                    }
                }
                SessionAftermath(
                    mode, explicitRoom, copyStrings, interviewType.orEmpty(), interviewLanguage, refreshAuthToken,
                    onFeedbackTextClick, buttonHeight, onTranscriptClick, debugMode, showInterviewPrompt,
                    endedNoticeDelegate, interviewIdDelegate, feedbackSessionKeyDelegate, feedbackEligibleDelegate,
                    feedbackDismissedDelegate, liveTokenDelegate, feedbackSubmittedDelegate, errorTextDelegate, context,
                    errorCodeDelegate, debugPromptDelegate,
                ).invoke(this)
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
                tonalElevation = 3.dp,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = SponicaSpacing.step6, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    VoiceHostActionFooter(
                        { SignInBlock() }, context, micPermissionLauncher, this@VoiceHostScreenBoxContent.scope,
                        closingOutcomeWireDelegate, mode, interviewType.orEmpty(), awaitInterviewLanguageSettled,
                        copyStrings, tokenClient, explicitRoom, interviewLanguage, debugMode, entryPoint, refreshAuthToken,
                        onAbsorbServerInterviewLanguage, onInterviewCompleted, onBack, onTextInterviewClick,
                        onInterviewLanguageChanged, buttonHeight, statusDelegate, liveTokenDelegate,
                        startAfterMicPermissionDelegate, startAttemptDelegate, switchingModalityDelegate, fernPerfT0Delegate,
                        fernPerfAgentReadyDoneDelegate, fernPerfFirstAudioDoneDelegate, errorTextDelegate, errorCodeDelegate,
                        endedNoticeDelegate, feedbackEligibleDelegate, feedbackSessionKeyDelegate, orbConfigDelegate,
                        roomNameDelegate, displayNameDelegate, debugPromptDelegate, liveSessionLanguageDelegate,
                        pendingLanguageSwitchDelegate, suggestionTrayDelegate, suggestionLastSeqDelegate,
                        fernQuestionDelegate, interviewIdDelegate, feedbackDismissedDelegate, feedbackSubmittedDelegate,
                        roomDelegate, remoteParticipantDelegate, hostHasEverJoinedDelegate, agentPublishedStateDelegate,
                        hostIsSpeakingDelegate, secondsSinceConnectDelegate, waitingForAgentSecondsDelegate,
                        lastUserSpeechAtMillisDelegate, lastHostSpeechAtMillisDelegate, micMonitorAttachedDelegate,
                        resolvedGatheringLabel,
                    ).invoke(this)
                }
            }
        }
        if (labSheetOpenDelegate.value) LabPersonaSheet()
    }

    /** What the session is doing, in one line under the circle. */
    private fun statusLine(status: Status): String = when (status) {
        Status.Idle -> endedNoticeDelegate.value?.let { "" }
            ?: t(copyStrings, "mobile.voice.idle", "Tap Start when you’re ready.")
        Status.RequestingToken -> t(copyStrings, "mobile.voice.requesting", "Getting ready…")
        Status.Connecting -> t(copyStrings, "mobile.voice.connecting", "Connecting…")
        Status.Connected -> when {
            !hostHasEverJoinedDelegate.value -> t(
                copyStrings, "mobile.voice.waiting_for_fern", "Connected — waiting for Fern ({s}s)",
                mapOf("s" to secondsSinceConnectDelegate.intValue.toString()),
            )
            hostIsSpeakingDelegate.value -> t(copyStrings, "mobile.voice.fern_speaking", "Fern is speaking")
            waitingForAgentSecondsDelegate.intValue >= 8 -> t(copyStrings, "mobile.voice.fern_thinking", "Fern is thinking…")
            else -> t(copyStrings, "mobile.voice.listening", "Connected — Fern is listening")
        }
    }

    /** Shown in place of Start without a session token: signs in again through a token refresh. */
    @Composable
    private fun SignInBlock() {
        Text(
            t(copyStrings, "mobile.voice.please_sign_in", "Please sign in to talk to Fern."),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        TextButton(
            enabled = !isRefreshingTokenDelegate.value,
            onClick = {
                isRefreshingTokenDelegate.value = true
                this.scope.launch {
                    try {
                        val fresh = refreshAuthToken()?.takeIf { it.isNotBlank() }
                        if (fresh != null) {
                            liveTokenDelegate.value = fresh
                            onTokenRefreshed(fresh, null)
                        } else {
                            errorTextDelegate.value = t(copyStrings, "mobile.voice.sign_in_failed", "Couldn’t sign you in. Sign in again from the menu.")
                        }
                    } finally {
                        isRefreshingTokenDelegate.value = false
                    }
                }
            },
        ) {
            Text(t(copyStrings, "mobile.voice.sign_in_again", "Sign in again"))
        }
    }

    /** The Lab persona picker: which persona Fern plays in the next session (Lab accounts only). */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun LabPersonaSheet() {
        val close = { labSheetOpenDelegate.value = false }
        val pick: (String?) -> Unit = { personaId ->
            this.scope.launch {
                val token = liveTokenDelegate.value
                if (!token.isNullOrBlank()) LabPersonaClient.set(token, personaId)
                refreshLabPersonas(liveTokenDelegate, labPersonasDelegate, labCurrentIdDelegate, labPersonaNameDelegate, fernAvatarUrlDelegate)
                close()
            }
        }
        ModalBottomSheet(onDismissRequest = close) {
            Column(modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.screenPadding)) {
                Text(t(copyStrings, "mobile.voice.lab_title", "Lab personas"), style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { pick(null) }) {
                    Text(t(copyStrings, "mobile.voice.lab_default", "Default Fern"))
                }
                labPersonasDelegate.value.forEach { persona ->
                    TextButton(onClick = { pick(persona.id) }) {
                        Text(if (persona.id == labCurrentIdDelegate.value) "✓ ${persona.name}" else persona.name)
                    }
                }
            }
        }
    }
}
