/*
 * The event wizard over the Events workspace: one step at a time (details, place, time, audience
 * and visibility, languages, cost, review) on the draft held in the screen model. Back and Next
 * move between steps (Next only when EventWizard.canAdvance allows), Save flushes the changed
 * steps, and Publish on the review step saves, checks the publish gate and publishes. A step the
 * gate or the server refuses is shown with the reason. Fern can review the saved invitation too.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.model.invitationPublicPublishBlockStep
import com.peldanor.sponic.model.invitationPublishDescriptionRefusal
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Test tags of the wizard. */
internal object WizardTags {
    const val SHEET = "events.wizard"
    const val STEP = "events.wizard.step"
    const val NEXT = "events.wizard.next"
    const val BACK = "events.wizard.back"
    const val SAVE = "events.wizard.save"
    const val PUBLISH = "events.wizard.publish"
    const val ERROR = "events.wizard.error"
    const val TITLE = "events.wizard.title"
    const val DESCRIPTION = "events.wizard.description"
    const val PLACE = "events.wizard.place"
    const val DISTRICT = "events.wizard.district"
    const val SUGGEST_PLACES = "events.wizard.places"
    /**
     * Index-suffixed tags tell repeated rows apart: place(0) tags the first suggestion, and date,
     * start and end take the time window's index.
     */
    fun place(index: Int) = "events.wizard.place.$index"
    fun date(index: Int) = "events.wizard.date.$index"
    fun start(index: Int) = "events.wizard.start.$index"
    fun end(index: Int) = "events.wizard.end.$index"
    const val CAPACITY_UP = "events.wizard.capacity.up"
    const val CAPACITY_DOWN = "events.wizard.capacity.down"
    const val PRIVATE = "events.wizard.private"
    /**
     * Cost chips are tagged by their pick value, language chips by their code.
     */
    fun cost(value: String) = "events.wizard.cost.$value"
    const val PRICE = "events.wizard.price"
    fun language(code: String) = "events.wizard.language.$code"
    const val IMPROVE = "events.wizard.improve"
    const val CLOSE = "events.wizard.close"
}

