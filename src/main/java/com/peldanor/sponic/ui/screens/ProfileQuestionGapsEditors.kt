/*
 * Compose editors for three profile gaps: district chips, a weekly availability grid and a
 * full-screen dialog for avoided topics. The chip and grid editors hold no picks of their own.
 * They ask ProfileQuestionGaps for the next list and pass it to the caller's callback, so the
 * caller must feed that list back in on the next composition. All visible text comes from
 * copyStrings through copyText, with English fallbacks. Only the avoid-topics dialog talks to the
 * network: it diffs stored and picked slugs, posts reject and clear actions, then reloads the
 * profile.
 */
package com.peldanor.sponic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldanor.sponic.model.ProfileQuestionGaps
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/**
 * Width of the day-label column, shared by the header spacer and each day row so the day-part
 * headers sit over the chip columns.
 */
private val WeekDayColumn = SponicaSpacing.step8 + SponicaSpacing.step2

/**
 * Fallback day labels keyed by the day codes in ProfileQuestionGaps.WEEK_DAYS; getValue throws if
 * a code has no entry here.
 */
private val WEEK_DAY_NAMES = mapOf(
    "mon" to "Mon", "tue" to "Tue", "wed" to "Wed", "thu" to "Thu",
    "fri" to "Fri", "sat" to "Sat", "sun" to "Sun",
)

/**
 * Fallback day-part labels keyed by ProfileQuestionGaps.DAY_PARTS codes; as above, a missing key
 * makes getValue throw during composition.
 */
private val DAY_PART_NAMES = mapOf(
    "morning" to "Morning", "afternoon" to "Afternoon", "evening" to "Evening",
)

/** District chips for [attributeId] with a show-more toggle and an exclusive chip. */
@Composable
fun ProfileDistrictChips(
    attributeId: String,
    picked: List<String>,
    onPicked: (List<String>) -> Unit,
    copyStrings: Map<String, String>,
    enabled: Boolean,
) {
    // With no district spec for this attribute the composable renders nothing at all, not even the
    // hint.
    val spec = ProfileQuestionGaps.districtSpec(attributeId) ?: return
    // Keyed on attributeId, so showing the chips for a different attribute starts collapsed again.
    var expanded by remember(attributeId) { mutableStateOf(false) }
    // The event-districts attribute only switches which copy keys and fallbacks are used; the chip
    // logic below is the same for both.
    val isEvent = attributeId == "dgx_event_districts"
    Text(
        text = copyText(
            copyStrings,
            if (isEvent) "mobile.pre_interview.districts_hint" else "mobile.profile.explore_districts.hint",
            fallback = if (isEvent) {
                "Optional. A preference, not a limit."
            } else {
                "Parts of Warsaw you would like to discover."
            },
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // Label for the exclusive chip, resolved once and reused inside the chip row.
    val allLabel = copyText(
        copyStrings,
        if (isEvent) "mobile.pre_interview.districts_anywhere" else "mobile.profile.explore_districts.none",
        fallback = if (isEvent) "All Warsaw" else "No particular ones",
    )
    FlowRow(
        modifier = Modifier.testTag("profile.district.$attributeId"),
        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap),
    ) {
        // The shown districts depend on both the current picks and the show-more toggle. Selection
        // uses districtChipOn with the spec rather than plain list membership, and each click
        // hands the caller a whole new list from toggleDistrictPick.
        ProfileQuestionGaps.visibleDistricts(picked, expanded).forEach { value ->
            FilterChip(
                selected = ProfileQuestionGaps.districtChipOn(picked, value, spec),
                onClick = { onPicked(ProfileQuestionGaps.toggleDistrictPick(picked, value, spec)) },
                label = { Text(districtLabel(copyStrings, value)) },
                enabled = enabled,
            )
        }
        // Only flips the local expanded flag; it never changes the picks, and it stays disabled
        // together with the chips.
        AssistChip(
            onClick = { expanded = !expanded },
            label = {
                Text(
                    if (expanded) {
                        copyText(copyStrings, "mobile.profile.chips.show_few", fallback = "Show fewer")
                    } else {
                        copyText(copyStrings, "mobile.profile.chips.show_all", fallback = "Show all districts")
                    },
                )
            },
            enabled = enabled,
        )
        // The exclusive chip goes through the same districtChipOn and toggleDistrictPick path with
        // spec.exclusive, so any rule between it and ordinary districts lives in those helpers.
        FilterChip(
            selected = ProfileQuestionGaps.districtChipOn(picked, spec.exclusive, spec),
            onClick = { onPicked(ProfileQuestionGaps.toggleDistrictPick(picked, spec.exclusive, spec)) },
            label = { Text(allLabel) },
            enabled = enabled,
        )
    }
}

/** Week-day by day-part availability grid with its own save button. */
@Composable
fun ProfileWeekGrid(
    cells: List<String>,
    onCells: (List<String>) -> Unit,
    copyStrings: Map<String, String>,
    enabled: Boolean,
    saving: Boolean,
    onSave: () -> Unit,
    canSave: Boolean = true,
) {
    // Availability is a flat list of cell ids, one per day and day-part pair; the grid only reads
    // it and reports changes through onCells.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("profile.week"),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.denseGap),
    ) {
        Text(
            text = copyText(
                copyStrings,
                "mobile.acquire.act_availability.week_q",
                fallback = "Which days and times are you usually free?",
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The header row has no spacing between items, so the spacer adds controlGap to the
            // label width. This matches the gap each day row puts between its label and its first
            // chip.
            Spacer(Modifier.width(WeekDayColumn + SponicaSpacing.controlGap))
            // Header labels use weight(1f) like the chips below, so each day part gets an equal
            // column.
            ProfileQuestionGaps.DAY_PARTS.forEach { part ->
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.profile.week.$part",
                        fallback = DAY_PART_NAMES.getValue(part),
                    ),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
        ProfileQuestionGaps.WEEK_DAYS.forEach { day ->
            val dayLabel = copyText(
                copyStrings,
                "mobile.profile.week.$day",
                fallback = WEEK_DAY_NAMES.getValue(day),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap),
            ) {
                Text(
                    text = dayLabel,
                    modifier = Modifier.width(WeekDayColumn),
                    style = MaterialTheme.typography.bodyMedium,
                )
                ProfileQuestionGaps.DAY_PARTS.forEach { part ->
                    val cell = "${day}_$part"
                    // Spoken label such as "Mon Morning", built from the translated or fallback
                    // day and part names.
                    val cellLabel = "$dayLabel " + copyText(
                        copyStrings,
                        "mobile.profile.week.$part",
                        fallback = DAY_PART_NAMES.getValue(part),
                    )
                    // The chip shows only a zero-width space, so it has text content but no
                    // visible label; screen readers get its meaning from contentDescription.
                    FilterChip(
                        selected = cell in cells,
                        onClick = { onCells(ProfileQuestionGaps.toggleWeekCell(cells, cell)) },
                        label = { Text("\u200B") },
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = cellLabel }
                            .testTag("profile.week.$cell"),
                        enabled = enabled,
                    )
                }
            }
        }
        // Saving is the caller's job: the button only calls onSave, and it is blocked while
        // disabled, while canSave is false or while a save runs.
        Button(
            onClick = onSave,
            enabled = enabled && canSave && !saving,
        ) {
            Text(
                if (saving) {
                    copyText(copyStrings, "mobile.profile.saving", fallback = "Saving\u2026")
                } else {
                    copyText(copyStrings, "mobile.profile.week.save", fallback = "Save days and times")
                },
            )
        }
    }
}

