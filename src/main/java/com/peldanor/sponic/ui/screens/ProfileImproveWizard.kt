/*
 * Runs a full-screen dialog that takes the user through open profile questions one at a time,
 * saves each answer, and reloads the profile overview after every save. profileImproveQuestions
 * turns an overview into an ordered question list. The wizard shows either an edited question or
 * the first listed question not yet saved in this session, and picks an input widget by attribute
 * id and media. submit checks the answer with validReplacement and posts it through submitAnswer,
 * retrying once after a 401. Daily activity also sends follow-up answers through submitNested. The
 * wizard then refetches the profile and calls advance. Overview, history and editing are held as
 * MutableState objects so the suspend helpers can write them.
 */
package com.peldanor.sponic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.peldanor.sponic.model.ProfileQuestionGaps
import com.peldanor.sponic.model.ReviewedOnboarding
import com.peldanor.sponic.model.ReviewedProfileQuestions
import com.peldanor.sponic.model.ReviewedQuestionState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileSyncClient

import kotlinx.coroutines.launch

/**
 * Builds the open-question list from an overview. A null overview, or one with no attributes,
 * gives an empty list. Each attribute becomes a ReviewedQuestionState ranked by its position in
 * next_up. ReviewedProfileQuestions.openQuestions chooses and orders the questions, and the result
 * is mapped back to the original attribute objects.
 */
fun profileImproveQuestions(
    overview: ProfileSyncClient.ProfileOverview?,
    staging: Boolean,
): List<ProfileSyncClient.OverviewAttribute> {
    // Maps each next_up attribute id to its index. For example, next_up [b, a] gives {b: 0, a: 1}.
    // If an id appears twice, toMap keeps the later index.
    val priority = overview?.next_up.orEmpty()
        .mapIndexed { index, row -> row.attribute_id to index }
        .toMap()
    val attributes = overview?.attributes.orEmpty()
    // Attributes without an id are dropped. declined counts only when it is explicitly true, and
    // attributes missing from next_up get Int.MAX_VALUE as their rank.
    val states = attributes.mapNotNull { attribute ->
        ReviewedQuestionState(
            attribute.id ?: return@mapNotNull null,
            attribute.knownness.orEmpty(),
            attribute.declined == true,
            attribute.values.orEmpty(),
            attribute.summary.orEmpty(),
            attribute.weight,
            priority[attribute.id] ?: Int.MAX_VALUE,
        )
    }
    val ordered = ReviewedProfileQuestions.openQuestions(states, staging)
    // Looks up each chosen state's attribute by id, so the caller gets the full attribute,
    // including media and quick_pick. When ids repeat, the first matching attribute wins, and
    // states with no matching attribute are dropped.
    return ordered.mapNotNull { state -> attributes.firstOrNull { attribute -> attribute.id == state.id } }
}

/**
 * When editAttributeId is null the wizard works through the open questions. Otherwise it shows
 * only the attribute with that id. onOverview receives every overview fetched after a save or a
 * failed follow-up. onDismiss runs on Exit, on back, or on a tap outside the dialog, and never
 * while a save is running.
 */