/** The wizard sheet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoxScope.EventWizardOverlay(
    m: InvitationsScreenModel,
    copyStrings: Map<String, String>,
    msg: InvitationsMessages,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    alert: DisappearingAlertController,
    prefs: SharedPreferences,
) {
    // The overlay draws nothing unless the model holds both a target and a draft.
    val target = m.wizardTarget.value ?: return
    val draft = m.wizardDraft.value ?: return
    // An empty step list falls back to EventWizard.STEPS.
    val steps = m.wizardSteps.value.ifEmpty { EventWizard.STEPS }
    // The stored step number goes through EventWizard.clampStepIndex before it picks a step from
    // the list.
    val index = EventWizard.clampStepIndex(m.wizardStep.intValue, steps)
    val step = steps[index]
    // The session number is read now; wizardLive compares it with the finisher at call time and
    // checks the target id, and the save, publish and Fern flows all receive it.
    val session = m.wizardSession.longValue
    val wizardLive = { m.wizardFinisher.isCurrent(session) && m.wizardTarget.value?.id == target.id }
    val scope = m.scope
    // Any of the three flags disables every field, every button and outside dismissal.
    val busy = m.wizardSaving.value || m.busyId.value != null || m.wizardSaveBusy.value
    // Every edit in every step goes through here, so changing anything clears the shown error.
    fun update(next: EventWizard.Draft) {
        m.wizardDraft.value = next
        m.wizardError.value = null
    }
    // Close only hands these holders to closeEventWizard; it saves nothing.
    fun close() = closeEventWizard(m.wizardFinisher, m.wizardSession, m.wizardTarget, m.wizardDraft, m.wizardDraftCache, m.wizardError)

    // An outside tap is ignored while busy.
    InvitationsOverlaySheet(onDismiss = { if (!busy) close() }, tag = WizardTags.SHEET) {
        // Position, then the title: index 2 of 7 steps reads "3/7 · " and the title, and without
        // copy the step key "time" becomes "Time".
        Text(
            "${index + 1}/${steps.size} · " + copyText(copyStrings, step.titleKey, fallback = step.key.replaceFirstChar { it.uppercase() }),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.testTag(WizardTags.STEP),
        )
        Text(copyText(copyStrings, step.hintKey, fallback = ""), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The step key picks the body; any key not listed shows the review.
        when (step.key) {
            "details" -> WizardDetailsStep(draft, copyStrings, busy, ::update)
            "location" -> WizardLocationStep(m, target, draft, copyStrings, authToken, refreshAuthToken, busy, ::update)
            "time" -> WizardTimeStep(draft, copyStrings, busy, ::update)
            "audience" -> WizardAudienceStep(target, draft, copyStrings, busy, ::update)
            "language" -> WizardLanguageStep(draft, copyStrings, busy, ::update)
            "cost" -> WizardCostStep(draft, copyStrings, busy, ::update)
            else -> WizardReviewStep(draft, copyStrings)
        }
        m.wizardError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag(WizardTags.ERROR))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
            // Back goes to index minus one without skipping, unlike Next, and clears the error; it
            // is hidden on the first step.
            if (index > 0) {
                TextButton(
                    onClick = { m.wizardStep.intValue = index - 1; m.wizardError.value = null },
                    enabled = !busy,
                    modifier = Modifier.testTag(WizardTags.BACK),
                ) { Text(copyText(copyStrings, "mobile.wizard.back", fallback = "Back")) }
            }
            // Next is hidden on the review step, where Publish may show instead.
            if (!EventWizard.isReviewStep(index, steps)) {
                SponicaPrimaryButton(
                    onClick = {
                        if (EventWizard.canAdvance(step.key, draft)) {
                            m.wizardStep.intValue = EventWizard.nextStepIndexSkipping(index, steps, m.wizardSkipKeys.value)
                        } else {
                            // The copy key carries the step key, so the time step looks up
                            // "mobile.wizard.error.time", with one shared fallback.
                            m.wizardError.value = copyText(copyStrings, "mobile.wizard.error.${step.key}", fallback = "Fill this step in first.")
                        }
                    },
                    enabled = !busy,
                    shape = SponicShapes.button,
                    modifier = Modifier.testTag(WizardTags.NEXT),
                ) { Text(copyText(copyStrings, "mobile.wizard.next", fallback = "Next")) }
            }
            // Save runs wizardSaveFlow in a coroutine on the model's scope, passing the live
            // check, the model's state holders, the poll limits and the preferences.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        wizardSaveFlow(
                            wizardLive, true, alert, copyStrings, scope, m.wizardSaving, m.wizardTarget, m.wizardDraft,
                            m.wizardSteps, m.wizardStep, m.wizardError, m.client, authToken, refreshAuthToken, topBarActions,
                            m.state, m.pendingDeletionIds, m.deletedInvitationIds, m.wizardDraftCache, m.loadGeneration,
                            m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
                            INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS,
                            msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError,
                            m.matchGeneralLoading, m.matchGeneralResults, m.matchLists, m.matchGeneralLoadGeneration, prefs,
                        )
                    }
                },
                enabled = !busy,
                shape = SponicShapes.button,
                modifier = Modifier.testTag(WizardTags.SAVE),
            ) { Text(copyText(copyStrings, "mobile.wizard.save", fallback = "Save")) }
            // Publish shows only on the review step of a target not yet "published", and when
            // viewer_is_owner is not false, so a null owner flag counts as the owner.
            if (EventWizard.isReviewStep(index, steps) && target.status != "published" && target.viewer_is_owner != false) {
                SponicaPrimaryButton(
                    onClick = {
                        scope.launch {
                            // The gate is checked on the saved invitation: the first missing part opens its step.
                            val flushed = wizardFlushPending(
                                m.wizardTarget, m.wizardDraft, m.wizardSteps, m.wizardStep, m.wizardSaving, m.wizardError,
                                copyStrings, m.client, authToken, refreshAuthToken, topBarActions, m.state,
                                m.pendingDeletionIds, m.deletedInvitationIds, wizardLive,
                            )
                            // Read after the flush, so the gate judges the saved invitation rather
                            // than the draft.
                            val saved = m.wizardTarget.value
                            if (!flushed || saved == null) return@launch
                            val blockStep = invitationPublicPublishBlockStep(saved)
                            if (blockStep != null) {
                                // The refused step's index is looked up in the current step list
                                // and clamped, then the wizard jumps there.
                                m.wizardStep.intValue = EventWizard.clampStepIndex(EventWizard.stepIndex(blockStep, m.wizardSteps.value), m.wizardSteps.value)
                                // The copy key carries the step, e.g.
                                // "mobile.wizard.publish_blocked.location"; any step other than
                                // time, location and audience gets the description fallback.
                                m.wizardError.value = copyText(
                                    copyStrings, "mobile.wizard.publish_blocked.$blockStep",
                                    fallback = when (blockStep) {
                                        "time" -> "Pick a date and time before publishing."
                                        "location" -> "Pick a place on the map before publishing."
                                        "audience" -> "A niche event is for two people."
                                        else -> "Describe the event for guests before publishing."
                                    },
                                )
                                return@launch
                            }
                            // A refused description sends the user to the details step, with the
                            // refusal text itself as the error.
                            invitationPublishDescriptionRefusal(saved.description)?.let { refusal ->
                                m.wizardStep.intValue = EventWizard.clampStepIndex(EventWizard.stepIndex("details", m.wizardSteps.value), m.wizardSteps.value)
                                m.wizardError.value = refusal
                                return@launch
                            }
                            // Only past both checks does the save-and-publish flow run, with the
                            // full set of model holders.
                            wizardSaveAndPublish(
                                wizardLive, m.wizardSaving, m.wizardTarget, m.wizardDraft, m.wizardSteps, m.wizardStep,
                                m.wizardError, copyStrings, m.client, authToken, refreshAuthToken, topBarActions, m.state,
                                m.pendingDeletionIds, m.deletedInvitationIds, m.wizardThenInviteId, m.wizardDraftCache,
                                m.attendeesHubEmails, m.pendingHubInviteEmails, m.attendeesSheetTarget, m.matchLists, alert,
                                m.edits, m.feedback, msg.costNotEditable, msg.costLocked, msg.signInAgain, m.busyId, prefs,
                                m.consumedFocusInvitationId, m.localFocusInvitationId, m.selectedTab, m.loadGeneration,
                                m.loading, m.refreshing, m.error, INVITATIONS_RANKING_SPINNER_BUDGET_MS,
                                INVITATIONS_POLL_INTERVAL_START_MS, INVITATIONS_POLL_BUDGET_MS, INVITATIONS_POLL_INTERVAL_CAP_MS,
                                scope, msg.loadFailed, m.rankingPollExhausted, m.matchGeneralLoaded, m.matchGeneralError,
                                m.matchGeneralLoading, m.matchGeneralResults, m.matchGeneralLoadGeneration, m.unpublishBlocked,
                                m.costEditor, m.wizardFinisher, m.languageEditor, m.wizardSession, m.profileLanguageCodes,
                                m.wizardOpenedDraft, m.wizardDirectMode, m.wizardSkipKeys,
                            )
                            // A published invitation leaves the wizard unless the guest list took over.
                            if (m.wizardTarget.value?.status == "published" && m.attendeesSheetTarget.value == null) close()
                        }
                    },
                    enabled = !busy,
                    shape = SponicShapes.button,
                    modifier = Modifier.testTag(WizardTags.PUBLISH),
                ) { Text(copyText(copyStrings, "mobile.invitations.publish", fallback = "Publish")) }
            }
            // Fern's review also starts from a flush; its two messages are looked up here and
            // passed in as text.
            TextButton(
                onClick = {
                    scope.launch {
                        improveAfterWizardFlush(
                            wizardLive, m.wizardTarget, m.wizardDraft, m.wizardSteps, m.wizardStep, m.wizardSaving, m.wizardError,
                            copyStrings, m.client, authToken, refreshAuthToken, topBarActions, m.state, m.pendingDeletionIds,
                            m.deletedInvitationIds, scope, m.busyId, alert,
                            copyText(copyStrings, "mobile.invitations.fern.no_suggestion", fallback = "Fern has no suggestion for this one."),
                            copyText(copyStrings, "mobile.invitations.fern.review_failed", fallback = "Fern couldn't review it. Try again."),
                            msg.signInAgain, m.proposal,
                        )
                    }
                },
                enabled = !busy,
                modifier = Modifier.testTag(WizardTags.IMPROVE),
            ) { Text(copyText(copyStrings, "mobile.wizard.improve", fallback = "Ask Fern to improve it")) }
            // Close leaves unsaved edits unsent, the same as an outside tap.
            TextButton(onClick = { close() }, enabled = !busy, modifier = Modifier.testTag(WizardTags.CLOSE)) {
                Text(copyText(copyStrings, "mobile.common.close", fallback = "Close"))
            }
        }
    }
}

/**
 * Each field writes its raw text into a copied draft through update; nothing is trimmed here.
 */
