/*
 * The post-event feedback sheet: it reads the viewer's feedback for one past event
 * (get_event_feedback), then asks whether they went, a 1-5 rating with optional words (public as a
 * quote only when chosen), whom they would meet again, and whether they want more like this. Send
 * stores the feedback, then only the answers that changed (self report, peer signals, more like
 * this), through the requests in EventFeedbackSheetRequests.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.ui.components.LocalDisappearingAlertController
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Test tags of the feedback sheet. */
internal object EventFeedbackTags {
    const val SHEET = "event_feedback.sheet"
    const val BODY = "event_feedback.body"
    const val SEND = "event_feedback.send"
    /**
     * The value is appended as is, so rating(3) yields "event_feedback.rating.3"; the rating row
     * tags one wrapper for each value from 1 to 5.
     */
    fun rating(value: Int) = "event_feedback.rating.$value"
    /**
     * Each meet-again row is tagged with the person's user_id, so person("u1") gives
     * "event_feedback.person.u1".
     */
    fun person(userId: String) = "event_feedback.person.$userId"
}

/** The self-report answers: went, or did not make it. */
internal val EVENT_FEEDBACK_SELF_REPORTS = listOf("attended" to "I went", "missed" to "I couldn't make it")

/**
 * The feedback sheet over the screen for [target]; [onDismiss] closes it (after a send too).
 * Calls retry once with [refreshAuthToken] when the session has expired.
 */
@Composable
fun BoxScope.EventFeedbackSheet(
    target: EventFeedbackTarget,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    onDismiss: () -> Unit,
    client: SpotkaInvitationsClient = remember { SpotkaInvitationsClient() },
) {
    // Every argument passes straight through to the content, which calls the same onDismiss after
    // a successful send; the sheet itself carries the SHEET tag.
    InvitationsOverlaySheet(onDismiss = onDismiss, tag = EventFeedbackTags.SHEET) {
        EventFeedbackSheetContent(target, authToken, refreshAuthToken, copyStrings, onDismiss, client)
    }
}

