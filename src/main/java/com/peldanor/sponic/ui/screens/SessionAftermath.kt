/*
 * Draws the end-of-session block inside a column by reading shared MutableState holders during
 * composition, so any change to them redraws this block. The ended notice acts as the main gate:
 * the thanks message, the feedback panel or its reopen button, and the transcript button appear
 * only while it is non-null. Feedback callbacks write back into the same dismissed and submitted
 * flags that decide which feedback element is shown. The error text and the debug prompt are
 * handled separately from the rest.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.ui.components.InterviewDebugPromptPanel
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing

// Content shown once a session has ended: end notice, feedback prompt,
// transcript button, error text and the interview debug prompt.
internal class SessionAftermath(
    val mode: String,
    val explicitRoom: String?,
    val copyStrings: Map<String, String>,
    val interviewType: String,
    val interviewLanguage: Language,
    val refreshAuthToken: suspend () -> String?,
    val onFeedbackTextClick: () -> Unit,
    val buttonHeight: Dp,
    val onTranscriptClick: () -> Unit,
    val debugMode: Boolean,
    val showInterviewPrompt: Boolean,
    val endedNotice: MutableState<String?>,
    val interviewId: MutableState<String?>,
    val feedbackSessionKey: MutableState<String?>,
    val feedbackEligible: MutableState<Boolean>,
    val feedbackDismissed: MutableState<Boolean>,
    val liveToken: MutableState<String?>,
    val feedbackSubmitted: MutableState<Boolean>,
    val errorText: MutableState<String?>,
    val context: Context,
    val errorCode: MutableState<String?>,
    val debugPrompt: MutableState<InterviewDebugPrompt?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The notice is read once here and drawn only when non-null; the same state is read again
        // further down to gate the interview-only elements.
        val ended = endedNotice.value
        if (ended != null) {
            Spacer(Modifier.height(SponicaSpacing.step3))
            Text(
                text = ended,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // In interview mode the context is the interview id; otherwise it is the explicit room,
        // falling back to the session key. For example, with mode "gathering", explicitRoom null
        // and key "k1", the context is "k1".
        val feedbackContextId = if (mode == "interview") {
            interviewId.value
        } else {
            explicitRoom ?: feedbackSessionKey.value
        }
        if (mode == "interview" && endedNotice.value != null) {
            Spacer(Modifier.height(18.dp))
            InterviewCompleteThanks(copyStrings = copyStrings)
        }
        val endedValue = endedNotice.value
        val feedbackEligibleValue = feedbackEligible.value
        val feedbackDismissedValue = feedbackDismissed.value
        val feedbackContextValue = feedbackContextId
        // The panel needs all four conditions: the session has ended, it is eligible, it has not
        // been dismissed, and the context is non-blank.
        if (
            endedValue != null &&
            feedbackEligibleValue &&
            !feedbackDismissedValue &&
            !feedbackContextValue.isNullOrBlank()
        ) {
            val sessionKeyValue = feedbackSessionKey.value
            // A non-blank session key is also required, even in interview mode, where only the
            // gathering source id uses it. If this check fails after the outer condition passed,
            // the else-if below is skipped and nothing feedback-related is shown.
            if (!sessionKeyValue.isNullOrBlank()) {
                Spacer(Modifier.height(SponicaSpacing.step2))
                val feedbackSourceType = if (mode == "interview") "interview" else "gathering"
                val feedbackSourceId = if (mode == "interview") {
                    feedbackContextValue
                } else {
                    // The non-null assertion depends on the non-blank check just above, made on
                    // the same state during the same composition.
                    feedbackSessionKey.value!!
                }
                InterviewFeedbackPanel(
                    sessionId = feedbackContextValue,
                    sourceType = feedbackSourceType,
                    roomName = feedbackContextValue,
                    sourceId = feedbackSourceId,
                    interviewType = interviewType,
                    clientSurface = "voice",
                    copyStrings = copyStrings,
                    authToken = liveToken.value,
                    languageCode = interviewLanguage.code,
                    refreshAuthToken = refreshAuthToken,
                    onOpenCard = {
                        feedbackDismissed.value = true
                        onFeedbackTextClick()
                    },
                    onOpenAsText = {
                        feedbackDismissed.value = true
                        onFeedbackTextClick()
                    },
                    onDismiss = { feedbackDismissed.value = true },
                    onSubmitted = { feedbackSubmitted.value = true },
                )
            }
        } else if (
            mode == "interview" &&
            endedNotice.value != null &&
            feedbackEligible.value &&
            feedbackDismissed.value &&
            !feedbackSubmitted.value &&
            !feedbackContextId.isNullOrBlank()
        ) {
            Spacer(Modifier.height(SponicaSpacing.step3))
            // Clearing dismissed makes the first branch's condition true again, so the panel comes
            // back.
            OutlinedButton(
                onClick = { feedbackDismissed.value = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = buttonHeight),
                shape = SponicShapes.button,
            ) {
                // The literal text is used when the copy map has no entry for this key.
                Text(copyStrings["feedback.cta"] ?: "Give Feedback")
            }
        }
        // The transcript button does not depend on feedback state; it shows whenever an interview
        // has ended.
        if (mode == "interview" && endedNotice.value != null) {
            Spacer(Modifier.height(SponicaSpacing.step3))
            OutlinedButton(
                onClick = onTranscriptClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = buttonHeight),
                shape = SponicShapes.button,
            ) {
                Text(copyStrings["interview.transcript.cta"] ?: "View Transcript")
            }
        }
        val error = errorText.value
        if (error != null) {
            Spacer(Modifier.height(SponicaSpacing.step4))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            val currentErrorCode = errorCode.value
            // The effect is keyed on both the text and the code. It reruns when either one
            // changes, including a new code arriving with the same text, but not on ordinary
            // recompositions.
            LaunchedEffect(error, currentErrorCode) {
                errorCode.showErrorCodeEffect(context, error)
            }
        }

        // The debug panel needs debug mode, the show flag, a non-null prompt and interview mode,
        // all at once.
        if (
            debugMode &&
            showInterviewPrompt &&
            debugPrompt.value != null &&
            mode == "interview"
        ) {
            Spacer(Modifier.height(SponicaSpacing.step4))
            InterviewDebugPromptPanel(
                debugPrompt = debugPrompt.value,
                copyStrings = copyStrings,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
