/*
 * The post-session feedback questionnaire ("interview_team_v1") shown under an ended voice
 * session, over `member-feedback` (MemberFeedbackClient). On first show it asks the server whether
 * this session already has feedback (`get_interview_feedback`); if so it only thanks the member.
 * Otherwise it offers the rating questions of InterviewFeedbackChoices, the issue list and a
 * free-text note, and sends them with `record_interview_feedback`. A stale token is refreshed
 * once. The member can also leave the panel, or say it in a chat instead.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.network.MemberFeedbackClient
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Test tag of the feedback panel. */
internal const val INTERVIEW_FEEDBACK_PANEL_TAG = "interview_feedback.panel"

/**
 * Feedback for one session. [sourceType] is the session kind ("interview" or "gathering"),
 * [sessionId] the context id, [roomName] the session key and [sourceId] the interview id.
 * [clientSurface] is the interview mode reported ("voice" or "text").
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InterviewFeedbackPanel(
    sessionId: String,
    sourceType: String,
    roomName: String,
    sourceId: String,
    interviewType: String,
    clientSurface: String,
    copyStrings: Map<String, String>,
    authToken: String?,
    languageCode: String,
    refreshAuthToken: suspend () -> String?,
    onOpenCard: () -> Unit,
    onOpenAsText: () -> Unit,
    onDismiss: () -> Unit,
    onSubmitted: () -> Unit,
    client: MemberFeedbackClient = remember { MemberFeedbackClient() },
) {
    // The scope belongs to this composition, so a send still running when the panel leaves the
    // screen is cancelled with it.
    val scope = rememberCoroutineScope()
    // Every piece of form state is keyed on sessionId, so a panel reused for another session
    // starts empty and not yet submitted.
    var alreadyGiven by remember(sessionId) { mutableStateOf(false) }
    var sending by remember(sessionId) { mutableStateOf(false) }
    var error by remember(sessionId) { mutableStateOf<String?>(null) }
    // Maps a question's wire name, such as "overall", to the one option picked for it; a question
    // with no key is unanswered and is sent as null.
    val answers = remember(sessionId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val issues = remember(sessionId) { mutableStateOf<List<String>>(emptyList()) }
    var note by remember(sessionId) { mutableStateOf("") }
    // The interview type is passed as the session intent only for interview sessions with a
    // non-blank type. For example, sourceType "gathering" gives null even when interviewType is
    // set.
    val intent = interviewType.takeIf { sourceType == "interview" && it.isNotBlank() }

    // Runs [call] with the session token, once more with a fresh one when it is refused.
    suspend fun <T> withToken(call: suspend (String) -> MemberFeedbackClient.Result<T>): MemberFeedbackClient.Result<T>? {
        // Uses the given token if it is non-blank, otherwise asks for a fresh one. If neither
        // gives a usable token, no call is made and null comes back, which callers read as "not
        // signed in".
        val first = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.takeIf { it.isNotBlank() } ?: return null
        val result = call(first)
        // Only a 401 status or an "invalid_token" error code counts as a refused token; any other
        // error is returned as it is.
        if (result is MemberFeedbackClient.Result.Error && (result.statusCode == 401 || result.errorCode == "invalid_token")) {
            // The retry needs a token that is non-blank and differs from the one just refused;
            // otherwise the first error is kept. A call therefore reaches the server at most
            // twice.
            val fresh = refreshAuthToken()?.takeIf { it.isNotBlank() && it != first } ?: return result
            return call(fresh)
        }
        return result
    }

    // Runs once per session. A missing token, an error or an empty answer leaves alreadyGiven
    // false, so the form stays on screen.
    LaunchedEffect(sessionId) {
        val existing = withToken { token ->
            client.getInterviewFeedback(
                authToken = token,
                interviewId = sourceId,
                sessionKind = sourceType,
                contextId = sessionId,
                sessionKey = roomName,
                sessionIntent = intent,
            )
        }
        // Only an Ok result whose nested data has a non-null feedback record counts as already
        // answered. The parent is then told through onSubmitted, just as after a send from this
        // panel.
        if ((existing as? MemberFeedbackClient.Result.Ok)?.data?.data?.feedback != null) {
            alreadyGiven = true
            onSubmitted()
        }
    }

    Surface(
        shape = SponicShapes.button,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.fillMaxWidth().testTag(INTERVIEW_FEEDBACK_PANEL_TAG),
    ) {
        Column(
            modifier = Modifier.padding(SponicaSpacing.step4),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            // Once feedback exists, from the check above or after a send, only the thank-you line
            // is drawn and the rest of the column is skipped.
            if (alreadyGiven) {
                Text(t(copyStrings, "feedback.thanks", "Thanks — we got your feedback."))
                return@Column
            }
            Text(t(copyStrings, "feedback.title", "How was your conversation with Fern?"), style = MaterialTheme.typography.titleMedium)
            // One label and one row of chips per rating question, in the order of
            // FEEDBACK_QUESTIONS.
            FEEDBACK_QUESTIONS.forEach { (question, options) ->
                Text(feedbackLabel(copyStrings, "feedback.$question", question), style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    options.forEach { option ->
                        FilterChip(
                            selected = answers.value[question] == option,
                            onClick = {
                                answers.value = if (answers.value[question] == option) {
                                    // Tapping the chosen option again clears the answer. For
                                    // example, with overall = "good", tapping "good" removes the
                                    // "overall" key.
                                    answers.value - question
                                } else {
                                    // Adding the pair replaces any earlier option for the same
                                    // question, so each question keeps at most one answer.
                                    answers.value + (question to option)
                                }
                            },
                            label = { Text(feedbackLabel(copyStrings, "feedback.$question.$option", option)) },
                            modifier = Modifier.testTag("interview_feedback.$question.$option"),
                        )
                    }
                }
            }
            Text(feedbackLabel(copyStrings, "feedback.issues", "issues"), style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // Issues can be picked in any number; each chip toggles its own entry in the list.
                InterviewFeedbackChoices.issues.forEach { issue ->
                    val picked = issue in issues.value
                    FilterChip(
                        selected = picked,
                        onClick = { issues.value = if (picked) issues.value - issue else issues.value + issue },
                        label = { Text(feedbackLabel(copyStrings, "feedback.issues.$issue", issue)) },
                    )
                }
            }
            // The note is cut to its first 2000 characters on each change, so pasted longer text
            // is truncated rather than refused.
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(t(copyStrings, "feedback.needs_improvement", "What could Fern do better? (optional)")) },
            )
            // Shows the last send error, which is cleared again when the next send starts.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The button is enabled only while no send is running and at least one answer, one
            // issue or a non-blank note is present. Setting sending first disables it at once, so
            // a double tap cannot start two sends.
            Button(
                onClick = {
                    sending = true
                    error = null
                    scope.launch {
                        // The finally block turns sending back off after success, error, an
                        // exception or cancellation, so the button cannot stay disabled.
                        try {
                            // The answers are read once before the request. Unanswered questions
                            // become null fields, and the note is sent as the issue detail only
                            // when at least one issue is picked.
                            val a = answers.value
                            val result = withToken { token ->
                                client.recordInterviewFeedback(
                                    authToken = token,
                                    interviewId = sourceId,
                                    interviewMode = clientSurface,
                                    overall = a["overall"],
                                    understanding = a["understanding"],
                                    naturalness = a["naturalness"],
                                    usefulness = a["usefulness"],
                                    languageAdherence = a["language_adherence"],
                                    languageQuality = a["language_quality"],
                                    issues = issues.value,
                                    needsImprovement = note,
                                    issueDetail = note.takeIf { issues.value.isNotEmpty() },
                                    language = languageCode,
                                    sessionKind = sourceType,
                                    contextId = sessionId,
                                    sessionKey = roomName,
                                    sessionIntent = intent,
                                )
                            }
                            // Ok switches to the thank-you view. Error shows the server's message
                            // or the copy fallback, and the form keeps its input for another try.
                            when (result) {
                                is MemberFeedbackClient.Result.Ok -> {
                                    alreadyGiven = true
                                    onSubmitted()
                                }
                                is MemberFeedbackClient.Result.Error -> error = result.message
                                    ?: t(copyStrings, "feedback.error", "Couldn’t send your feedback. Try again.")
                                // Null means withToken found no usable token, so nothing was sent.
                                null -> error = t(copyStrings, "feedback.sign_in", "Please sign in to send feedback.")
                            }
                        } finally {
                            sending = false
                        }
                    }
                },
                enabled = !sending && (answers.value.isNotEmpty() || issues.value.isNotEmpty() || note.isNotBlank()),
                modifier = Modifier.fillMaxWidth().testTag("interview_feedback.send"),
                shape = SponicShapes.button,
            ) {
                Text(t(copyStrings, "feedback.send", "Send feedback"))
            }
            // These three exits hand control to the parent through their callbacks and leave this
            // panel's state unchanged.
            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                TextButton(onClick = onOpenAsText) { Text(t(copyStrings, "feedback.as_text", "Tell Fern in a chat")) }
                TextButton(onClick = onOpenCard) { Text(t(copyStrings, "feedback.report", "Report a problem")) }
                TextButton(onClick = onDismiss) { Text(t(copyStrings, "feedback.not_now", "Not now")) }
            }
        }
    }
}

/** The rating questions, by their wire names, with their options from worst to best. */
private val FEEDBACK_QUESTIONS: List<Pair<String, List<String>>> = listOf(
    "overall" to InterviewFeedbackChoices.overall,
    "understanding" to InterviewFeedbackChoices.understanding,
    "naturalness" to InterviewFeedbackChoices.naturalness,
    "usefulness" to InterviewFeedbackChoices.usefulness,
    "language_adherence" to InterviewFeedbackChoices.languageAdherence,
    "language_quality" to InterviewFeedbackChoices.languageQuality,
)

/** The copy for [key], else the wire name written out ("very_poor" → "Very poor"). */
private fun feedbackLabel(copyStrings: Map<String, String>, key: String, wire: String): String =
    t(copyStrings, key, wire.replace('_', ' ').replaceFirstChar { it.uppercase() })