/** The questions of the feedback sheet and its send action. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EventFeedbackSheetContent(
    target: EventFeedbackTarget,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    onDismiss: () -> Unit,
    client: SpotkaInvitationsClient = remember { SpotkaInvitationsClient() },
) {
    // The alert controller comes from the composition and shows both the thanks line and any send
    // failure.
    val alert = LocalDisappearingAlertController.current
    val scope = rememberCoroutineScope()
    // Every answer holder is keyed on target, so opening the sheet for another event starts from
    // blank answers until its own load fills them; loaded stays null until a load succeeds.
    val loaded = remember(target) { mutableStateOf<SpotkaInvitationsClient.GetEventFeedbackData?>(null) }
    val loadError = remember(target) { mutableStateOf<String?>(null) }
    // True while a send is in flight; it disables Send and Not now, so a second tap cannot start a
    // parallel send.
    val sending = remember(target) { mutableStateOf(false) }
    val body = remember(target) { mutableStateOf("") }
    val rating = remember(target) { mutableStateOf<Int?>(null) }
    val quotePublic = remember(target) { mutableStateOf(false) }
    val selfReport = remember(target) { mutableStateOf<String?>(null) }
    val moreLikeThis = remember(target) { mutableStateOf<String?>(null) }
    // Maps user_id to the checked state; being a snapshot state map, a change to one entry redraws
    // the checkboxes that read it.
    val meetAgain = remember(target) { mutableStateMapOf<String, Boolean>() }
    // Shown whenever the auth wrapper yields null instead of a Result, on load here and on send
    // below.
    val signInAgain = copyText(copyStrings, "mobile.common.sign_in_again", fallback = "Please sign in again.")

    // Runs once per target and is cancelled if target changes mid-load; authToken and
    // refreshAuthToken are not keys, so a new token alone does not reload.
    LaunchedEffect(target) {
        val result = withInvitationsAuth(authToken, refreshAuthToken) { token -> fetchEventFeedback(client, target, token) }
        when (result) {
            is Result.Ok -> {
                // An Ok reply with no data is treated as an empty record, so the form still
                // appears instead of the spinner staying up.
                val data = result.data.data ?: SpotkaInvitationsClient.GetEventFeedbackData()
                loaded.value = data
                body.value = data.feedback?.body.orEmpty()
                rating.value = data.feedback?.rating
                // Only an explicit true turns the quote flag on; null and false both start it off.
                quotePublic.value = data.feedback?.quote_public == true
                // A blank stored self report counts as none, so no chip starts selected.
                selfReport.value = data.self_report?.takeIf { it.isNotBlank() }
                moreLikeThis.value = normalizeMoreLikeThis(data.more_like_this)
                // Each person's stored meet_again seeds the map; the same loaded values later
                // serve as the baseline when sendEventFeedbackAnswers picks out changed signals.
                data.people.orEmpty().forEach { meetAgain[it.user_id] = it.meet_again }
            }
            is Result.Error -> loadError.value = errorText(copyStrings, result.errorCode, result.message)
            null -> loadError.value = signInAgain
        }
    }

    Text(
        copyText(copyStrings, "mobile.event_feedback.title", fallback = "How was it?"),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
    // All questions below render from this snapshot, and the send compares the answers against it.
    val data = loaded.value
    if (data == null) {
        // Once an error is set its text replaces the spinner; until then the spinner shows.
        loadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) } ?: CircularProgressIndicator()
        TextButton(onClick = onDismiss) { Text(copyText(copyStrings, "mobile.common.close", fallback = "Close")) }
        // Returning here skips every question and the send row until data arrives.
        return
    }

    // The host is not asked whether they went, so a host's selfReport keeps whatever was loaded.
    if (!data.viewer_is_host) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap)) {
            // Tapping the selected chip clears it, so selfReport can go back to null; a null
            // report is never sent.
            EVENT_FEEDBACK_SELF_REPORTS.forEach { (key, fallback) ->
                SelfReportChip(
                    copyText(copyStrings, "mobile.event_feedback.self_report.$key", fallback = fallback),
                    selfReport.value == key,
                ) { selfReport.value = if (selfReport.value == key) null else key }
            }
        }
    }

    Text(copyText(copyStrings, "mobile.event_feedback.rating", fallback = "Your rating"), style = MaterialTheme.typography.labelMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap)) {
        (1..5).forEach { value ->
            Column(modifier = Modifier.testTag(EventFeedbackTags.rating(value))) {
                SelfReportChip(value.toString(), rating.value == value) {
                    // Same toggle as the self report: tapping the chosen value clears it, so the
                    // rating is always null or a value from 1 to 5.
                    rating.value = if (rating.value == value) null else value
                }
            }
        }
    }
    OutlinedTextField(
        value = body.value,
        onValueChange = { body.value = it },
        modifier = Modifier.fillMaxWidth().testTag(EventFeedbackTags.BODY),
        label = { Text(copyText(copyStrings, "mobile.event_feedback.body", fallback = "Anything to share? (optional)")) },
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Enabled only while the body has non-blank text; clearing the text leaves the checked
        // value as it was.
        Checkbox(checked = quotePublic.value, onCheckedChange = { quotePublic.value = it }, enabled = body.value.isNotBlank())
        Text(copyText(copyStrings, "mobile.event_feedback.quote_public", fallback = "Others may see my words as a quote"))
    }

    // A missing people list is treated as empty, which hides the whole meet-again block.
    val people = data.people.orEmpty()
    if (people.isNotEmpty()) {
        Text(copyText(copyStrings, "mobile.event_feedback.meet_again", fallback = "Who would you meet again?"), style = MaterialTheme.typography.labelMedium)
        people.forEach { person ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag(EventFeedbackTags.person(person.user_id))) {
                // A user_id absent from the map reads as unchecked.
                Checkbox(checked = meetAgain[person.user_id] == true, onCheckedChange = { meetAgain[person.user_id] = it })
                // The display name, or the user_id when it is null, followed by " · host" for the
                // host.
                Text(
                    listOfNotNull(
                        person.display_name ?: person.user_id,
                        if (person.is_host) copyText(copyStrings, "mobile.event_feedback.host", fallback = "host") else null,
                    ).joinToString(" · "),
                )
            }
        }
    }

    // The next value comes from toggleMoreLikeThis, given the current choice and the tapped one.
    MoreLikeThisStep(
        label = copyText(copyStrings, "mobile.event_feedback.more_like_this", fallback = "More events like this?"),
        yesLabel = copyText(copyStrings, "mobile.event_feedback.more_like_this.yes", fallback = "Yes"),
        differentLabel = copyText(copyStrings, "mobile.event_feedback.more_like_this.different", fallback = "Something different"),
        noLabel = copyText(copyStrings, "mobile.event_feedback.more_like_this.no", fallback = "No"),
        selected = moreLikeThis.value,
        onTap = { moreLikeThis.value = toggleMoreLikeThis(moreLikeThis.value, it) },
    )

    Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        SponicaPrimaryButton(
            onClick = {
                sending.value = true
                scope.launch {
                    // body, rating and quotePublic go in as state holders while the other answers
                    // are read now; toMap copies meetAgain, so taps made during the send do not
                    // change what is compared.
                    val failure = sendEventFeedbackAnswers(
                        client, target, authToken, refreshAuthToken, copyStrings, data,
                        body, rating, quotePublic, selfReport.value, meetAgain.toMap(), moreLikeThis.value,
                    )
                    // Cleared on both outcomes, so the user can send again after a failure.
                    sending.value = false
                    if (failure == null) {
                        alert(copyText(copyStrings, "mobile.event_feedback.thanks", fallback = "Thanks for the feedback!"))
                        // Only a full success thanks the user and closes the sheet; on failure the
                        // sheet stays open with every answer kept.
                        onDismiss()
                    } else {
                        alert(failure)
                    }
                }
            },
            enabled = !sending.value,
            shape = SponicShapes.button,
            modifier = Modifier.testTag(EventFeedbackTags.SEND),
        ) { Text(copyText(copyStrings, "mobile.event_feedback.send", fallback = "Send")) }
        // Closes without sending anything.
        TextButton(onClick = onDismiss, enabled = !sending.value) {
            Text(copyText(copyStrings, "mobile.common.not_now", fallback = "Not now"))
        }
    }
}

/**
 * Stores the feedback, then each answer that differs from what [loaded] held. Returns null when
 * all went through, else the words of the first failure.
 */