@Composable
private fun ColumnScope.WizardDetailsStep(
    draft: EventWizard.Draft,
    copyStrings: Map<String, String>,
    busy: Boolean,
    update: (EventWizard.Draft) -> Unit,
) {
    OutlinedTextField(
        value = draft.title,
        onValueChange = { update(draft.copy(title = it)) },
        enabled = !busy,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(WizardTags.TITLE),
        label = { Text(copyText(copyStrings, "mobile.wizard.details.title_label", fallback = "Title")) },
    )
    // At least three lines tall; the text length is not limited here.
    OutlinedTextField(
        value = draft.description,
        onValueChange = { update(draft.copy(description = it)) },
        enabled = !busy,
        minLines = 3,
        modifier = Modifier.fillMaxWidth().testTag(WizardTags.DESCRIPTION),
        label = { Text(copyText(copyStrings, "mobile.wizard.details.description_label", fallback = "What will you do together?")) },
    )
    // A null theme shows as empty, but any edit stores a string, so an emptied field keeps an
    // empty string rather than going back to null.
    OutlinedTextField(
        value = draft.theme.orEmpty(),
        onValueChange = { update(draft.copy(theme = it)) },
        enabled = !busy,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(copyText(copyStrings, "mobile.wizard.details.theme_label", fallback = "Theme (optional)")) },
    )
}

