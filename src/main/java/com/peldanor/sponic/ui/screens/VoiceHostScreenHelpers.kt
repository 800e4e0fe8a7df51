/*
 * Holds every value and mutable state holder the voice host screen's content needs, all passed in
 * through the constructor, and presents them as a three-argument function. The companion helpers
 * keep no state of their own. They read from or forward to the holders passed in as arguments, so
 * any change they cause lands in the caller's MutableState objects. The mic helper combines three
 * AtomicInteger readings. The language and text-interview helpers forward their arguments to
 * top-level functions in the same package, and the text-interview helper first chooses between
 * opening directly and a full switch, based on the current status.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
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
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

// Content lambda of the voice host screen. It keeps the captured values and state
// delegates, and small helpers that read the mic level, pick a language and switch
// to the text interview.
internal class VoiceHostScreenHelpers(internal val mode: String, internal val interviewType: String, internal val debugMode: Boolean, internal val topBarActions: SponicaTopBarActions, internal val interviewLanguage: Language, internal val resolvedGatheringLabel: String, internal val showInterviewPrompt: Boolean, internal val roomDelegate: MutableState<Room?>, internal val statusDelegate: MutableState<Status>, internal val micMonitorAttachedDelegate: MutableState<Boolean>, internal val remoteParticipantDelegate: MutableState<RemoteParticipant?>, internal val fernPerfT0Delegate: MutableLongState, internal val agentPublishedStateDelegate: MutableState<String?>, internal val hostIsSpeakingDelegate: MutableState<Boolean>, internal val fernPerfFirstAudioDoneDelegate: MutableState<Boolean>, internal val lastHostSpeechAtMillisDelegate: MutableLongState, internal val waitingForAgentSecondsDelegate: MutableIntState, internal val hostHasEverJoinedDelegate: MutableState<Boolean>, internal val lastUserSpeechAtMillisDelegate: MutableLongState, internal val roomNameDelegate: MutableState<String?>, internal val liveSessionLanguageDelegate: MutableState<String?>, internal val copyStrings: Map<String, String>, internal val scope: CoroutineScope, internal val liveTokenDelegate: MutableState<String?>, internal val labPersonasDelegate: MutableState<List<LabPersonaClient.Persona>>, internal val labCurrentIdDelegate: MutableState<String?>, internal val labPersonaNameDelegate: MutableState<String?>, internal val fernAvatarUrlDelegate: MutableState<String?>, internal val labSheetOpenDelegate: MutableState<Boolean>, internal val orbConfigDelegate: MutableState<FernOrbConfig?>, internal val secondsSinceConnectDelegate: MutableIntState, internal val context: Context, internal val onTokenRefreshed: (String, String) -> Unit, internal val isRefreshingTokenDelegate: MutableState<Boolean>, internal val errorTextDelegate: MutableState<String?>, internal val errorCodeDelegate: MutableState<String?>, internal val explicitRoom: String?, internal val refreshAuthToken: suspend () -> String?, internal val onFeedbackTextClick: () -> Unit, internal val onTranscriptClick: () -> Unit, internal val endedNoticeDelegate: MutableState<String?>, internal val interviewIdDelegate: MutableState<String>, internal val feedbackSessionKeyDelegate: MutableState<String>, internal val feedbackEligibleDelegate: MutableState<Boolean>, internal val feedbackDismissedDelegate: MutableState<Boolean>, internal val feedbackSubmittedDelegate: MutableState<Boolean>, internal val debugPromptDelegate: MutableState<InterviewDebugPrompt>, internal val suggestionTrayDelegate: MutableState<InterviewSuggestions.Tray?>, internal val fernQuestionDelegate: MutableState<FernQuestion.State?>, internal val onInterviewLanguageChanged: (String) -> Unit, internal val pendingLanguageSwitchDelegate: MutableState<String>, internal val onTextInterviewClick: () -> Unit, internal val closingOutcomeWireDelegate: MutableState<String?>, internal val onInterviewCompleted: () -> Unit, internal val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, internal val awaitInterviewLanguageSettled: suspend () -> Boolean, internal val tokenClient: LivekitTokenClient, internal val entryPoint: String, internal val onAbsorbServerInterviewLanguage: (String) -> Unit, internal val onBack: () -> Unit, internal val switchingModalityDelegate: MutableState<Boolean>, internal val startAttemptDelegate: MutableState<Int>, internal val suggestionLastSeqDelegate: MutableState<Long>, internal val startAfterMicPermissionDelegate: MutableState<Boolean>, internal val fernPerfAgentReadyDoneDelegate: MutableState<Boolean>, internal val displayNameDelegate: MutableState<String?>) {
    // The helpers take every state holder as an explicit parameter rather than reading the
    // constructor fields, so they can be called without an instance and only touch the holders the
    // caller hands them.
    companion object {
        /**
         * Highest of the three mic level readings, clamped to 0..100.
         */
        internal fun currentMicLevelPercent(
            micBufferLevelPercent: AtomicInteger,
            micParticipantLevelPercent: AtomicInteger,
            micSpeakingLevelPercent: AtomicInteger
        ): Int {
            // Each AtomicInteger is read on its own, so the three values are not one consistent
            // snapshot; a level written between reads can be mixed with older ones. The max is
            // taken before the clamp. For example, buffer 35, participant 120 and speaking -4 give
            // a max of 120, which is clamped to 100. If all three readings are negative, for
            // example -3, the result is 0, so callers always get a value within 0..100.
            return maxOf(micBufferLevelPercent.get(), maxOf(micParticipantLevelPercent.get(), micSpeakingLevelPercent.get())).coerceIn(0, 100)
        }

        /**
         * Reads the portrait size state as a raw dp value.
         */
        private fun portraitSizeValue(portraitSize: State<Dp>): Float {
            // The first .value reads the State, which in Compose registers the current reader for
            // recomposition when the size changes. The second .value unwraps the Dp into its raw
            // Float. No density is applied, so the result is in dp, not pixels.
            return portraitSize.value.value
        }

        /**
         * Callback of the language picker.
         */
        internal fun pickLanguage(
            shownLanguage: String,
            onInterviewLanguageChanged: (String) -> Unit,
            status: MutableState<Status>,
            scope: CoroutineScope,
            pendingLanguageSwitch: MutableState<String?>,
            room: MutableState<Room?>,
            code: String
        ) {
             // The argument order differs from this helper's own parameter list: shownLanguage
             // moves from first to last, and code comes just before it. Both are Strings, so
             // swapping them would still compile but pass the picked code where the shown language
             // is expected; keep this order if either signature changes.
             pickInterviewLanguage(onInterviewLanguageChanged, status, scope, pendingLanguageSwitch, room, code, shownLanguage)
        }

        /**
         * Action of the "switch to text interview" button: opens it directly when idle,
         * otherwise ends the voice session first.
         */
        internal fun switchOrOpenTextInterview(
            onTextInterviewClick: () -> Unit,
            status: MutableState<Status>,
            switchingModality: MutableState<Boolean>,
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
            feedbackSessionKey: MutableState<String?>
        ) {
             // The status is read at click time rather than captured earlier, so the branch
             // reflects the session as it is when the button is pressed. Only Status.Idle takes
             // the short path; every other status, including any in-progress or connecting state,
             // goes through the full switch.
             if ((status.value == Status.Idle)) {
                // In the idle case no session state is touched here; only the caller's callback
                // runs, so holders such as room, switchingModality and the feedback flags keep
                // their current values.
                onTextInterviewClick()
            } else {
                // Every state holder is handed over so that whatever the switch updates is visible
                // to the screen through the same MutableState objects. The order differs from this
                // helper's parameters: switchingModality is passed before status. mode and
                // interviewType are forwarded as nullable Strings. onTextInterviewClick is passed
                // on rather than called here, so in this branch it runs only if the switch invokes
                // it.
                switchToTextInterview(onTextInterviewClick, switchingModality, status, room, startAttempt, liveSessionLanguage, pendingLanguageSwitch, suggestionTray, suggestionLastSeq, mode, interviewType, onInterviewCompleted, roomName, hostHasEverJoined, closingOutcomeWire, context, fernPerfT0, remoteParticipant, hostIsSpeaking, agentPublishedState, secondsSinceConnect, waitingForAgentSeconds, lastUserSpeechAtMillis, lastHostSpeechAtMillis, micMonitorAttached, fernQuestion, copyStrings, endedNotice, feedbackEligible, feedbackSessionKey)
            }
        }
    }
}
