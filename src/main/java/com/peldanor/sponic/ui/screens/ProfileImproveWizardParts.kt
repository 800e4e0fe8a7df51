/*
 * The answer editors of the improve-profile wizard: the question heading, district chips, the
 * reference picture or week pattern, a capped option picker with an optional note, the working
 * days, the single-choice sauce question and the generic quick pick built from the attribute's
 * own quick_pick options. Each editor only reports the new value list through its callback; the
 * wizard owns the drafts and the save.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.ProfileQuestionGaps
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** The question heading: a title when there is one, then the question. */
@Composable
internal fun ProfileQuestionText(title: String, question: String, copyStrings: Map<String, String>) {
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        if (title.isNotBlank()) {
            Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
        Text(
            question.ifBlank { copyText(copyStrings, "profile.improve.question_fallback", fallback = "Tell us a little more") },
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.testTag("profile_improve_question"),
        )
    }
}

/** District chips for a district question, following its exclusive-choice rules. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WizardDistrictPicker(
    districtSpec: ProfileQuestionGaps.DistrictSpec,
    value: List<String>,
    onChange: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
        (listOf(districtSpec.exclusive) + ProfileQuestionGaps.DISTRICT_CODES).forEach { code ->
            FilterChip(
                selected = ProfileQuestionGaps.districtChipOn(value, code, districtSpec),
                onClick = { onChange(ProfileQuestionGaps.toggleDistrictPick(value, code, districtSpec)) },
                label = {
                    Text(
                        when (code) {
                            ProfileQuestionGaps.EVENT_ANYWHERE -> "All Warsaw"
                            ProfileQuestionGaps.EXPLORE_NONE -> "No particular ones"
                            else -> ProfileQuestionGaps.districtName(code).ifBlank { code }
                        },
                    )
                },
            )
        }
    }
}

/** The cells of a week-pattern reference ("mon_evening,sat_morning"). */
private fun ProfileSyncClient.ReferenceMedia.cellList(): List<String> =
    cells.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

/** A reference shown read-only: its week pattern, else its picture, and its caption. */
@Composable
internal fun ViewReferenceMedia(
    media: ProfileSyncClient.ReferenceMedia,
    copyStrings: Map<String, String>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        if (!media.cells.isNullOrBlank()) {
            ProfileWeekGrid(
                cells = media.cellList(),
                onCells = {},
                copyStrings = copyStrings,
                enabled = false,
                saving = false,
                onSave = {},
                canSave = false,
            )
        } else if (!media.url.isNullOrBlank()) {
            AsyncImage(
                model = media.url,
                contentDescription = media.caption,
                modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
            )
        }
        media.caption?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A question answered on the week grid, with its reference shown above it. */
@Composable
internal fun ReferenceMediaQuestion(
    media: ProfileSyncClient.ReferenceMedia,
    question: String,
    copyStrings: Map<String, String>,
    weekCells: List<String>,
    onWeekChange: (List<String>) -> Unit,
    saving: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3)) {
        ProfileQuestionText(title = "", question = question, copyStrings = copyStrings)
        if (media.cells.isNullOrBlank()) ViewReferenceMedia(media, copyStrings)
        ProfileWeekGrid(
            cells = weekCells,
            onCells = onWeekChange,
            copyStrings = copyStrings,
            enabled = !saving,
            saving = saving,
            onSave = onDone,
        )
    }
}