/** The place: typed, or picked from the server's suggestions (which carry an exact pin). */
@Composable
private fun ColumnScope.WizardLocationStep(
    m: InvitationsScreenModel,
    target: SpotkaInvitationsClient.Invitation,
    draft: EventWizard.Draft,
    copyStrings: Map<String, String>,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    busy: Boolean,
    update: (EventWizard.Draft) -> Unit,
) {
    // Suggestions and the searching flag are keyed on target.id and live only while this step is
    // shown; leaving the step drops them.
    val suggestions = remember(target.id) { mutableStateOf<List<SpotkaInvitationsClient.PlaceSuggestionRow>>(emptyList()) }
    val searching = remember(target.id) { mutableStateOf(false) }
    // A locked place blocks name and district edits and hides the suggestions, while the note
    // stays editable.
    val locked = draft.locationLocked
    if (locked) {
        Text(copyText(copyStrings, "mobile.wizard.location.locked", fallback = "The place of a published event can't change."), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    OutlinedTextField(
        value = draft.locationName,
        // A typed name has no pin until a suggestion is picked.
        onValueChange = { update(draft.copy(locationName = it, locationLat = null, locationLng = null)) },
        enabled = !busy && !locked,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(WizardTags.PLACE),
        label = { Text(copyText(copyStrings, "mobile.wizard.location.name", fallback = "Place")) },
    )
    OutlinedTextField(
        value = draft.locationDistrict,
        onValueChange = { update(draft.copy(locationDistrict = it)) },
        enabled = !busy && !locked,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(WizardTags.DISTRICT),
        label = { Text(copyText(copyStrings, "mobile.wizard.location.district", fallback = "District")) },
    )
    OutlinedTextField(
        value = draft.locationNote,
        onValueChange = { update(draft.copy(locationNote = it)) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(copyText(copyStrings, "mobile.wizard.location.note", fallback = "Note about the place (optional)")) },
    )
    if (!locked) {
        // Disabled while a search runs, so this button has at most one request out at a time.
        TextButton(
            enabled = !busy && !searching.value,
            modifier = Modifier.testTag(WizardTags.SUGGEST_PLACES),
            onClick = {
                searching.value = true
                m.scope.launch {
                    // The request carries the title, description, place name and district as they
                    // were at the tap.
                    val result = withInvitationsAuth(authToken, refreshAuthToken) { token ->
                        m.client.placeSuggestions(
                            token, target.id,
                            mapOf("title" to draft.title, "description" to draft.description, "location_name" to draft.locationName, "location_district" to draft.locationDistrict),
                        )
                    }
                    // Cleared on any outcome; an error or a null result leaves an empty list,
                    // dropping earlier suggestions without a message.
                    searching.value = false
                    suggestions.value = (result as? SpotkaInvitationsClient.Result.Ok)?.data?.data?.suggestions.orEmpty()
                }
            },
        ) { Text(copyText(copyStrings, "mobile.wizard.location.suggest", fallback = "Suggest places")) }
        // Picking one copies its name, district and pin into the draft, storing a null name or
        // district as empty text, then clears the list; the row label joins the name with the
        // address or, lacking one, the district.
        suggestions.value.forEachIndexed { i, place ->
            TextButton(
                onClick = {
                    update(
                        draft.copy(
                            locationName = place.name.orEmpty(),
                            locationDistrict = place.district.orEmpty(),
                            locationLat = place.latitude,
                            locationLng = place.longitude,
                        ),
                    )
                    suggestions.value = emptyList()
                },
                modifier = Modifier.testTag(WizardTags.place(i)),
            ) { Text(listOfNotNull(place.name, place.address ?: place.district).joinToString(" · ")) }
        }
    }
}

/** The time windows: a date (YYYY-MM-DD) with start and end (HH:MM) each. */
@Composable
private fun ColumnScope.WizardTimeStep(
    draft: EventWizard.Draft,
    copyStrings: Map<String, String>,
    busy: Boolean,
    update: (EventWizard.Draft) -> Unit,
) {
    // put replaces only window i, through mapIndexed, keeping the others in place.
    draft.windows.forEachIndexed { i, w ->
        fun put(next: EventWizard.Window) = update(draft.copy(windows = draft.windows.mapIndexed { j, old -> if (j == i) next else old }))
        OutlinedTextField(
            value = w.date.orEmpty(),
            onValueChange = { raw ->
                val dow = runCatching { java.time.LocalDate.parse(raw.trim()).dayOfWeek.value }.getOrNull() ?: w.dow
                put(w.copy(date = raw, dow = dow))
            },
            enabled = !busy,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag(WizardTags.date(i)),
            label = { Text(copyText(copyStrings, "mobile.wizard.time.date", fallback = "Date (YYYY-MM-DD)")) },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            // Start and end are stored as typed; the problem check below judges them.
            OutlinedTextField(
                value = w.start,
                onValueChange = { put(w.copy(start = it)) },
                enabled = !busy,
                singleLine = true,
                modifier = Modifier.weight(1f).testTag(WizardTags.start(i)),
                label = { Text(copyText(copyStrings, "mobile.wizard.time.start", fallback = "From (HH:MM)")) },
            )
            OutlinedTextField(
                value = w.end,
                onValueChange = { put(w.copy(end = it)) },
                enabled = !busy,
                singleLine = true,
                modifier = Modifier.weight(1f).testTag(WizardTags.end(i)),
                label = { Text(copyText(copyStrings, "mobile.wizard.time.end", fallback = "To (HH:MM)")) },
            )
        }
        // Remove shows only with two or more windows, so it never takes the list down to zero.
        if (draft.windows.size > 1) {
            TextButton(onClick = { update(draft.copy(windows = draft.windows.filterIndexed { j, _ -> j != i })) }, enabled = !busy) {
                Text(copyText(copyStrings, "mobile.common.remove", fallback = "Remove"))
            }
        }
    }
    // The new list comes from EventWizard.addTimeWindow applied to the current windows.
    TextButton(onClick = { update(draft.copy(windows = EventWizard.addTimeWindow(draft.windows))) }, enabled = !busy) {
        Text(copyText(copyStrings, "mobile.wizard.time.add", fallback = "Add another time"))
    }
    // Windows are checked against seededAt, or EventWizard.warsawNow() when there is none; the
    // copy key uses the problem name in lower case, so INVALID_RANGE looks up
    // "mobile.wizard.time.problem.invalid_range", and the text shows as a small note under the
    // windows.
    EventWizard.timeWindowsProblem(draft.windows, draft.seededAt ?: EventWizard.warsawNow())?.let { problem ->
        Text(
            copyText(copyStrings, "mobile.wizard.time.problem.${problem.name.lowercase()}", fallback = when (problem) {
                EventWizard.TimeProblem.EMPTY -> "Add a time."
                EventWizard.TimeProblem.INVALID_RANGE -> "Use HH:MM, with the end after the start."
                EventWizard.TimeProblem.BAD_DATE -> "Use a date like 2025-06-14."
                EventWizard.TimeProblem.PAST -> "That time has passed."
                EventWizard.TimeProblem.DUPLICATE -> "That time is listed twice."
            }),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    OutlinedTextField(
        value = draft.timeNote,
        onValueChange = { update(draft.copy(timeNote = it)) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(copyText(copyStrings, "mobile.wizard.time.note", fallback = "Note about the time (optional)")) },
    )
}

/** Group size, who it is for, and (for the owner) whether it is listed publicly. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.WizardAudienceStep(
    target: SpotkaInvitationsClient.Invitation,
    draft: EventWizard.Draft,
    copyStrings: Map<String, String>,
    busy: Boolean,
    update: (EventWizard.Draft) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        Text(copyText(copyStrings, "mobile.wizard.audience.capacity", fallback = "Group size"), modifier = Modifier.weight(1f))
        // Down is offered only above PARTY_SIZE_MIN; the lowered size goes through clampPartySize
        // with the current minimum, and both returned fields are written back.
        TextButton(
            enabled = !busy && draft.capacity > EventWizard.PARTY_SIZE_MIN,
            modifier = Modifier.testTag(WizardTags.CAPACITY_DOWN),
            onClick = {
                val size = EventWizard.clampPartySize(draft.minCapacity, draft.capacity - 1)
                update(draft.copy(minCapacity = size.minCapacity, capacity = size.capacity))
            },
        ) { Text("−") }
        // The fixed 24 dp width keeps the number's slot the same for one and two digits.
        Text(draft.capacity.toString(), modifier = Modifier.width(24.dp))
        // Up mirrors Down, bounded by PARTY_SIZE_MAX.
        TextButton(
            enabled = !busy && draft.capacity < EventWizard.PARTY_SIZE_MAX,
            modifier = Modifier.testTag(WizardTags.CAPACITY_UP),
            onClick = {
                val size = EventWizard.clampPartySize(draft.minCapacity, draft.capacity + 1)
                update(draft.copy(minCapacity = size.minCapacity, capacity = size.capacity))
            },
        ) { Text("+") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        // Null stands for anyone; its copy key uses "any", so the keys end in ".gender.any",
        // ".gender.women_only" and ".gender.men_only".
        listOf(null to "Anyone", "women_only" to "Women only", "men_only" to "Men only").forEach { (value, fallback) ->
            FilterChip(
                selected = draft.genderPreference == value,
                onClick = { update(draft.copy(genderPreference = value)) },
                enabled = !busy,
                label = { Text(copyText(copyStrings, "mobile.wizard.audience.gender.${value ?: "any"}", fallback = fallback)) },
            )
        }
    }
    // Shown unless viewer_is_owner is false; a null flag counts as the owner.
    if (target.viewer_is_owner != false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(copyText(copyStrings, "mobile.wizard.audience.private", fallback = "Only people I invite"), modifier = Modifier.weight(1f))
            // Checked when the normalized visibility is "private"; switching it off writes
            // "public" whatever the value was before.
            Switch(
                checked = EventWizard.normalizeVisibility(draft.visibility) == "private",
                onCheckedChange = { update(draft.copy(visibility = if (it) "private" else "public")) },
                enabled = !busy,
                modifier = Modifier.testTag(WizardTags.PRIVATE),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.WizardLanguageStep(
    draft: EventWizard.Draft,
    copyStrings: Map<String, String>,
    busy: Boolean,
    update: (EventWizard.Draft) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(copyText(copyStrings, "mobile.wizard.language.auto", fallback = "Fit the guests' languages"), modifier = Modifier.weight(1f))
        // The switch's new value is not read; applyAutomaticLanguageManagement derives the next
        // draft from the current one.
        Switch(
            checked = draft.automaticLanguageManagement,
            onCheckedChange = { update(EventWizard.applyAutomaticLanguageManagement(draft)) },
            enabled = !busy,
        )
    }
    // Chips come from LANGUAGES then MORE_LANGUAGES, labeled with each language's own name; a chip
    // is selected when its code is in draft.languages, and applyLanguagePick decides what a tap
    // changes.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        (EventWizard.LANGUAGES + EventWizard.MORE_LANGUAGES).forEach { lang ->
            FilterChip(
                selected = lang.code in draft.languages,
                onClick = { update(EventWizard.applyLanguagePick(draft, lang.code)) },
                enabled = !busy,
                label = { Text(lang.native) },
                modifier = Modifier.testTag(WizardTags.language(lang.code)),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.WizardCostStep(
    draft: EventWizard.Draft,
    copyStrings: Map<String, String>,
    busy: Boolean,
    update: (EventWizard.Draft) -> Unit,
) {
    // A locked cost disables the picks and the price, while the cost note stays editable.
    if (draft.costLocked) {
        Text(copyText(copyStrings, "mobile.invitations.cost_locked", fallback = "Guests have joined, so the cost is locked."), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        EventWizard.COST_PICKS.forEach { pick ->
            FilterChip(
                selected = EventWizard.normalizeCostModel(draft.costModel) == pick.value,
                onClick = { update(EventWizard.applyCostModelPick(draft, pick.value)) },
                enabled = !busy && !draft.costLocked,
                label = { Text(copyText(copyStrings, pick.labelKey, fallback = pick.value.replace('_', ' '))) },
                modifier = Modifier.testTag(WizardTags.cost(pick.value)),
            )
        }
    }
    // The price field appears only for the host_priced model; its text is kept raw in pricePln.
    if (EventWizard.normalizeCostModel(draft.costModel) == "host_priced") {
        OutlinedTextField(
            value = draft.pricePln,
            onValueChange = { update(draft.copy(pricePln = it)) },
            enabled = !busy && !draft.costLocked,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag(WizardTags.PRICE),
            label = { Text(copyText(copyStrings, "mobile.wizard.cost.price", fallback = "Price per person (zł)")) },
        )
    }
    OutlinedTextField(
        value = draft.costNote,
        onValueChange = { update(draft.copy(costNote = it)) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(copyText(copyStrings, "mobile.wizard.cost.note", fallback = "Note about the cost (optional)")) },
    )
}

/** What the invitation will say, before saving or publishing. */
@Composable
private fun ColumnScope.WizardReviewStep(draft: EventWizard.Draft, copyStrings: Map<String, String>) {
    // A blank title shows the untitled copy instead.
    Text(draft.title.ifBlank { copyText(copyStrings, "mobile.invitations.untitled", fallback = "Untitled invitation") }, fontWeight = FontWeight.SemiBold)
    if (draft.description.isNotBlank()) Text(draft.description)
    // Only the first time window is shown: its date when present, then start–end, e.g.
    // "18:00–20:00" when the date is null.
    draft.windows.firstOrNull()?.let { w ->
        Text(listOfNotNull(w.date, "${w.start}–${w.end}").joinToString(" "), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Joins whichever of name and district are non-blank with ", "; with both blank the line is
    // left out.
    listOf(draft.locationName, draft.locationDistrict).filter { it.isNotBlank() }.joinToString(", ").takeIf { it.isNotBlank() }?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Fills {capacity}, so a capacity of 4 reads "Up to 4 people"; the minimum size is not shown.
    Text(
        copyText(copyStrings, "mobile.invitations.capacity", mapOf("capacity" to draft.capacity.toString()), "Up to {capacity} people"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
