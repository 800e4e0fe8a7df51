/*
 * Forwards a voice-session start request to startSession, passing every argument through unchanged
 * under the same name. The function adds no checks, defaults or ordering of its own, so
 * startSession alone decides how a start attempt behaves, including when the suspending callbacks
 * awaitInterviewLanguageSettled and refreshAuthToken run. The MutableState, MutableIntState and
 * MutableLongState holders are passed as references, not copies, so any value startSession writes
 * through them is the same state the caller reads.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.FernQuestion
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.InterviewSuggestions
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.ui.components.FernOrbConfig

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant

import kotlinx.coroutines.CoroutineScope

/**
 * Being suspend, this call holds the caller's coroutine until startSession returns. The scope
 * parameter is only handed on, so anything started on it belongs to that scope and not to this
 * call. Many parameters share a type, such as the several MutableState<Boolean> and
 * MutableState<String?> holders, so only their names tell them apart and a swapped argument would
 * still compile. The two nullable callbacks at the end reach startSession as given, null included.
 * Adding a parameter means adding it both here and in the call below.
 */
internal suspend fun micPermissionStart(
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
    // Every argument is named, so the call keeps matching startSession's parameters by name even
    // if their order differs or changes. Passing them by position would risk silently swapping
    // same-typed holders such as hostIsSpeaking and micMonitorAttached. If startSession gives a
    // parameter a default value and it is left out here, the default is used with no compiler
    // error, so a new parameter must be listed explicitly to take the caller's value.
    startSession(
        awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
        tokenClient = tokenClient,
        mode = mode,
        explicitRoom = explicitRoom,
        interviewLanguage = interviewLanguage,
        interviewType = interviewType,
        debugMode = debugMode,
        entryPoint = entryPoint,
        refreshAuthToken = refreshAuthToken,
        context = context,
        scope = scope,
        status = status,
        startAttempt = startAttempt,
        switchingModality = switchingModality,
        closingOutcomeWire = closingOutcomeWire,
        fernPerfT0 = fernPerfT0,
        fernPerfAgentReadyDone = fernPerfAgentReadyDone,
        fernPerfFirstAudioDone = fernPerfFirstAudioDone,
        errorText = errorText,
        errorCode = errorCode,
        endedNotice = endedNotice,
        feedbackEligible = feedbackEligible,
        feedbackSessionKey = feedbackSessionKey,
        orbConfig = orbConfig,
        copyStrings = copyStrings,
        liveToken = liveToken,
        roomName = roomName,
        displayName = displayName,
        debugPrompt = debugPrompt,
        onAbsorbServerInterviewLanguage = onAbsorbServerInterviewLanguage,
        liveSessionLanguage = liveSessionLanguage,
        pendingLanguageSwitch = pendingLanguageSwitch,
        suggestionTray = suggestionTray,
        suggestionLastSeq = suggestionLastSeq,
        fernQuestion = fernQuestion,
        interviewId = interviewId,
        feedbackDismissed = feedbackDismissed,
        feedbackSubmitted = feedbackSubmitted,
        room = room,
        remoteParticipant = remoteParticipant,
        hostHasEverJoined = hostHasEverJoined,
        agentPublishedState = agentPublishedState,
        onBack = onBack,
        onInterviewCompleted = onInterviewCompleted,
        hostIsSpeaking = hostIsSpeaking,
        secondsSinceConnect = secondsSinceConnect,
        waitingForAgentSeconds = waitingForAgentSeconds,
        lastUserSpeechAtMillis = lastUserSpeechAtMillis,
        lastHostSpeechAtMillis = lastHostSpeechAtMillis,
        micMonitorAttached = micMonitorAttached,
        onTextInterviewClick = onTextInterviewClick,
        onInterviewLanguageChanged = onInterviewLanguageChanged,
    )
}