@Composable
fun ProfileImproveWizard(
    initialOverview: ProfileSyncClient.ProfileOverview?,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    onOverview: (ProfileSyncClient.ProfileOverview) -> Unit,
    onDismiss: () -> Unit,
    editAttributeId: String? = null,
    homeDistrict: String = "",
) {
    // remember keeps one client instance of each kind for as long as this composable stays in
    // composition.
    val acquisitionClient = remember { ProfileAcquisitionClient() }
    val profileClient = remember { ProfileSyncClient() }
    val scope = rememberCoroutineScope()
    // The state object itself is kept, not only the delegate, so refreshOverview can replace the
    // overview from inside the save coroutine.
    val overviewState = remember { mutableStateOf(initialOverview) }
    var overview by overviewState
    // Ids of questions saved or passed in this session. A successful submit or Pass adds to this
    // set, and its members are filtered out of the question list.
    var skippedIds by remember { mutableStateOf(emptySet<String>()) }
    // Stack of questions left through save or Pass. Back pops from it.
    val visitedState = remember { mutableStateOf(emptyList<ProfileSyncClient.OverviewAttribute>()) }
    var visited by visitedState
    // A question reopened through Back. When set, it is shown instead of the first unanswered
    // question.
    val editingState = remember { mutableStateOf<ProfileSyncClient.OverviewAttribute?>(null) }
    var editing by editingState
    var saving by remember { mutableStateOf(false) }
    val saveErrorState = remember { mutableStateOf(false) }
    var saveError by saveErrorState
    // Fixed true, so the staging branches are the ones taken in ordering, validation, quick-pick
    // display and the daily-activity follow-ups.
    val staging = true
    val source = if (editAttributeId == null) {
        profileImproveQuestions(overview, staging)
    } else {
        overview?.attributes.orEmpty().filter { it.id == editAttributeId }
    }
    val unanswered = source.filterNot { it.id in skippedIds }
    // The shown question. It is null only when nothing is being edited and every listed question
    // has been saved or passed.
    val current = editing ?: unanswered.firstOrNull()
    // Each draft below is keyed on current?.id. A change of question reseeds it from stored
    // values, while a reloaded overview that keeps the same question leaves the draft alone.
    var selected by remember(current?.id) { mutableStateOf(current?.values.orEmpty()) }
    var otherAnswer by remember(current?.id) { mutableStateOf(current?.values?.firstOrNull().orEmpty()) }
    // The daily-activity note is stored as its own attribute. It is seeded from that attribute's
    // first value and saved separately through submitNested.
    var dailyOther by remember(current?.id) {
        mutableStateOf(overview?.attributes.orEmpty().firstOrNull {
            it.id == "dgx_daily_activity_other"
        }?.values?.firstOrNull().orEmpty())
    }
    // Parenting ages are seeded from their own attribute and sent as a follow-up when daily
    // activity is saved in staging mode.
    var parentingAges by remember(current?.id) {
        mutableStateOf(overview?.attributes.orEmpty().firstOrNull {
            it.id == "dgx_parenting_ages"
        }?.values.orEmpty())
    }
    // Work areas are seeded from the dgx_work_area attribute. A daily-activity save sends them
    // through ReviewedOnboarding.workAnswers.
    var workAreas by remember(current?.id) {
        mutableStateOf(overview?.attributes.orEmpty().firstOrNull {
            it.id == "dgx_work_area"
        }?.values.orEmpty())
    }
    var searchQuery by remember(current?.id) { mutableStateOf("") }
    // A non-null spec marks a district question. It selects the district picker, the districts
    // list for saving, and the Save districts label.
    val districtSpec = ProfileQuestionGaps.districtSpec(current?.id)
    var districts by remember(current?.id) {
        mutableStateOf(
            if (current?.id == "dgx_event_districts" && current.declined != true) {
                ProfileQuestionGaps.seedEventDistricts(
                    current.values.orEmpty(),
                    ProfileQuestionGaps.districtForHome(homeDistrict),
                )
            } else {
                current?.values.orEmpty()
            },
        )
    }
    // Converts the question's week parts into the grid cells edited by ReferenceMediaQuestion.
    var weekCells by remember(current?.id) {
        mutableStateOf(ProfileQuestionGaps.cellsFromWeek(current?.weekParts()))
    }
    var weekSaving by remember(current?.id) { mutableStateOf(false) }

    Dialog(
        onDismissRequest = { if (!saving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BackHandler(enabled = !saving) { onDismiss() }
        Surface(Modifier.fillMaxSize()) {
            // Does nothing when there is no question or id, when a save is already running, or
            // when validation is requested and validReplacement rejects the values. Passing
            // validated = false skips the check. On success the question is marked saved and the
            // wizard moves on. On failure it stays on screen with saveError set.
            fun submit(question: ProfileSyncClient.OverviewAttribute?, values: List<String>, validated: Boolean = true) {
                val attributeId = question?.id ?: return
                if (saving) return
                if (validated && !validReplacement(staging, question, values)) return
                scope.launch {
                    // saving disables the buttons and blocks dismissal. The finally block clears
                    // it on every exit, including each early return.
                    saving = true
                    saveError = false
                    try {
                        // Uses the supplied token when it is not blank. Otherwise it asks
                        // refreshAuthToken. Having no token at all counts as a save error.
                        var token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
                        if (token.isNullOrBlank()) {
                            saveError = true
                            return@launch
                        }
                        var result = submitAnswer(acquisitionClient, attributeId, values, question, token)
                        // Exactly one retry: a 401 fetches a fresh token and submits again. Any
                        // other error, or a second failure, sets saveError.
                        if (result is ProfileAcquisitionClient.Result.Error && result.statusCode == 401) {
                            token = refreshAuthToken()
                            if (token.isNullOrBlank()) {
                                saveError = true
                                return@launch
                            }
                            result = submitAnswer(acquisitionClient, attributeId, values, question, token)
                        }
                        if (result is ProfileAcquisitionClient.Result.Error) {
                            saveError = true
                            return@launch
                        }
                        // The cast assumes that any result which is not an Error is Ok.
                        val submitted = (result as ProfileAcquisitionClient.Result.Ok).data
                        // The request can succeed while the body still reports ok = false. That
                        // also counts as a failed save.
                        if (!submitted.ok) {
                            saveError = true
                            return@launch
                        }
                        // Daily activity also saves its follow-up answers before the profile is reloaded.
                        if (attributeId == "dgx_daily_activity") {
                            // Indexes the overview loaded before this save, to see which follow-up
                            // attributes exist in the profile.
                            val attrs = overview?.attributes.orEmpty().associateBy { it.id }
                            if (!staging) {
                                // Sends the trimmed note only when "other" is selected and the
                                // note is not blank. Otherwise an empty list is sent.
                                val otherValues = if ("other" in values && dailyOther.isNotBlank()) listOf(dailyOther.trim()) else emptyList()
                                // A failed follow-up reloads the profile and returns without
                                // advancing. The main answer has already been saved by then.
                                if (!submitNested(acquisitionClient, token, "dgx_daily_activity_other", otherValues)) {
                                    refreshOverview(profileClient, token, onOverview, saveErrorState, overviewState, attributeId, editingState)
                                    return@launch
                                }
                            } else {
                                // Runs only when the profile has the note attribute. A null from
                                // dailyOtherAnswer means there is nothing to send.
                                attrs["dgx_daily_activity_other"]?.let { old ->
                                    val nested = ProfileQuestionGaps.dailyOtherAnswer(values, dailyOther, old.values?.firstOrNull().orEmpty())
                                    if (nested != null && !submitNested(acquisitionClient, token, "dgx_daily_activity_other", nested)) {
                                        refreshOverview(profileClient, token, onOverview, saveErrorState, overviewState, attributeId, editingState)
                                        return@launch
                                    }
                                }
                                // The same pattern applies to parenting ages: send them only when
                                // the attribute exists and parentingAgesAnswer returns a list.
                                attrs["dgx_parenting_ages"]?.let { parent ->
                                    val nested = ProfileQuestionGaps.parentingAgesAnswer(values, parentingAges, parent.values.orEmpty())
                                    if (nested != null && !submitNested(acquisitionClient, token, "dgx_parenting_ages", nested)) {
                                        refreshOverview(profileClient, token, onOverview, saveErrorState, overviewState, attributeId, editingState)
                                        return@launch
                                    }
                                }
                            }
                            // Work areas are sent on every daily-activity save, in both modes, and
                            // there is no check that the attribute exists.
                            val nestedValues = ReviewedOnboarding.workAnswers(values, workAreas)
                            if (!submitNested(acquisitionClient, token, "dgx_work_area", nestedValues)) {
                                refreshOverview(profileClient, token, onOverview, saveErrorState, overviewState, attributeId, editingState)
                                return@launch
                            }
                        }
                        // Refetches the whole profile so the shown list reflects the server's
                        // updated overview.
                        val profile = profileClient.getProfile(token)
                        if (profile is ProfileSyncClient.Result.Error) {
                            saveError = true
                            return@launch
                        }
                        val freshOverview = (profile as ProfileSyncClient.Result.Ok).data.overview
                        if (freshOverview == null) {
                            saveError = true
                            return@launch
                        }
                        // The question counts as done only after the reload succeeds. Any earlier
                        // failure leaves it current so the user can retry.
                        overview = freshOverview
                        onOverview(freshOverview)
                        // Adding the id drops the question from unanswered. advance then records
                        // it in history and clears editing, so the next recomposition shows the
                        // next open question.
                        skippedIds = skippedIds + attributeId
                        advance(question, visitedState, editingState)
                    } finally {
                        saving = false
                    }
                }
            }

            Scaffold(modifier = Modifier.fillMaxSize(), containerColor = MaterialTheme.colorScheme.surface) { padding ->
                Column(
                    Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        TextButton(onClick = onDismiss, enabled = !saving) {
                            Text("Exit",
                                color = MaterialTheme.colorScheme.primary)
                        }
                        Spacer(Modifier.height(24.dp))
                        when {
                            // Reached only when nothing is being edited and every listed question
                            // has been saved or passed in this session.
                            current == null -> Column(Modifier.fillMaxWidth().testTag("profile_improve_empty")) {
                                Text("You've improved this profile today.", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineMedium)
                                Spacer(Modifier.height(14.dp))
                                Text("Great work. Please return soon for the next round.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                            }
                            // The order of these branches matters. A district question is shown as
                            // a picker even if it also has media.
                            districtSpec != null -> {
                                QuestionCopy(current, copyStrings)
                                WizardDistrictPicker(
                                    districtSpec = districtSpec,
                                    value = districts,
                                    onChange = { districts = it },
                                    modifier = Modifier.testTag("profile_improve_input"),
                                )
                            }
                            // A weekly pattern with cell media is shown read-only. The bottom Done
                            // button saves it with selected and validated = false.
                            current.id == "dgx_weekly_pattern" && current.media != null && !current.media.cells.isNullOrBlank() -> Column(
                                Modifier.fillMaxWidth().testTag("profile_improve_input"),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                QuestionCopy(current, copyStrings)
                                ViewReferenceMedia(
                                    media = current.media,
                                    copyStrings = copyStrings,
                                    modifier = Modifier.height(420.dp),
                                )
                            }
                            // Any other media question edits weekCells. Its own Done sends
                            // weekPatternAnswer(weekCells) without validation.
                            current.media != null -> ReferenceMediaQuestion(
                                media = current.media,
                                question = current.question ?: "",
                                copyStrings = copyStrings,
                                weekCells = weekCells,
                                onWeekChange = { weekCells = it },
                                saving = weekSaving,
                                onDone = {
                                    weekSaving = true
                                    submit(current, ProfileQuestionGaps.weekPatternAnswer(weekCells), validated = false)
                                    weekSaving = false
                                },
                                modifier = Modifier.testTag("profile_improve_input"),
                            )
                            current.id == "dgx_cooked_sauce" -> SauceCookedQuestion(
                                question = current,
                                staging = staging,
                                copyStrings = copyStrings,
                                value = selected,
                                onChange = { selected = it },
                                saving = saving,
                                onDone = { submit(current, selected) },
                                modifier = Modifier.testTag("profile_improve_input"),
                            )
                            current.id == "dgx_daily_activity" -> {
                                QuestionCopy(current, copyStrings)
                                // Allows at most two choices, and the note is cut to 80 characters
                                // as it is typed.
                                SelectedOptionsEditor(
                                    options = ReviewedOnboarding.day.map { it.value to copyText(copyStrings, it.key, fallback = it.label) },
                                    selected = selected,
                                    maxItems = 2,
                                    onChange = { selected = it },
                                    detailKey = "dgx_daily_activity_other",
                                    detailText = dailyOther,
                                    detailLabel = "Add a short note",
                                    onDetailChange = { dailyOther = it.take(80) },
                                    copyStrings = copyStrings,
                                )
                            }
                            current.id == "dgx_parenting_ages" -> {
                                QuestionCopy(current, copyStrings)
                                SelectedOptionsEditor(
                                    options = ProfileQuestionGaps.PARENTING_AGE_OPTIONS.map { it.value to copyText(copyStrings, it.key, fallback = it.label) },
                                    selected = selected,
                                    maxItems = 2,
                                    onChange = { selected = it },
                                    copyStrings = copyStrings,
                                )
                            }
                            current.id == "dgx_where_you_live" -> {
                                QuestionCopy(current, copyStrings)
                                // A single choice. The without_stable_housing value is passed as a
                                // danger value.
                                SelectedOptionsEditor(
                                    options = current.quick_pick?.options.orEmpty().mapNotNull { o -> o.value?.let { it to copyText(copyStrings, o.copy_key.orEmpty(), fallback = o.label ?: it) } },
                                    selected = selected,
                                    maxItems = 1,
                                    onChange = { selected = it },
                                    copyStrings = copyStrings,
                                    dangerValues = setOf("without_stable_housing"),
                                )
                            }
                            current.id == "dgx_days_working" -> {
                                QuestionCopy(current, copyStrings)
                                // The schedule goes into selected. Each area button below adds its
                                // id to workAreas or removes it, and shows a check mark when the
                                // area is included.
                                WorkScheduleEditor(selected, { values -> selected = values }, copyStrings)
                                ReviewedOnboarding.work.forEach { area ->
                                    val id = area.value
                                    TextButton(
                                        onClick = {
                                            workAreas = if (id in workAreas) workAreas - id else workAreas + id
                                        },
                                    ) {
                                        val label = copyText(copyStrings, area.key, fallback = area.label)
                                        Text(if (id in workAreas) "✓ $label" else label)
                                    }
                                }
                            }
                            else -> {
                                QuestionCopy(current, copyStrings)
                                QuestionQuickPick(
                                    question = current,
                                    staging = staging,
                                    value = selected,
                                    onChange = { selected = it },
                                    copyStrings = copyStrings,
                                    freeTextValue = otherAnswer,
                                    onFreeTextChange = { otherAnswer = it },
                                    optionFilter = searchQuery,
                                    onOptionFilterChange = { searchQuery = it },
                                )
                            }
                        }
                    }
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (saveError) {
                            Text("Could not save just now. Please try this question again.", color = MaterialTheme.colorScheme.error)
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(
                                onClick = { editing = visited.lastOrNull(); visited = visited.dropLast(1) },
                                enabled = visited.isNotEmpty() && !saving,
                                modifier = Modifier.testTag("profile_improve_back"),
                            ) { Text("Back", color = MaterialTheme.colorScheme.primary) }
                            Spacer(Modifier.weight(1f))
                            // weekSaving is true only while the media Done handler is running.
                            if (current != null && weekSaving) CircularProgressIndicator(Modifier.padding(horizontal = 10.dp), strokeWidth = 2.dp)
                            // Shown only for questions without media. It records the question in
                            // the Back history and clears editing. It also adds the id to
                            // skippedIds.
                            if (current != null && current.media == null) TextButton(onClick = { current.id?.let { skippedIds = skippedIds + it }; advance(current, visitedState, editingState) }, enabled = !saving, modifier = Modifier.testTag("profile_improve_pass")) {
                                Text("Pass", color = MaterialTheme.colorScheme.primary)
                            }
                            Spacer(Modifier.weight(1f))
                            Button(
                                onClick = { when {
                                    current == null -> onDismiss()
                                    districtSpec != null -> submit(current, districts)
                                    current.id == "dgx_cooked_sauce" -> if (selected.size == 1) submit(current, selected) else Unit
                                    current?.id == "dgx_weekly_pattern" && current.media != null -> submit(current, selected, validated = false)
                                    else -> submit(current, selected)
                                } },
                                enabled = current == null || !saving,
                                modifier = Modifier.testTag("profile_improve_save"),
                            ) {
                                if (saving && (districtSpec != null || current?.id == "dgx_weekly_pattern")) CircularProgressIndicator(Modifier.padding(end = 8.dp), strokeWidth = 2.dp, color = Color.White)
                                // Label precedence: no question, then media, then district, then
                                // sauce, then plain Save.
                                Text(when {
                                    current == null -> "Get your score"
                                    current.media != null -> "Done"
                                    districtSpec != null -> wizardText(copyStrings, "profile.districts.save", "Save districts")
                                    current.id == "dgx_cooked_sauce" -> copyText(copyStrings, "profile.sauce.choose_one", fallback = "Choose one")
                                    else -> "Save"
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the question heading. The attribute's label and question text are passed to copyText both
 * as an argument and as the fallback, so a missing label or question becomes an empty string.
 */
@Composable
private fun QuestionCopy(
    question: ProfileSyncClient.OverviewAttribute,
    copyStrings: Map<String, String>,
) {
    val label = question.label.orEmpty()
    ProfileQuestionText(
        title = copyText(copyStrings, "profile.improve.title", mapOf("label" to label), fallback = label),
        question = copyText(
            copyStrings,
            "profile.improve.question",
            mapOf("question" to question.question.orEmpty()),
            fallback = question.question.orEmpty(),
        ),
        copyStrings = copyStrings,
    )
}

/**
 * Looks up a copy string by key, with no extra arguments.
 */
private fun wizardText(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
): String {
    return copyText(copyStrings, key, fallback = fallback)
}

/**
 * Pushes the question onto the history when it is not null, and always clears the edited question.
 */
private fun advance(
    question: ProfileSyncClient.OverviewAttribute?,
    historyState: MutableState<List<ProfileSyncClient.OverviewAttribute>>,
    previousState: MutableState<ProfileSyncClient.OverviewAttribute?>,
) {
    if (question != null) historyState.value = historyState.value + question
    previousState.value = null
}

/**
 * Works out the answer limits and asks ReviewedProfileQuestions.canReplaceAnswer whether values
 * may replace the stored answer. The minimum comes from quick_pick and defaults to 1. The maximum
 * comes from quick_pick, otherwise the number of district codes for district questions, otherwise
 * 12. For example, a non-district attribute without quick_pick gets a minimum of 1 and a maximum
 * of 12. allowEmpty comes from quick_pick, otherwise from supportsEmptyAnswer.
 */
private fun validReplacement(
    staging: Boolean,
    q: ProfileSyncClient.OverviewAttribute,
    values: List<String>,
): Boolean {
    val current = q.values.orEmpty()
    val minItems = q.quick_pick?.min_items ?: 1
    val maxItems = q.quick_pick?.max_items
        ?: if (ProfileQuestionGaps.districtSpec(q.id) != null) {
        ProfileQuestionGaps.DISTRICT_CODES.size
    } else {
        12
    }
    val allowEmpty = q.quick_pick?.allow_empty ?: ReviewedProfileQuestions.supportsEmptyAnswer(
        q.id.orEmpty(), staging, q.quick_pick?.presentation,
    )
    return ReviewedProfileQuestions.canReplaceAnswer(
        current, values, minItems, maxItems, allowEmpty,
    )
}

// Flags the error and reloads the profile after a follow-up answer could not be saved.
private suspend fun refreshOverview(
    profileClient: ProfileSyncClient,
    token: String,
    onOverview: (ProfileSyncClient.ProfileOverview) -> Unit,
    errorState: MutableState<Boolean>,
    overviewState: MutableState<ProfileSyncClient.ProfileOverview?>,
    id: String,
    previousState: MutableState<ProfileSyncClient.OverviewAttribute?>,
) {
    // The error is set before the reload, so the message shows even when the reload fails.
    errorState.value = true
    val refreshed = (profileClient.getProfile(token) as? ProfileSyncClient.Result.Ok)
        ?.data?.overview
    if (refreshed != null) {
        overviewState.value = refreshed
        onOverview(refreshed)
        // Keeps the same question on screen through editing, using its refreshed copy. If the
        // reloaded overview lacks it, the previous edited question stays.
        previousState.value = refreshed.attributes.orEmpty()
            .firstOrNull { st -> st.id == id }
            ?: previousState.value
    }
}

/**
 * Posts a follow-up answer with the demographix surface. Returns true only for an Ok result whose
 * body has ok = true. Errors, including a 401, give false with no retry.
 */
private suspend fun submitNested(
    client: ProfileAcquisitionClient,
    token: String,
    id: String,
    values: List<String>,
): Boolean {
    return (client.submit(
        token,
        "answer",
        id,
        values,
        "demographix",
        "profile_editor",
        true,
    ) as? ProfileAcquisitionClient.Result.Ok)?.data?.ok == true
}

/**
 * Posts the main answer with the question's own surface, which defaults to demographix. The raw
 * result is returned so submit can inspect the status code.
 */
private suspend fun submitAnswer(
    client: ProfileAcquisitionClient,
    id: String,
    values: List<String>,
    questionState: ProfileSyncClient.OverviewAttribute,
    bearer: String,
): ProfileAcquisitionClient.Result<ProfileAcquisitionClient.PostResponse> {
    return client.submit(
        bearer,
        "answer",
        id,
        values,
        questionState.surface ?: "demographix",
        "profile_editor",
        true,
    )
}
