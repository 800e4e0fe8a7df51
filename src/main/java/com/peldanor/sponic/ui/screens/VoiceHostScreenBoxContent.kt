package com.peldanor.sponic.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.FernQuestion
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.InterviewSuggestions
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.LabPersonaClient
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant

import kotlinx.coroutines.CoroutineScope

// Content of the voice host screen's box layout. Holds the captured state, settings and
// callbacks that the content reads in invoke(BoxWithConstraintsScope, Composer, Int).
private class VoiceHostScreenBoxContent(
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
    private val orbConfigDelegate: MutableState<FernOrbConfig?>,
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
    private val suggestionTrayDelegate: MutableState<InterviewSuggestions.Tray?>,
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
    private val suggestionLastSeqDelegate: MutableState<Long?>,
    private val startAfterMicPermissionDelegate: MutableState<Boolean>,
    private val fernPerfAgentReadyDoneDelegate: MutableState<Boolean>,
    private val displayNameDelegate: MutableState<String?>,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit
