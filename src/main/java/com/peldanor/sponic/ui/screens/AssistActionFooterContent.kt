/*
 * Renders the bottom action area of the invitation assist screen and picks the buttons from the
 * shared status. While the status is Idle it shows a start button and an "assist used" button;
 * otherwise it shows a stop button. Every piece of session state is a MutableState owned by the
 * caller. The click handlers pass those same holders on to startOrRequestMicPermission, to
 * assistUsed through onAssistUsed, or to stopSession, and the footer recomposes from whatever
 * values those calls leave behind.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.gson.Gson
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.ui.components.FernOrbConfig
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Action footer for [InvitationAssistScreen]: start / "assist used" buttons while idle,
 * a stop button once a session is running.
 */
@Composable
internal fun ColumnScope.AssistActionFooterContent(
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    copyStrings: Map<String, String>,
    tokenClient: LivekitTokenClient,
    interviewLanguage: Language,
    invitationId: String,
    intent: String,
    refreshAuthToken: suspend () -> String?,
    onTokenRefreshed: (String) -> Unit,
    gson: Gson,
    onBack: (Boolean) -> Unit,
    statusState: MutableState<AssistStatus>,
    liveTokenState: MutableState<String?>,
    startAfterMicPermissionState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    endedNoticeState: MutableState<String?>,
    feedbackEligibleState: MutableState<Boolean>,
    feedbackDismissedState: MutableState<Boolean>,
    orbConfigState: MutableState<FernOrbConfig>,
    roomNameState: MutableState<String?>,
    roomState: MutableState<Room?>,
    remoteParticipantState: MutableState<RemoteParticipant?>,
    hostHasEverJoinedState: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    eventsJobState: MutableState<Job?>,
    hostIsSpeakingState: MutableState<Boolean>,
    feedbackSessionKeyState: MutableState<String?>,
    canUndoState: MutableState<Boolean>,
    undoNoticeState: MutableState<String?>,
    lastChangeSummaryState: MutableState<String?>,
) {
    // Every status other than Idle falls to the else branch, so the stop button shows for all of
    // them and is enabled only when the status is Connected.
    if (statusState.value == AssistStatus.Idle) {
        // A null, empty or whitespace-only token such as "  " counts as missing, which keeps the
        // start button disabled until a usable token arrives.
        val hasToken = !liveTokenState.value.isNullOrBlank()
        // The click lambda is rebuilt only when one of the listed plain parameters changes. The
        // state holders are not keys because they are captured as objects, and their current
        // values are read when the click runs. The label shows copyStrings "assistEnded" once
        // endedNoticeState holds non-blank text, and the literal "Start interview" otherwise.
        SponicaPrimaryButton(
            onClick = remember(
                context,
                micPermissionLauncher,
                scope,
                copyStrings,
                tokenClient,
                interviewLanguage,
                invitationId,
                intent,
                refreshAuthToken,
                onTokenRefreshed,
                gson,
                onBack
            ) {
                {
                    // Besides the session holders, this call gets the permission launcher and
                    // startAfterMicPermissionState, so whichever path it takes writes to the same
                    // state this footer reads.
                    startOrRequestMicPermission(
                        micPermissionLauncher, scope, context, startAfterMicPermissionState, refreshAuthToken,
                        onTokenRefreshed, statusState, errorTextState, endedNoticeState, feedbackEligibleState,
                        feedbackDismissedState, orbConfigState, liveTokenState, copyStrings, tokenClient,
                        interviewLanguage, invitationId, intent, roomNameState, roomState, remoteParticipantState,
                        hostHasEverJoinedState, agentPublishedState, eventsJobState, onBack, hostIsSpeakingState,
                        feedbackSessionKeyState, gson, canUndoState, undoNoticeState, lastChangeSummaryState,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = hasToken,
            shape = SponicShapes.button,
            content = {
                Icon(
                    imageVector = Icons.Outlined.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = if (endedNoticeState.value.isNullOrBlank()) "Start interview"
                    else copyStrings.getValue("assistEnded"),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("interview_host_start_interview"),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
        // The spacing token separates the primary button from the secondary one.
        Spacer(modifier = Modifier.height(SponicaSpacing.step2))
        // The click lambda is keyed only on onBack, since every other input it uses is a state
        // holder captured by reference.
        OutlinedButton(
            onClick = remember(onBack) {
                {
                    // The lambda carries only the four holders that assistUsed touches, plus the
                    // navigation callback.
                    onAssistUsed(
                        onBack = onBack, endedNoticeState = endedNoticeState,
                        lastChangeSummaryState = lastChangeSummaryState,
                        hostHasEverJoinedState = hostHasEverJoinedState,
                        canUndoState = canUndoState
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = SponicShapes.button,
        ) {
            // The icon has no content description because it is decorative, and the adjacent Text
            // supplies the accessible label.
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // getValue throws NoSuchElementException for an absent key, so copyStrings must
            // contain "assistUsedCta", "assistEnded" and "assistStopCta" whenever the matching
            // branch renders.
            Text(
                text = copyStrings.getValue("assistUsedCta"),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("interview_host_assist_used_toggle"),
            )
        }
    } else {
        // This lambda is keyed on scope, context and copyStrings, the only plain values
        // stopSession receives; everything else it gets is a state holder.
        OutlinedButton(
            onClick = remember(scope, context, copyStrings) {
                {
                    // stopSession receives the room, the events job and the participant holders,
                    // so it can tear down the live session and set the ended notice and feedback
                    // flags that the idle branch later reads.
                    stopSession(
                        scope = scope, roomState = roomState, roomNameState = roomNameState,
                        hostHasEverJoinedState = hostHasEverJoinedState, context = context,
                        eventsJobState = eventsJobState, statusState = statusState,
                        remoteParticipantState = remoteParticipantState, hostIsSpeakingState = hostIsSpeakingState,
                        agentPublishedState = agentPublishedState, copyStrings = copyStrings,
                        endedNoticeState = endedNoticeState, feedbackSessionKeyState = feedbackSessionKeyState,
                        feedbackEligibleState = feedbackEligibleState
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = statusState.value == AssistStatus.Connected,
            shape = SponicShapes.button,
        ) {
            // This icon is decorative, like the others, and the Text below gives the button its
            // accessible label.
            Icon(
                imageVector = Icons.Outlined.MicOff,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The stop label comes from copyStrings, unlike the start label, which can fall back
            // to a hard-coded literal.
            Text(
                text = copyStrings.getValue("assistStopCta"),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * This function runs assistUsed to update the notice, summary, host-joined and undo holders, then
 * forwards its Boolean result to onBack.
 */
private fun onAssistUsed(
    onBack: (Boolean) -> Unit,
    endedNoticeState: MutableState<String?>,
    lastChangeSummaryState: MutableState<String?>,
    hostHasEverJoinedState: MutableState<Boolean>,
    canUndoState: MutableState<Boolean>,
) {
    // This call must finish before onBack runs, so that the state holders are already updated when
    // the caller reacts to navigation.
    val armUndo = assistUsed(
        endedNotice = endedNoticeState, lastChangeSummary = lastChangeSummaryState,
        hostHasEverJoined = hostHasEverJoinedState, canUndo = canUndoState
    )
    // The Boolean tells the caller whether an undo should be armed after leaving.
    onBack(armUndo)
}