/**
 * Option chips. With [maxItems] 1 a tap replaces the choice; otherwise taps toggle and a pick past
 * the cap is ignored. While the "other" option is picked and [detailKey] is given, a note field
 * follows. Values in [dangerValues] are drawn in the error colour.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SelectedOptionsEditor(
    options: List<Pair<String, String>>,
    selected: List<String>,
    maxItems: Int,
    onChange: (List<String>) -> Unit,
    detailKey: String? = null,
    detailText: String = "",
    detailLabel: String = "",
    onDetailChange: (String) -> Unit = {},
    copyStrings: Map<String, String>,
    dangerValues: Set<String> = emptySet(),
) {
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1), modifier = Modifier.testTag("profile_improve_input")) {
            options.forEach { (value, label) ->
                val on = value in selected
                FilterChip(
                    selected = on,
                    onClick = {
                        onChange(
                            when {
                                on -> selected - value
                                maxItems <= 1 -> listOf(value)
                                selected.size >= maxItems -> selected
                                else -> selected + value
                            },
                        )
                    },
                    label = { Text(label) },
                    colors = if (value in dangerValues) {
                        FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.errorContainer,
                            labelColor = MaterialTheme.colorScheme.error,
                        )
                    } else {
                        FilterChipDefaults.filterChipColors()
                    },
                )
            }
        }
        if (detailKey != null && "other" in selected) {
            OutlinedTextField(
                value = detailText,
                onValueChange = onDetailChange,
                modifier = Modifier.fillMaxWidth().testTag(detailKey),
                label = { Text(copyText(copyStrings, "profile.improve.$detailKey", fallback = detailLabel)) },
                singleLine = true,
            )
        }
    }
}

/** The days of the week someone works, as toggles in week order. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WorkScheduleEditor(
    selected: List<String>,
    onChange: (List<String>) -> Unit,
    copyStrings: Map<String, String>,
) {
    val names = mapOf(
        "mon" to "Mon", "tue" to "Tue", "wed" to "Wed", "thu" to "Thu",
        "fri" to "Fri", "sat" to "Sat", "sun" to "Sun",
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1), modifier = Modifier.testTag("profile_improve_input")) {
        ProfileQuestionGaps.WEEK_DAYS.forEach { day ->
            val on = day in selected
            FilterChip(
                selected = on,
                onClick = {
                    onChange(ProfileQuestionGaps.WEEK_DAYS.filter { if (it == day) !on else it in selected })
                },
                label = { Text(copyText(copyStrings, "mobile.profile.week.$day", fallback = names.getValue(day))) },
            )
        }
    }
}

/** The attribute's own options as (value, label). */
private fun ProfileSyncClient.OverviewAttribute.quickPickOptions(copyStrings: Map<String, String>): List<Pair<String, String>> =
    quick_pick?.options.orEmpty().mapNotNull { option ->
        val value = option.value?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        value to copyText(copyStrings, option.copy_key.orEmpty(), fallback = option.label ?: value)
    }

/** The sauce question: exactly one of the attribute's options. */
@Composable
internal fun SauceCookedQuestion(
    question: ProfileSyncClient.OverviewAttribute,
    staging: Boolean,
    copyStrings: Map<String, String>,
    value: List<String>,
    onChange: (List<String>) -> Unit,
    saving: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3)) {
        ProfileQuestionText(title = question.label.orEmpty(), question = question.question.orEmpty(), copyStrings = copyStrings)
        SelectedOptionsEditor(
            options = question.quickPickOptions(copyStrings),
            selected = value,
            maxItems = 1,
            onChange = { if (!saving) onChange(it) },
            copyStrings = copyStrings,
        )
    }
}

/**
 * The generic answer: the attribute's quick-pick options (single or multiple choice, capped at
 * max_items), a filter field when there are more options than it shows at once, and a free-text
 * answer when the attribute has no options or "other" is picked.
 */
@Composable
internal fun QuestionQuickPick(
    question: ProfileSyncClient.OverviewAttribute,
    staging: Boolean,
    value: List<String>,
    onChange: (List<String>) -> Unit,
    copyStrings: Map<String, String>,
    freeTextValue: String,
    onFreeTextChange: (String) -> Unit,
    optionFilter: String,
    onOptionFilterChange: (String) -> Unit,
) {
    val options = question.quickPickOptions(copyStrings)
    val visibleCount = question.quick_pick?.visible_count ?: options.size
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        if (options.size > visibleCount) {
            OutlinedTextField(
                value = optionFilter,
                onValueChange = onOptionFilterChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(copyText(copyStrings, "profile.improve.search", fallback = "Search")) },
                singleLine = true,
            )
        }
        if (options.isEmpty()) {
            OutlinedTextField(
                value = freeTextValue,
                onValueChange = {
                    onFreeTextChange(it)
                    onChange(listOfNotNull(it.trim().takeIf(String::isNotEmpty)))
                },
                modifier = Modifier.fillMaxWidth().testTag("profile_improve_input"),
                minLines = 2,
            )
        } else {
            val filter = optionFilter.trim().lowercase()
            val shown = options.filter { (v, label) ->
                v in value || filter.isEmpty() || label.lowercase().contains(filter)
            }
            val single = question.quick_pick?.presentation == "single" || question.quick_pick?.max_items == 1
            SelectedOptionsEditor(
                options = shown,
                selected = value,
                maxItems = if (single) 1 else (question.quick_pick?.max_items ?: Int.MAX_VALUE),
                onChange = onChange,
                detailKey = "${question.id}_other",
                detailText = freeTextValue,
                onDetailChange = onFreeTextChange,
                copyStrings = copyStrings,
            )
        }
    }
}
