/*
 * Draws the action footer of the voice host screen as a function object that a Column calls with
 * its scope. While the status is Idle, it shows either the sign-in
 * block (when there is no usable live token) or a full-width primary button that starts the
 * session or asks for microphone permission. In every other status it shows an outlined stop
 * button, which is enabled only while Connected. The click actions call
 * VoiceHostScreen$startOrRequestMicPermission and VoiceHostScreen$stopSession with the
 * constructor's inputs and shared MutableState holders. Those callees read and write the holders,
 * but invoke itself reads only statusState and liveTokenState. Each action is remembered in the
 * composer and rebuilt only when one of its checked inputs changes.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.peldanor.sponic.model.FernQuestion
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.InterviewSuggestions
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the two click actions need, fixed for the life of this instance. Its invoke
 * takes the ColumnScope of the Column it is drawn in.
 */
internal class VoiceHostActionFooter(
    private val signInBlock: @Composable ColumnScope.() -> Unit,
    private val context: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val closingOutcomeWireDelegate: MutableState<String?>,
    private val mode: String,
    private val interviewType: String,
    private val awaitInterviewLanguageSettled: suspend () -> Boolean,
    private val copyStrings: Map<String, String>,
    private val tokenClient: LivekitTokenClient,
    private val explicitRoom: String?,
    private val interviewLanguage: Language?,
    private val debugMode: Boolean,
    private val entryPoint: String,
    private val refreshAuthToken: (suspend () -> String?)?,
    private val onAbsorbServerInterviewLanguage: (String) -> Unit,
    private val onInterviewCompleted: () -> Unit,
    private val onBack: () -> Unit,
    private val onTextInterviewClick: () -> Unit,
    private val onInterviewLanguageChanged: (String) -> Unit,
    private val buttonHeight: Dp,
    private val statusState: MutableState<Status>,
    private val liveTokenState: MutableState<String?>,
    private val startAfterMicPermissionState: MutableState<Boolean>,
    private val startAttemptState: MutableState<Int>,
    private val switchingModalityState: MutableState<Boolean>,
    private val fernPerfT0State: androidx.compose.runtime.MutableLongState,
    private val fernPerfAgentReadyDoneState: MutableState<Boolean>,
    private val fernPerfFirstAudioDoneState: MutableState<Boolean>,
    private val errorTextState: MutableState<String?>,
    private val errorCodeState: MutableState<String?>,
    private val endedNoticeState: MutableState<String?>,
    private val feedbackEligibleState: MutableState<Boolean>,
    private val feedbackSessionKeyState: MutableState<String?>,
    private val orbConfigState: MutableState<FernOrbConfig>,
    private val roomNameState: MutableState<String?>,
    private val displayNameState: MutableState<String?>,
    private val debugPromptState: MutableState<InterviewDebugPrompt?>,
    private val liveSessionLanguageState: MutableState<String?>,
    private val pendingLanguageSwitchState: MutableState<String?>,
    private val suggestionTrayState: MutableState<InterviewSuggestions.Tray>,
    private val suggestionLastSeqState: MutableState<Long>,
    private val fernQuestionState: MutableState<FernQuestion.State?>,
    private val interviewIdState: MutableState<String?>,
    private val feedbackDismissedState: MutableState<Boolean>,
    private val feedbackSubmittedState: MutableState<Boolean>,
    private val roomState: MutableState<Room?>,
    private val remoteParticipantState: MutableState<RemoteParticipant?>,
    private val hostHasEverJoinedState: MutableState<Boolean>,
    private val agentPublishedStateState: MutableState<String?>,
    private val hostIsSpeakingState: MutableState<Boolean>,
    private val secondsSinceConnectState: androidx.compose.runtime.MutableIntState,
    private val waitingForAgentSecondsState: androidx.compose.runtime.MutableIntState,
    private val lastUserSpeechAtMillisState: androidx.compose.runtime.MutableLongState,
    private val lastHostSpeechAtMillisState: androidx.compose.runtime.MutableLongState,
    private val micMonitorAttachedState: MutableState<Boolean>,
    private val resolvedGatheringLabel: String,
) {
    // Recomposes the footer. It skips all work when the receiver is unchanged and the composer
    // allows skipping. Otherwise it emits exactly one of three replace groups (sign-in, start
    // button or stop button), so switching between them replaces the old slots instead of reusing
    // them.
    @Composable
    operator fun invoke(thisVoiceHostActionFooter: ColumnScope, changed: Int = 0) {
        val composer = currentComposer
        // Shadowed as a var so the receiver's comparison result can be merged into the flags
        // before the skip test.
        var changed = changed
        sourceInformation(composer, "C:VoiceHostScreen.kt#bnct9u")
        // If the caller left the receiver bits unset, the composer compares the ColumnScope itself
        // and records 4 when it differs or 2 when it is the same.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(thisVoiceHostActionFooter)) 4 else 2
        }
        // Nothing changed for this scope and the composer allows skipping.
        if ((changed and 19) != 18) {
        } else if (!composer.skipping) {
        } else {
            // Keeps the content emitted last time and returns, but only when the masked flags
            // equal 18 and composer.skipping is true. In every other case the body runs.
            composer.skipToGroupEnd()
            return
        }
        // Trace start and end are guarded by the same check, so a trace begun here is closed at
        // the end of invoke.
        if (isTraceInProgress()) {
            traceEventStart(871877326, changed, -1, "com.peldanor.sponic.ui.screens.VoiceHostScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoiceHostScreen.kt:2590)")
        }
        // Only Idle offers a way to start. Every other status, including Connected and any
        // in-between state, goes to the stop button.
        if (statusState.value == Status.Idle) {
            composer.startReplaceGroup(1680232453)
            sourceInformation(composer, "")
            // Read once, so the null check and the blank check see the same value during this
            // pass.
            val liveToken = liveTokenState.value
            // A token of "" or "   " counts as missing, just like null, and shows the sign-in
            // block instead of a start button.
            if (liveToken == null || liveToken.isBlank()) {
                composer.startReplaceGroup(1680251983)
                sourceInformation(composer, "2592@136003L13")
                // Forwards the receiver's change bits, masked from changed, together with a fixed
                // flag value.
                thisVoiceHostActionFooter.signInBlock()
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1680370031)
                sourceInformation(composer, "2595@136146L101,2602@136503L748,2594@136082L1169")
                // Opens the group that holds the remembered start action, so its slot stays
                // separate from the button's slots.
                composer.startReplaceGroup(-1885455285)
                sourceInformation(composer, "CC(remember):VoiceHostScreen.kt#9igjgp")
                // These locals are the values both compared for invalidation and captured by the
                // start lambda, so the check and the call always agree.
                val contextValue = context
                val launcher = micPermissionLauncher
                val coroutineScope = scope
                val closingOutcomeWire = closingOutcomeWireDelegate
                val modeValue = mode
                val interviewTypeValue = interviewType
                val awaitLanguageSettled = awaitInterviewLanguageSettled
                val strings = copyStrings
                val client = tokenClient
                val explicitRoomValue = explicitRoom
                val language = interviewLanguage
                val debug = debugMode
                val entryPointValue = entryPoint
                val refreshToken = refreshAuthToken
                val onAbsorbLanguage = onAbsorbServerInterviewLanguage
                val onCompleted = onInterviewCompleted
                val onBackClick = onBack
                val onTextClick = onTextInterviewClick
                val onLanguageChanged = onInterviewLanguageChanged
                // The start action is rebuilt only when one of its inputs changes.
                val invalid = composer.changedInstance(contextValue) or
                    // changedInstance compares by identity, while changed compares by equality.
                    // Functions, the context, the scope, the client and the string map are
                    // therefore rebuilt only when a different object arrives.
                    composer.changedInstance(launcher) or
                    composer.changedInstance(coroutineScope) or
                    // The state holder itself is compared, not its current value, so writes to the
                    // closing outcome do not rebuild the action.
                    composer.changed(closingOutcomeWire) or
                    composer.changed(modeValue) or
                    composer.changed(interviewTypeValue) or
                    composer.changedInstance(awaitLanguageSettled) or
                    composer.changedInstance(strings) or
                    composer.changedInstance(client) or
                    composer.changed(explicitRoomValue) or
                    composer.changed(language) or
                    composer.changed(debug) or
                    composer.changed(entryPointValue) or
                    composer.changedInstance(refreshToken) or
                    composer.changed(onAbsorbLanguage) or
                    composer.changed(onCompleted) or
                    composer.changed(onBackClick) or
                    composer.changed(onTextClick) or
                    composer.changed(onLanguageChanged)
                // Composer.Empty here means the slot has never been filled, which is always true
                // on the first composition.
                val cached = composer.rememberedValue()
                val startOrRequestMicPermission: () -> Unit
                // The cached action is reused only when no checked input changed and a value was
                // stored earlier. Either condition failing builds a fresh lambda.
                if (!invalid && cached !== Composer.Empty) {
                    // The unchecked cast relies on this slot only ever holding what
                    // updateRememberedValue stored below.
                    startOrRequestMicPermission = cached as () -> Unit
                } else {
                    // Nothing runs while composing. The whole start flow, with every state holder
                    // and callback, is passed along only when the button is clicked.
                    startOrRequestMicPermission = {
                        `VoiceHostScreen$startOrRequestMicPermission`(
                            launcher,
                            coroutineScope,
                            contextValue,
                            startAfterMicPermissionState,
                            awaitLanguageSettled,
                            client,
                            modeValue,
                            explicitRoomValue,
                            language,
                            interviewTypeValue,
                            debug,
                            entryPointValue,
                            refreshToken,
                            statusState,
                            startAttemptState,
                            switchingModalityState,
                            closingOutcomeWire,
                            fernPerfT0State,
                            fernPerfAgentReadyDoneState,
                            fernPerfFirstAudioDoneState,
                            errorTextState,
                            errorCodeState,
                            endedNoticeState,
                            feedbackEligibleState,
                            feedbackSessionKeyState,
                            orbConfigState,
                            strings,
                            liveTokenState,
                            roomNameState,
                            displayNameState,
                            debugPromptState,
                            onAbsorbLanguage,
                            liveSessionLanguageState,
                            pendingLanguageSwitchState,
                            suggestionTrayState,
                            suggestionLastSeqState,
                            fernQuestionState,
                            interviewIdState,
                            feedbackDismissedState,
                            feedbackSubmittedState,
                            roomState,
                            remoteParticipantState,
                            hostHasEverJoinedState,
                            agentPublishedStateState,
                            onBackClick,
                            onCompleted,
                            hostIsSpeakingState,
                            secondsSinceConnectState,
                            waitingForAgentSecondsState,
                            lastUserSpeechAtMillisState,
                            lastHostSpeechAtMillisState,
                            micMonitorAttachedState,
                            onTextClick,
                            onLanguageChanged,
                        )
                    }
                    // Stores the new lambda so the next recomposition with unchanged inputs
                    // returns the same instance, and the button sees a stable onClick.
                    composer.updateRememberedValue(startOrRequestMicPermission)
                }
                // Closes the remember group before the button is emitted, so the cached action is
                // not mixed into the button's slots.
                composer.endReplaceGroup()
                // Full-width primary button at buttonHeight that runs the start action. Its label
                // is a remembered composable built from resolvedGatheringLabel and copyStrings.
                SponicaPrimaryButton(startOrRequestMicPermission, Modifier.fillMaxWidth().height(buttonHeight), shape = SponicShapes.button) { VoiceHostActionFooterLabel(resolvedGatheringLabel, copyStrings) }
                // Closes the start-button branch opened for a non-blank token.
                composer.endReplaceGroup()
            }
            // Closes the Idle group, balancing the startReplaceGroup at the top of that branch.
            composer.endReplaceGroup()
        } else {
            // Reached for any status other than Idle, so a stop control occupies the footer for
            // the whole session.
            composer.startReplaceGroup(1681609163)
            sourceInformation(composer, "2619@137385L17,2625@137680L456,2618@137335L801")
            composer.startReplaceGroup(-1885415721)
            sourceInformation(composer, "CC(remember):VoiceHostScreen.kt#9igjgp")
            val closingOutcomeWire = closingOutcomeWireDelegate
            val contextValue = context
            val strings = copyStrings
            val modeValue = mode
            val interviewTypeValue = interviewType
            val onCompleted = onInterviewCompleted
            // Only the closing-outcome holder, the context, the strings, the mode, the interview
            // type and the completion callback invalidate the stop action. The other state holders
            // are captured without being checked.
            val invalid = composer.changed(closingOutcomeWire) or (composer.changedInstance(contextValue) or composer.changedInstance(strings)) or
                (composer.changed(modeValue) or composer.changed(interviewTypeValue)) or composer.changed(onCompleted)
            val cached = composer.rememberedValue()
            val stopSession: () -> Unit
            if (!invalid && cached !== Composer.Empty) {
                stopSession = cached as () -> Unit
            } else {
                // Reads the constructor fields directly rather than the locals. Since those fields
                // are vals of this instance, they hold the same values that were checked above.
                stopSession = {
                    `VoiceHostScreen$stopSession`(
                        statusState,
                        roomState,
                        startAttemptState,
                        liveSessionLanguageState,
                        pendingLanguageSwitchState,
                        suggestionTrayState,
                        suggestionLastSeqState,
                        mode,
                        interviewType,
                        onInterviewCompleted,
                        roomNameState,
                        hostHasEverJoinedState,
                        closingOutcomeWireDelegate,
                        switchingModalityState,
                        context,
                        fernPerfT0State,
                        remoteParticipantState,
                        hostIsSpeakingState,
                        agentPublishedStateState,
                        secondsSinceConnectState,
                        waitingForAgentSecondsState,
                        lastUserSpeechAtMillisState,
                        lastHostSpeechAtMillisState,
                        micMonitorAttachedState,
                        fernQuestionState,
                        copyStrings,
                        endedNoticeState,
                        feedbackEligibleState,
                        feedbackSessionKeyState,
                    )
                }
                // Caches the stop action so repeated recompositions during a session keep one
                // onClick instance.
                composer.updateRememberedValue(stopSession)
            }
            composer.endReplaceGroup()
            // Enabled only when the status is exactly Connected. In any other non-Idle status the
            // button is shown but cannot be pressed, so stop cannot run before the connection is
            // up. The label comes from VoiceHostActionFooterOutlined with copyStrings.
            OutlinedButton(stopSession, Modifier.fillMaxWidth().height(buttonHeight), statusState.value == Status.Connected, SponicShapes.button) { VoiceHostActionFooterOutlined(copyStrings) }
            // Closes the non-Idle branch, so both branches leave the composer at the same group
            // depth.
            composer.endReplaceGroup()
        }
        // Matches the guarded traceEventStart, so no trace event is left open when a trace is in
        // progress.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
