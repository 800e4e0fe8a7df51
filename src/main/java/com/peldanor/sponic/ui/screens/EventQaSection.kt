/*
 * The Q&A section of an event opened full screen. Guests see the answered questions and their own,
 * may ask while they have questions left and take back one not yet answered; the host sees every
 * question and may remove one. The list is read again after every change (reloadTick). Requests
 * run through eventQaSectionWithToken, which retries once with a refreshed session.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Test tags of the Q&A section. */
internal object EventQaTags {
    const val SECTION = "events.qa"
    const val ASK_FIELD = "events.qa.ask"
    const val ASK_SEND = "events.qa.send"
    /**
     * Retract and remove use one tag each across all questions, so a test finds several nodes when
     * more than one question shows the button.
     */
    const val RETRACT = "events.qa.retract"
    const val REMOVE = "events.qa.remove"
}

/** Runs one Q&A request with the session token, once more after a refresh on an auth error. */
internal suspend fun <T> eventQaSectionWithToken(
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    request: suspend (String) -> SpotkaInvitationsClient.Result<T>,
): SpotkaInvitationsClient.Result<T>? = withInvitationsAuth(authToken, refreshAuthToken, request)

/** The host's removal of a question (it is hidden from guests). */
internal suspend fun EventQaRemoveRequest(
    client: SpotkaInvitationsClient,
    question: SpotkaInvitationsClient.EventQuestion,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.EventQaStatusResponse> =
    client.hideEventQuestion(token, question.id)

/** The Q&A block for [invitationRef]. */
@Composable
internal fun EventQaSection(
    invitationRef: String,
    copyStrings: Map<String, String>,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
) {
    // The action and ask coroutines run in this scope, tied to the section's time in composition.
    val scope = rememberCoroutineScope()
    // Every holder is keyed on invitationRef, so another event starts from an empty list and fresh
    // counts.
    val questions = remember(invitationRef) { mutableStateOf<List<SpotkaInvitationsClient.EventQuestion>>(emptyList()) }
    val isHost = remember(invitationRef) { mutableStateOf(false) }
    // Zero until the server reports a limit; it is handed on to the ask and retract actions.
    val maxQuestions = remember(invitationRef) { mutableStateOf(0) }
    // Null means the count is unknown: no count line shows and asking stays allowed; only 0 blocks
    // it.
    val remaining = remember(invitationRef) { mutableStateOf<Int?>(null) }
    val askText = remember(invitationRef) { mutableStateOf("") }
    val askBusy = remember(invitationRef) { mutableStateOf(false) }
    val askNotice = remember(invitationRef) { mutableStateOf<String?>(null) }
    val askError = remember(invitationRef) { mutableStateOf<String?>(null) }
    // Id of the question whose retract or remove is running; any non-null value disables every
    // action button in the list, not just that question's.
    val actionBusyId = remember(invitationRef) { mutableStateOf<String?>(null) }
    // Changing this value is what reruns the load below; the action functions receive it.
    val reloadTick = remember(invitationRef) { mutableStateOf(0) }
    // Counts successful loads; above zero means a list has arrived at least once, which gates the
    // empty notice and the ask form.
    val loaded = remember(invitationRef) { mutableIntStateOf(0) }

    // A failed or null load changes nothing, so the previous list and counts stay on screen.
    LaunchedEffect(invitationRef, reloadTick.value) {
        val listed = eventQaSectionWithToken(authToken, refreshAuthToken) { token -> client.listEventQuestions(token, invitationRef) }
        if (listed is SpotkaInvitationsClient.Result.Ok) {
            val data = listed.data.data
            questions.value = data?.questions.orEmpty()
            isHost.value = data?.is_host == true
            // Only a reported limit overwrites the held one.
            data?.max_questions_per_event?.let { maxQuestions.value = it }
            // A missing count keeps the previous value rather than clearing it, so a known 0 still
            // blocks asking.
            remaining.value = data?.remaining_questions ?: remaining.value
            loaded.intValue += 1
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = SponicaSpacing.step3).testTag(EventQaTags.SECTION),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        Text(
            copyText(copyStrings, "mobile.invitations.qa.title", fallback = "Questions"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Shown only after a load, so the empty notice does not flash while the first request
        // runs.
        if (loaded.intValue > 0 && questions.value.isEmpty()) {
            Text(
                copyText(copyStrings, "mobile.invitations.qa.empty", fallback = "No questions yet."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        questions.value.forEach { q ->
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(q.question, fontWeight = FontWeight.Medium)
                // A blank answer is treated as no answer.
                q.answer?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Only the exact status "pending" gets the review note.
                if (q.status == "pending") {
                    Text(
                        copyText(copyStrings, "mobile.invitations.qa.pending", fallback = "Waiting for review"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The host gets Remove on every question, answered or not.
                    if (isHost.value) {
                        // actionBusyId is set in the click itself, before the coroutine starts, so
                        // a second tap on any action button is refused at once.
                        TextButton(
                            enabled = actionBusyId.value == null,
                            onClick = {
                                actionBusyId.value = q.id
                                scope.launch { EventQaRemoveAction(client, q, authToken, refreshAuthToken, actionBusyId, reloadTick) }
                            },
                            modifier = Modifier.testTag(EventQaTags.REMOVE),
                        ) { Text(copyText(copyStrings, "mobile.invitations.qa.remove", fallback = "Remove")) }
                    } else if (q.answer.isNullOrBlank()) {
                        // Guests see others' questions only once answered, so an unanswered one is the viewer's own.
                        TextButton(
                            enabled = actionBusyId.value == null,
                            onClick = {
                                actionBusyId.value = q.id
                                scope.launch {
                                    // The retract action also gets the limit and remaining-count
                                    // holders, besides the busy id and reload tick.
                                    EventQaRetractAction(client, q, authToken, refreshAuthToken, maxQuestions, remaining, actionBusyId, reloadTick)
                                }
                            },
                            modifier = Modifier.testTag(EventQaTags.RETRACT),
                        ) { Text(copyText(copyStrings, "mobile.invitations.qa.retract", fallback = "Take back")) }
                    }
                }
            }
        }
        // Hosts never see the ask form, and guests see it only after the first successful load.
        if (!isHost.value && loaded.intValue > 0) {
            // Typing clears askError; the field disables during a send or when remaining is
            // exactly 0.
            OutlinedTextField(
                value = askText.value,
                onValueChange = { askText.value = it; askError.value = null },
                modifier = Modifier.fillMaxWidth().testTag(EventQaTags.ASK_FIELD),
                enabled = !askBusy.value && remaining.value != 0,
                label = { Text(copyText(copyStrings, "mobile.invitations.qa.ask_label", fallback = "Ask the host")) },
            )
            // Fills {count}, so a remaining count of 2 reads "2 questions left".
            remaining.value?.let { left ->
                Text(
                    copyText(copyStrings, "mobile.invitations.qa.remaining", mapOf("count" to left.toString()), "{count} questions left"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            askError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            askNotice.value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Send needs non-blank text besides the same busy and count checks; the text is
            // trimmed before it goes out, so "  Where?  " is sent as "Where?".
            TextButton(
                enabled = !askBusy.value && askText.value.isNotBlank() && remaining.value != 0,
                onClick = {
                    askBusy.value = true
                    askError.value = null
                    val body = askText.value.trim()
                    scope.launch {
                        // The action receives the holders for text, busy flag, notice, error,
                        // counts and reloadTick.
                        EventQaAskAction(
                            copyStrings, client, invitationRef, body, authToken, refreshAuthToken, maxQuestions, remaining,
                            askText, askBusy, askNotice, reloadTick, askError,
                        )
                    }
                },
                modifier = Modifier.testTag(EventQaTags.ASK_SEND),
            ) { Text(copyText(copyStrings, "mobile.invitations.qa.send", fallback = "Send question")) }
        }
    }
}