/**
 * Full-screen dialog editing the avoided topics of act_interest_coverage. Saving
 * posts the reject_option and clear_reject changes, then reloads the profile.
 */
@Composable
fun ProfileAvoidTopicsEditor(
    overview: ProfileSyncClient.ProfileOverview?,
    savedInterests: List<ProfileSyncClient.SavedInterest>,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    onSaved: (ProfileSyncClient.ProfileGetResponse) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both clients are remembered, so one instance of each lives as long as this dialog stays
    // composed.
    val profileAcquisition = remember { ProfileAcquisitionClient() }
    val profileSync = remember { ProfileSyncClient() }
    val scope = rememberCoroutineScope()
    // Stored rejections are derived from (slug, valence) pairs of the saved interests and
    // recomputed only when that list changes.
    val storedRejected = remember(savedInterests) {
        ProfileQuestionGaps.rejectedTopicSlugs(
            savedInterests.map { it.taxonomy_slug to it.valence },
        )
    }
    // Keyed on storedRejected, so fresh saved interests reset the picks and drop any unsaved
    // edits.
    var picked by remember(storedRejected) { mutableStateOf(storedRejected) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf(false) }
    // If the overview is null or lacks act_interest_coverage, the options list is empty and the
    // dialog shows no chips.
    val attribute = (overview?.attributes ?: emptyList()).firstOrNull {
        it.id == "act_interest_coverage"
    }
    // Options with blank values are dropped, which is what the later non-null assertions on
    // option.value rely on.
    val options = (attribute?.quick_pick?.options ?: emptyList()).filter {
        !it.value.isNullOrBlank()
    }

    fun save() {
        // Ignores taps while a save is in flight.
        if (saving) return
        // Diffs the stored rejections against the picks into slugs to reject and slugs to clear.
        val sync = ProfileQuestionGaps.avoidTopicChanges(
            storedRejected,
            picked,
        )
        // An unchanged selection closes the dialog without any request.
        if (sync.reject.isEmpty() && sync.clear.isEmpty()) {
            onDismiss()
            return
        }
        scope.launch {
            saving = true
            saveError = false
            try {
                // Uses the given token when it is non-blank, otherwise asks for a refreshed one.
                var bearer = authToken?.takeIf { it.isNotBlank() }
                    ?: refreshAuthToken()

                // Submits one action; on a 401 the token is refreshed once and the submit retried.
                suspend fun post(action: String, values: List<String>): Boolean {
                    // One submit with the fixed attribute, table key and question; only the
                    // action, values and token vary.
                    suspend fun once(token: String) = profileAcquisition.submit(
                        authToken = token,
                        action = action,
                        attributeId = "act_interest_coverage",
                        values = values,
                        surface = "activity_prefs",
                        channel = "profile_editor",
                    )
                    // An empty value list counts as success without a request, so a diff with only
                    // rejects or only clears makes a single call.
                    if (values.isEmpty()) return true
                    // With no usable token the action fails without a request.
                    var result = once(bearer?.takeIf { it.isNotBlank() } ?: return false)
                    // Only a 401 triggers one refresh and retry. bearer is reassigned, so the
                    // later clear post and the profile reload use the new token.
                    if (result is ProfileAcquisitionClient.Result.Error &&
                        result.statusCode == 401
                    ) {
                        bearer = refreshAuthToken()
                        result = once(bearer?.takeIf { it.isNotBlank() } ?: return false)
                    }
                    // Success needs both an Ok result and data.ok equal to true; any other result
                    // is a failure.
                    return (result as? ProfileAcquisitionClient.Result.Ok)?.data?.ok == true
                }
                // With no token at all, nothing is posted and the error text is shown.
                if (bearer.isNullOrBlank()) {
                    saveError = true
                    return@launch
                }
                // Rejects are posted before clears, one after the other. The clear call runs even
                // if the reject call failed.
                val rejected = post("reject_option", sync.reject)
                val cleared = post("clear_reject", sync.clear)
                // The profile is reloaded whatever the posts returned, so onSaved can still get
                // the server state after a partial failure.
                val fresh = bearer?.let { profileSync.getProfile(it) }
                if (fresh is ProfileSyncClient.Result.Ok) onSaved(fresh.data) else saveError = true
                // Closes only if both posts and the reload succeeded. For example, if reject
                // succeeds but clear fails, onSaved still gets the fresh profile while the dialog
                // stays open with the error.
                if (rejected && cleared && !saveError) onDismiss() else saveError = true
            } finally {
                // Runs on any exit, including the early return and exceptions, so the buttons
                // never stay locked.
                saving = false
            }
        }
    }

    // Outside taps are ignored while saving, and the dialog is drawn full-width instead of at the
    // platform dialog width.
    Dialog(
        onDismissRequest = { if (!saving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Back is also blocked during a save, matching the dismiss rule above.
        BackHandler(enabled = !saving) { onDismiss() }
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(SponicaSpacing.screenPadding)
                    .testTag("profile.avoid.editor"),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.sectionGap),
            ) {
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.profile.avoid.title",
                        fallback = "Avoid topics",
                    ),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.profile.avoid.subtitle",
                        fallback = "Topics and event formats you deliberately do not want to see. We steer by these when we suggest and invite.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap),
                ) {
                    // Each chip toggles its option value in picked. The label falls back to the
                    // raw value when it is blank.
                    options.forEach { option ->
                        FilterChip(
                            selected = option.value in picked,
                            onClick = {
                                val value = option.value!!
                                picked = if (value in picked) picked - value else picked + value
                            },
                            label = {
                                Text(
                                    option.label?.takeIf(String::isNotBlank) ?: option.value!!,
                                )
                            },
                        )
                    }
                }
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.profile.avoid.note",
                        fallback = "Avoiding a topic does not already in itself mean we are recommending it at the moment. Turn it off and we stop right away.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Set by a failed save and cleared when the next save starts.
                if (saveError) {
                    Text(
                        text = copyText(
                            copyStrings,
                            "mobile.act_interest.save_hint",
                            fallback = "Could not save. Please try again.",
                        ),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("profile.avoid.error"),
                    )
                }
                // Takes up the remaining height so the buttons sit at the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap),
                ) {
                    // Cancel leaves the stored rejections untouched and discards the local picks.
                    Button(
                        enabled = !saving,
                        onClick = onDismiss,
                    ) {
                        Text(copyText(copyStrings, "mobile.profile.cancel", fallback = "Cancel"))
                    }
                    // Runs the diff-and-post flow above; the label switches to the saving text
                    // while it runs.
                    Button(
                        enabled = !saving,
                        onClick = { save() },
                    ) {
                        Text(
                            if (saving) {
                                copyText(copyStrings, "mobile.profile.saving", fallback = "Saving\u2026")
                            } else {
                                copyText(copyStrings, "mobile.profile.save", fallback = "Save changes")
                            },
                        )
                    }
                }
            }
        }
    }
}