internal suspend fun sendEventFeedbackAnswers(
    client: SpotkaInvitationsClient,
    target: EventFeedbackTarget,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    loaded: SpotkaInvitationsClient.GetEventFeedbackData,
    body: androidx.compose.runtime.MutableState<String>,
    rating: androidx.compose.runtime.MutableState<Int?>,
    quotePublic: androidx.compose.runtime.MutableState<Boolean>,
    selfReport: String?,
    meetAgain: Map<String, Boolean>,
    moreLikeThis: String?,
): String? {
    val signInAgain = copyText(copyStrings, "mobile.common.sign_in_again", fallback = "Please sign in again.")
    // Maps a request outcome to the text to show: an Error gives its localized text, null gives
    // signInAgain, and an Ok gives null, meaning carry on.
    fun failure(result: Result<*>?): String? = when (result) {
        is Result.Error -> errorText(copyStrings, result.errorCode, result.message)
        null -> signInAgain
        else -> null
    }
    // The feedback record is stored only when there are words or a rating; a quote flag on its own
    // sends nothing.
    if (body.value.isNotBlank() || rating.value != null) {
        // The first failure returns at once, so later answers are skipped while those already
        // stored stay stored; another send repeats this step, as it has no change check.
        failure(withInvitationsAuth(authToken, refreshAuthToken) { token ->
            sendEventFeedback(client, target, token, body, rating, quotePublic)
        })?.let { return it }
    }
    // Sent only when a report is chosen and differs from the loaded one; clearing a loaded report
    // sends nothing.
    if (selfReport != null && selfReport != loaded.self_report) {
        failure(withInvitationsAuth(authToken, refreshAuthToken) { token ->
            sendSelfReport(client, target, token, selfReport)
        })?.let { return it }
    }
    val before = loaded.people.orEmpty().associate { it.user_id to it.meet_again }
    // Keeps just the toggled people: loaded {a: true, b: false} and current {a: true, b: true}
    // give {b: true}; a box toggled twice matches the loaded value again and drops out.
    val changedSignals = meetAgain.filter { (userId, again) -> before[userId] != again }
    if (changedSignals.isNotEmpty()) {
        failure(withInvitationsAuth(authToken, refreshAuthToken) { token ->
            sendPeerSignals(client, target, token, changedSignals)
        })?.let { return it }
    }
    // A null choice is never sent; otherwise moreLikeThisChanged decides against the loaded value.
    if (moreLikeThis != null && moreLikeThisChanged(moreLikeThis, loaded.more_like_this)) {
        failure(withInvitationsAuth(authToken, refreshAuthToken) { token ->
            sendMoreLikeThis(client, target, token, moreLikeThis)
        })?.let { return it }
    }
    // Null also comes back when nothing needed sending, which the caller treats as success.
    return null
}
