/*
 * Renders the body of a profile-improvement wizard as a stateless composable. All state comes in
 * as parameters: chips, typed text, districts, week cells, follow-up picks, history and skipped
 * ids. Every change goes back out through a callback, so the caller owns the state and
 * recomposition shows each update. Control runs from the current question to an option list chosen
 * by question id and the staging flag. From there it goes to one editor, the daily-activity
 * follow-ups, a save path, and back or skip navigation. While busy is true nearly every input is
 * disabled, and error adds a failure line under the editor.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.model.ProfileQuestionGaps
import com.peldanor.sponic.model.ReviewedCopy
import com.peldanor.sponic.model.ReviewedOnboarding
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.model.SpotkaUiLocale
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.InterestPicker
import com.peldanor.sponic.ui.components.interestPickerOption
import com.peldanor.sponic.ui.components.InterestPickerSize
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.util.Locale

// Body of the profile improvement wizard: the current question, its editor,
// follow-ups, save and navigation.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProfileImproveWizardContent(
    staging: Boolean,
    question: ProfileSyncClient.OverviewAttribute?,
    copyStrings: Map<String, String>,
    overview: ProfileSyncClient.ProfileOverview?,
    history: List<ProfileSyncClient.OverviewAttribute>,
    skipped: Set<String>,
    picked: List<String>,
    typed: String,
    districts: List<String>,
    weekCells: List<String>,
    weekSaving: Boolean,
    busy: Boolean,
    error: Boolean,
    search: String,
    parenting: List<String>,
    work: List<String>,
    dailyOther: String,
    districtSpec: ProfileQuestionGaps.DistrictSpec?,
    onPicked: (List<String>) -> Unit,
    onTyped: (String) -> Unit,
    onDistricts: (List<String>) -> Unit,
    onWeekCells: (List<String>) -> Unit,
    onWeekSaving: (Boolean) -> Unit,
    onSearch: (String) -> Unit,
    onParenting: (List<String>) -> Unit,
    onWork: (List<String>) -> Unit,
    onDailyOther: (String) -> Unit,
    onHistory: (List<ProfileSyncClient.OverviewAttribute>) -> Unit,
    onPrevious: (ProfileSyncClient.OverviewAttribute?) -> Unit,
    onSkipped: (Set<String>) -> Unit,
    save: (ProfileSyncClient.OverviewAttribute, List<String>, Boolean) -> Unit,
    validReplacement: (ProfileSyncClient.OverviewAttribute, List<String>) -> Boolean,
    advance: (ProfileSyncClient.OverviewAttribute) -> Unit,
    onDismiss: () -> Unit,
) {
    // Padding comes before verticalScroll, so the screen padding stays fixed and only the content
    // inside it scrolls; the test tag covers the whole wizard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(SponicaSpacing.screenPadding)
            .verticalScroll(rememberScrollState())
            .testTag("profile.improve.wizard"),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step4),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                copyText(copyStrings, "mobile.profile.improve.title", "Improve your profile"),
                style = MaterialTheme.typography.titleLarge,
            )
            // Closing is disabled while busy, so the wizard cannot be dismissed while a save is
            // running.
            TextButton(
                onClick = onDismiss,
                enabled = !busy,
            ) { Text(copyText(copyStrings, "mobile.profile.improve.close", "")) }
        }
        // The percentage shows only when overview, its strength and painted_pct are all non-null;
        // a value of 40 renders as "40%".
        overview?.strength?.painted_pct?.let { painted ->
            Text("$painted%")
        }
        // A null question means nothing is left to ask; this Done button calls onDismiss and,
        // unlike the close button, is not gated on busy.
        if (question == null) {
            Text(
                copyText(copyStrings, "mobile.profile.complete", "Your profile is complete"),
            )
            Button(onClick = onDismiss) {
                Text(copyText(copyStrings, "mobile.profile.complete.done", ""))
            }
        } else {
            // Only the act_cost_tier question in an English UI locale takes this path, and it
            // overrides both the question text and the options below.
            val budgetEn = question.id == "act_cost_tier" && SpotkaUiLocale.current.language == "en"
            // Outside that case the server's question text is shown, falling back to the id when
            // the text is null or blank.
            Text(
                text = if (budgetEn) "What is your preferred budget for events?" else question.question.orEmpty().ifBlank { question.id.orEmpty() },
                style = MaterialTheme.typography.headlineSmall,
            )
            // Only an explicit false shows the private note; a null is_public shows nothing.
            if (question.is_public == false) {
                Text(
                    copyText(copyStrings, "mobile.profile.only_you", "Only you"),
                )
            }
            // The first matching branch wins, so in an English locale act_cost_tier always gets
            // the budget pairs (first as value, second as label), even in staging; everything else
            // falls through to server options with a non-blank value.
            val options = when {
                budgetEn -> ReviewedCopy.budgetOptions.map {
                    ProfileSyncClient.OverviewQuickOption(value = it.first, label = it.second)
                }
                staging && question.id == "dgx_daily_activity" ->
                    ReviewedOnboarding.day.map {
                        ProfileSyncClient.OverviewQuickOption(it.value, it.label, copy_key = it.key)
                    }
                question.id == "dgx_languages" ->
                    ReviewedOnboarding.spokenAll.map { row ->
                        // Language name in the UI locale, else the reviewed label.
                        val label = Locale.forLanguageTag(row.key)
                            .getDisplayLanguage(SpotkaUiLocale.current)
                            .takeIf { it.isNotBlank() && it != row.key }
                            ?: row.label
                        ProfileSyncClient.OverviewQuickOption(row.value, label)
                    }
                // The fixed city-familiarity list replaces the server's only when no server option
                // has a value, which includes a question with no quick_pick at all, since all() on
                // an empty list is true.
                staging && question.id == "dgx_city_familiarity" &&
                    (question.quick_pick?.options ?: emptyList()).all { it.value.isNullOrBlank() } ->
                    ProfileQuestionGaps.CITY_FAMILIARITY_OPTIONS.map {
                        ProfileSyncClient.OverviewQuickOption(it.value, it.label, copy_key = it.key)
                    }
                else -> question.quick_pick?.options
                    ?.filter { !it.value.isNullOrBlank() }
                    .orEmpty()
            }
            // Multi-select follows the server's "multi" presentation, but the daily activity and
            // languages questions are multi regardless of what the server sends.
            val multi = question.quick_pick?.presentation == "multi" ||
                question.id in setOf("dgx_daily_activity", "dgx_languages")
            // A district spec takes priority over every other editor, act_interest_coverage
            // included.
            when {
                districtSpec != null -> ProfileDistrictChips(
                    question.id.orEmpty(), districts, onDistricts, copyStrings, !busy,
                )
                // Interest options are labelled through their copy key, with the option's own
                // label passed as the default.
                question.id == "act_interest_coverage" -> InterestPicker(
                    options = options.map {
                        interestPickerOption(
                            it.value.orEmpty(),
                            copyText(copyStrings, it.copy_key.orEmpty(), it.label.orEmpty()),
                            it.category_group,
                        )
                    },
                    selected = picked.toSet(),
                    onToggle = { value ->
                        // Capped by the question's max_items, 12 when unset.
                        onPicked(
                            if (value in picked) {
                                // A tap on a chosen value always removes it; a new value is added
                                // only below the cap, so with max_items 3 and three picked a
                                // fourth tap leaves the list unchanged.
                                picked - value
                            } else if (picked.size < (question.quick_pick?.max_items ?: 12)) {
                                picked + value
                            } else {
                                picked
                            },
                        )
                    },
                    size = InterestPickerSize.Full,
                    copyStrings = copyStrings,
                    enabled = !busy,
                    testId = question.id.orEmpty(),
                )
                // When no usable options remain the question becomes free text, and the save
                // button below sends the trimmed text.
                options.isEmpty() -> OutlinedTextField(
                    typed,
                    onTyped,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text(copyText(copyStrings, "mobile.profile.your_answer", "Your answer")) },
                )
                else -> {
                    if (question.id == "dgx_languages") {
                        OutlinedTextField(
                            search,
                            onSearch,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(copyText(copyStrings, "mobile.profile.search_languages", "Search languages")) },
                        )
                    }
                    // The filter keeps options whose label contains the trimmed search text,
                    // ignoring case; a blank search keeps every option.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap)) {
                        options
                            .filter { search.isBlank() || it.label.orEmpty().contains(search.trim(), ignoreCase = true) }
                            .forEach { option ->
                                val value = option.value.orEmpty()
                                // Selection is derived from picked on each recomposition rather
                                // than kept per chip.
                                val selected = value in picked
                                Text(
                                    option.label.orEmpty(),
                                    modifier = Modifier
                                        .background(
                                            color = if (selected) {
                                                MaterialTheme.colorScheme.secondaryContainer
                                            } else {
                                                MaterialTheme.colorScheme.surface
                                            },
                                            shape = RoundedCornerShape(50),
                                        )
                                        .testTag("profile.improve.option.$value")
                                        .clickable(enabled = !busy) {
                                            // In single-choice mode a tap replaces picked with
                                            // just this value and saves it at once, passing false
                                            // as the third argument.
                                            if (!multi) {
                                                // A single choice saves right away.
                                                onPicked(listOf(value))
                                                save(question, listOf(value), false)
                                            } else if (selected) {
                                                onPicked(picked - value)
                                            } else if (picked.size < (question.quick_pick?.max_items ?: 12)) {
                                                onPicked(picked + value)
                                            }
                                        }
                                        .padding(SponicaSpacing.controlGap),
                                )
                            }
                    }
                }
            }
            // Follow-ups of the daily activity question.
            if (question.id == "dgx_daily_activity") {
                // The free-text follow-up appears only while "other" is picked; input is cut to
                // 300 characters before it reaches onDailyOther, so longer pastes are truncated.
                if ("other" in picked) {
                    OutlinedTextField(
                        value = dailyOther,
                        onValueChange = { onDailyOther(it.take(300)) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(copyText(copyStrings, "mobile.profile.wizard.other_placeholder", "Other: describe your time in your own words")) },
                        enabled = !busy,
                    )
                }
                // Child ages; in staging only while the overview carries that question.
                if ("parenting" in picked &&
                    (!staging || overview?.attributes.orEmpty().any { it.id == "dgx_parenting_ages" })
                ) {
                    // The child-ages heading appears only in staging; outside staging the age
                    // chips show without it.
                    if (staging) {
                        Text(
                            copyText(
                                copyStrings, "mobile.acquire.dgx_parenting_ages.q", "How old are your children?",
                            ),
                        )
                    }
                    // Each age band toggles in parenting: removed when present, added when absent,
                    // so a band never appears twice through these taps.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap)) {
                        ProfileQuestionGaps.PARENTING_AGE_OPTIONS.forEach { band ->
                            val on = band.value in parenting
                            Text(
                                copyText(copyStrings, band.key, band.label),
                                modifier = Modifier
                                    .background(
                                        if (on) MaterialTheme.colorScheme.secondaryContainer
                                        else MaterialTheme.colorScheme.surface,
                                        RoundedCornerShape(50),
                                    )
                                    .clickable(enabled = !busy) {
                                        onParenting(
                                            if (on) parenting - band.value else parenting + band.value,
                                        )
                                    }
                                    .padding(SponicaSpacing.controlGap),
                            )
                        }
                    }
                }
                // Work or study field, once an employment chip is picked.
                if (
                    picked.any { it in listOf("student", "employed", "self_employed") }
                ) {
                    // The work-field chips show while any of student, employed or self_employed is
                    // among the picked values.
                    Text(
                        copyText(
                            copyStrings, "mobile.pre_interview.work_area_title",
                            "What field do you work or study in?",
                        ),
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap)) {
                        ReviewedOnboarding.work.forEach { area ->
                            val on = area.value in work
                            Text(
                                copyText(copyStrings, area.key, area.label),
                                modifier = Modifier
                                    .background(
                                        if (on) MaterialTheme.colorScheme.secondaryContainer
                                        else MaterialTheme.colorScheme.surface,
                                        RoundedCornerShape(50),
                                    )
                                    .clickable(enabled = !busy) {
                                        onWork(if (on) work - area.value else work + area.value)
                                    }
                                    .padding(SponicaSpacing.controlGap),
                            )
                        }
                    }
                }
            }
            // Single-choice chips save on tap, so only the other editors get a save button.
            if (districtSpec != null) {
                // The district answer saves only when validReplacement accepts the current
                // district list, and never while busy.
                Button(
                    onClick = { save(question, districts, false) },
                    enabled = !busy && validReplacement(question, districts),
                ) {
                    Text(copyText(copyStrings, "mobile.profile.save", "Save"))
                }
            } else if (multi || options.isEmpty() || question.id == "act_interest_coverage") {
                // Free text becomes a one-item list after trimming, so "  tennis " sends
                // ["tennis"] and a blank field sends an empty list; chip and interest editors send
                // picked as is. Single-choice chips get no button because a tap already saved.
                val answer = if (options.isEmpty()) {
                    listOfNotNull(typed.trim().takeIf { it.isNotEmpty() })
                } else {
                    picked
                }
                Button(
                    onClick = { save(question, answer, false) },
                    enabled = !busy && validReplacement(question, answer),
                ) {
                    Text(copyText(copyStrings, "mobile.profile.save", "Save"))
                }
            }
            // The week grid appears only for act_availability in staging, below whichever editor
            // was chosen above.
            if (staging && question.id == "act_availability") {
                ProfileWeekGrid(
                    weekCells,
                    onWeekCells,
                    copyStrings,
                    !busy,
                    weekSaving && busy,
                    {
                        // Setting weekSaving first lets the grid show its saving state as
                        // weekSaving && busy, so only a save started here lights it. The last
                        // argument is true when cells are picked or the question's week parts
                        // already yield cells.
                        onWeekSaving(true)
                        save(question, weekCells, false)
                    },
                    weekCells.isNotEmpty() ||
                        ProfileQuestionGaps.cellsFromWeek(question.weekParts()).isNotEmpty(),
                )
            }
            // The failure message appears whenever the caller sets error, under the editors and
            // above navigation.
            if (error) {
                Text(
                    copyText(copyStrings, "mobile.profile.save_failed", "Couldn’t save. Try again."),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Back to the previous question, or skip this one.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Undo re-opens the last question in history, preferring the copy with the same id
                // in the current overview over the stored one, then drops that entry; it is
                // disabled on an empty history, so last() is never called on an empty list.
                TextButton(
                    onClick = {
                        val last = history.last()
                        onPrevious(overview?.attributes.orEmpty().firstOrNull { it.id == last.id } ?: last)
                        onHistory(history.dropLast(1))
                    },
                    enabled = !busy && history.isNotEmpty(),
                ) { Text(copyText(copyStrings, "mobile.profile.undo", "")) }
                // Skip records the question's id in skipped (an empty string when the id is null)
                // before calling advance, so the caller sees the updated set when it picks the
                // next question.
                TextButton(
                    onClick = {
                        onSkipped(skipped + question.id.orEmpty())
                        advance(question)
                    },
                    enabled = !busy,
                ) { Text(copyText(copyStrings, "mobile.profile.skip", "Skip")) }
            }
        }
    }
}
