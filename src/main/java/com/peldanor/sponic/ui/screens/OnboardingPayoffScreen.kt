/*
 * The onboarding payoff (Screen.OnboardingPayoff), shown once an interview has ended and
 * host-mvp-profile returned what Fern learned. The top always shows that summary: the headline,
 * the "loves / wants to try / with" lines, the interests and intents, and the plans picked for the
 * member. Below it the screen walks through three phases (OnboardingPayoffPhase): the logistics
 * questions the server asks for (saved through profile-acquisition, or skipped), the interest tags
 * (wrong ones can be removed, own interests added), and a profile photo. The last phase continues
 * Home. Phases with nothing to show are left out.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** Test tag of the payoff summary. */
internal const val PAYOFF_SUMMARY_TAG = "payoff.summary"

/** Acquisition surface the payoff answers are saved under. */
private const val PAYOFF_SURFACE = "onboarding_payoff"

/** Acquisition attribute of the interest tags, for removing a wrong one. */
private const val PAYOFF_TAGS_ATTRIBUTE = "act_interest_coverage"

/** Sizes the payoff screen's selectable chips share. */
internal object ThemedLayout {
    /** Minimum height of a selectable onboarding chip, the touch target size. */
    val OnboardingSelectMinHeight: Dp = 48.dp
}

/**
 * True when the payoff has anything to show: a summary, interests, tags, lines or logistics
 * questions. An empty payoff keeps the member on the interview screen.
 */
fun payoffHasContent(payoff: HostMvpProfileClient.OnboardingPayoff?): Boolean {
    // A null payoff has nothing to show, so it returns false before any field is read.
    if (payoff == null) return false
    val lines = payoff.lines
    // The logistics term counts raw rows. payoffLogisticsQuestions later drops rows without an
    // attribute id or without valid options, so a payoff can pass this check on logistics alone
    // and still produce no Logistics phase.
    return !payoff.summary.isNullOrBlank() ||
        payoff.interests.isNotEmpty() ||
        !payoff.known_tags.isNullOrEmpty() ||
        payoff.tag_groups.orEmpty().any { !it.tags.isNullOrEmpty() } ||
        !lines?.loves.isNullOrEmpty() || !lines?.wants_to_try.isNullOrEmpty() || !lines?.with.isNullOrEmpty() ||
        (payoff.logistics?.show == true && !payoff.logistics.rows.isNullOrEmpty())
}

/**
 * The payoff screen. [payoff] is what host-mvp-profile returned; [homeEvents] are the plans picked
 * for the member; [onAddCustomInterest] stores an interest of the member's own and returns an
 * error message, or "" when it was stored.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnboardingPayoffScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    payoff: HostMvpProfileClient.OnboardingPayoff?,
    homeEvents: List<HostMvpProfileClient.HomeEvent>,
    onAddCustomInterest: suspend (String) -> String,
    onOpenInvitation: (String) -> Unit,
    onContinue: () -> Unit,
    acquisitionClient: ProfileAcquisitionClient = remember { ProfileAcquisitionClient() },
) {
    // Saves and rejections are launched in this scope. It is tied to the composition, so leaving
    // the screen cancels any request still running.
    val scope = rememberCoroutineScope()
    // Rebuilt only when copyStrings changes, so recompositions reuse the same instance.
    val t = remember(copyStrings) { OnboardingTextRef2(copyStrings) }
    // Recomputed only when a different payoff arrives. Each answer the member picks keeps the same
    // questions.
    val questions = remember(payoff) { payoffLogisticsQuestions(payoff) }
    val tagGroups = remember(payoff) { payoffTagGroups(payoff) }
    // Photo is always added last, so the list is never empty. For example, a payoff with tags but
    // no logistics gives [Tags, Photo], and an empty one gives [Photo].
    val phases = remember(questions, tagGroups) {
        buildList {
            if (questions.isNotEmpty()) add(OnboardingPayoffPhase.Logistics)
            if (tagGroups.isNotEmpty()) add(OnboardingPayoffPhase.Tags)
            add(OnboardingPayoffPhase.Photo)
        }
    }
    // Keyed on phases, so a new phase list restarts the walk at its first phase.
    var phaseIndex by remember(phases) { mutableStateOf(0) }
    // The index is clamped because phases can shrink while phaseIndex still points past the new
    // end. lastIndex is at least 0 because Photo is always present.
    val phase = phases[phaseIndex.coerceIn(0, phases.lastIndex)]
    // Picks, removed tags and added interests are all keyed on payoff. A new payoff clears what
    // the member entered against the old one.
    val picks = remember(payoff) { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    val removedTags = remember(payoff) { mutableStateOf<Set<String>>(emptySet()) }
    val addedInterests = remember(payoff) { mutableStateOf<List<String>>(emptyList()) }
    // busy and error are not keyed and are shared by every phase. next clears error so a failure
    // message does not carry into the following phase.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // On the last phase this hands off to onContinue instead of moving the index past the end.
    val next: () -> Unit = {
        error = null
        if (phaseIndex >= phases.lastIndex) onContinue() else phaseIndex += 1
    }

    val lines = PayoffLinesUi(
        loves = payoff?.lines?.loves.orEmpty(),
        wantsToTry = payoff?.lines?.wants_to_try.orEmpty(),
        with = payoff?.lines?.with.orEmpty(),
    )
    // Only plans with a non-blank invitation_id can be opened, and at most the first three of
    // those are shown. For example, five events of which two lack an id leave three, and all three
    // are shown.
    val plans = homeEvents.filter { !it.invitation_id.isNullOrBlank() }.take(3)

    Scaffold(
        topBar = { SponicaTopAppBar(title = t("mobile.payoff.title", "Your Spotka"), topBarActions = topBarActions) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(SponicaSpacing.screenPadding),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step4),
        ) {
            // The summary is drawn above every phase. A plan tap is matched back by title, so when
            // two plans share a title the first one's invitation opens. The location, when it is
            // non-blank, is passed as the extra content.
            PayoffSummary(
                text = t("mobile.payoff.learned_title", "Here’s what Fern learned about you"),
                lines = lines,
                subtitle = payoff?.summary.orEmpty(),
                interests = payoff?.interests.orEmpty(),
                intents = payoff?.intents.orEmpty().map { intent -> intentLabel(intent) { key, fallback -> t(key, fallback) } },
                showIntents = payoff?.intents.orEmpty().isNotEmpty(),
                planTitles = plans.map { it.title },
                showPlans = plans.isNotEmpty(),
                onSelect = { title -> plans.firstOrNull { it.title == title }?.invitation_id?.let(onOpenInvitation) },
                onAction = { _, _ -> },
                strings = copyStrings,
                content = { payoff?.location?.takeIf { it.isNotBlank() }?.let { OnboardingNote(text = it) } },
                changed = 0,
                changed1 = 0,
            )()

            // Only the current phase's controls are drawn under the summary.
            when (phase) {
                OnboardingPayoffPhase.Logistics -> {
                    questions.forEach { row ->
                        PayoffLogisticsRow(row = row, picks = picks.value, t = t, enabled = !busy) { question, value ->
                            val current = picks.value[question.attributeId].orEmpty()
                            // Tapping a picked value removes it. Otherwise a multi question adds
                            // the value and a single question replaces the pick. For example,
                            // single with ["a"]: tapping "b" gives ["b"] and tapping "a" gives [].
                            // Multi with ["a"]: tapping "b" gives ["a", "b"].
                            val updated = when {
                                value in current -> current - value
                                question.multi -> current + value
                                else -> listOf(value)
                            }
                            // A new map is assigned rather than mutated, so the state change is
                            // seen and the rows redraw.
                            picks.value = picks.value + (question.attributeId to updated)
                        }
                    }
                    PayoffActions(
                        continueLabel = t("mobile.payoff.logistics_continue", "Save and continue"),
                        continueTag = OnboardingTestTags.LOGISTICS_CONTINUE,
                        busy = busy,
                        error = error,
                        onContinue = {
                            val answers = picks.value.filterValues { it.isNotEmpty() }.toList()
                            if (answers.isEmpty()) {
                                // Questions left empty are filtered out first. If none were
                                // answered, the phase advances without any network call.
                                next()
                            } else {
                                // busy is set before launching, so the continue and skip buttons
                                // and the rows are disabled at once, not after the coroutine
                                // starts.
                                busy = true
                                scope.launch {
                                    try {
                                        val saved = saveLogisticsAnswers(answers, acquisitionClient, authToken, refreshAuthToken)
                                        // The phase advances only when every answer reports saved.
                                        // Otherwise the member stays here with the message and can
                                        // press continue again or skip.
                                        if (saved.all { it }) next()
                                        else error = t("mobile.payoff.save_failed", "Couldn’t save all answers. Try again or skip.")
                                    } finally {
                                        // Resets busy on success, on failure and on cancellation,
                                        // so the buttons are never left disabled.
                                        busy = false
                                    }
                                }
                            }
                        },
                        skipLabel = t("mobile.payoff.skip", "Skip"),
                        skipTag = OnboardingTestTags.LOGISTICS_SKIP,
                        onSkip = next,
                    )
                }
                // In this phase the summary, the tag review and the continue button are stacked.
                // There is no skip button, because skipLabel and skipTag are null.
                OnboardingPayoffPhase.Tags -> {
                    PayoffTagReview(
                        text = t("mobile.payoff.tags_title", "Did Fern get your interests right?"),
                        lines = lines,
                        subtitle = t("mobile.payoff.tags_hint", "Tap a tag Fern got wrong to remove it, or add your own."),
                        addedInterests = addedInterests.value,
                        removedTags = removedTags.value.toList(),
                        showAdded = addedInterests.value.isNotEmpty(),
                        tagSlugs = tagGroups.flatMap { group -> group.tags.map { it.slug } },
                        showTags = true,
                        onSelect = { slug ->
                            removedTags.value = if (slug in removedTags.value) removedTags.value - slug else removedTags.value + slug
                        },
                        onAction = { slug, _ -> removedTags.value = removedTags.value - slug },
                        strings = copyStrings,
                        content = {
                            TagGroups(tagGroups, removedTags.value, enabled = !busy) { slug ->
                                removedTags.value = if (slug in removedTags.value) removedTags.value - slug else removedTags.value + slug
                            }
                            AddInterestField(copyStrings, enabled = !busy) { text ->
                                val failure = onAddCustomInterest(text)
                                // The interest is listed as added only when the callback returns a
                                // blank message. The message itself is returned so
                                // AddInterestField can show it.
                                if (failure.isBlank()) addedInterests.value = addedInterests.value + text
                                failure
                            }
                        },
                        changed = 0,
                        changed1 = 0,
                    )()
                    // Continuing with no tags marked for removal just advances. Otherwise every
                    // marked slug is rejected before the phase moves on.
                    PayoffActions(
                        continueLabel = t("mobile.payoff.tags_continue", "Looks right"),
                        continueTag = OnboardingTestTags.TAGS_CONTINUE,
                        busy = busy,
                        error = error,
                        onContinue = {
                            val rejected = removedTags.value.toList()
                            if (rejected.isEmpty()) {
                                next()
                            } else {
                                busy = true
                                scope.launch {
                                    try {
                                        // rejectPayoffTags stops at the first failed slug. A retry
                                        // sends the whole removedTags set again, including slugs
                                        // that were already saved.
                                        if (rejectPayoffTags(acquisitionClient, authToken, refreshAuthToken, rejected)) next()
                                        else error = t("mobile.payoff.save_failed", "Couldn’t save all answers. Try again or skip.")
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                        },
                        skipLabel = null,
                        skipTag = null,
                        onSkip = next,
                    )
                }
                // On the last phase both continue and skip call onContinue directly rather than
                // next.
                OnboardingPayoffPhase.Photo -> {
                    OnboardingHeading(
                        title = t("mobile.payoff.photo_title", "Add a photo"),
                        subtitle = t("mobile.payoff.photo_hint", "People are likelier to join plans when they can see who’s coming."),
                    )
                    // The upload flag lives only in this branch. It disables continue while
                    // OnboardingPhotoAsk reports an upload in progress.
                    var uploading by remember { mutableStateOf(false) }
                    OnboardingPhotoAsk(
                        authToken = authToken,
                        copyStrings = copyStrings,
                        refreshAuthToken = refreshAuthToken,
                        onUploadingChanged = { uploading = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Continue here does not wait on any save and shows no error, since nothing is
                    // submitted from this phase.
                    PayoffActions(
                        continueLabel = t("mobile.payoff.photo_continue", "Continue"),
                        continueTag = OnboardingTestTags.PHOTO_CONTINUE,
                        busy = uploading,
                        error = null,
                        onContinue = onContinue,
                        skipLabel = null,
                        skipTag = null,
                        onSkip = onContinue,
                    )
                }
            }
        }
    }
}

/**
 * The "what Fern learned" summary: [text] as heading, [subtitle] as the summary, the three
 * [lines], the [interests], the [intents] (when [showIntents]) and the picked plans
 * ([planTitles], when [showPlans]; a tap calls [onSelect]), then [content].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun payoffSummary(
    text: String,
    lines: PayoffLinesUi,
    subtitle: String,
    interests: List<String>,
    intents: List<String>,
    showIntents: Boolean,
    planTitles: List<String?>,
    showPlans: Boolean,
    onSelect: (String) -> Unit,
    onAction: (String, String) -> Unit,
    strings: Map<String, String>,
    content: @Composable () -> Unit,
) {
    val t = OnboardingTextRef5(strings)
    Column(
        modifier = Modifier.fillMaxWidth().testTag(PAYOFF_SUMMARY_TAG),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
    ) {
        // A blank summary is passed as null rather than as an empty subtitle.
        OnboardingHeading(title = text, subtitle = subtitle.takeIf { it.isNotBlank() })
        // Each of the three lines is drawn only when it has items, because PayoffLine returns
        // early on an empty list.
        PayoffLine(t("mobile.payoff.loves", "Loves"), lines.loves)
        PayoffLine(t("mobile.payoff.wants_to_try", "Wants to try"), lines.wantsToTry)
        PayoffLine(t("mobile.payoff.with", "With"), lines.with)
        // Interests and intents are read-only chips, always unselected and without a click
        // handler.
        if (interests.isNotEmpty()) {
            PayoffSection(title = t("mobile.payoff.interests", "Your interests")) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    interests.forEach { OnboardingChip(label = it, selected = false) }
                }
            }
        }
        // Gated by showIntents, not by the emptiness of intents. The caller passes both from the
        // same payoff list.
        if (showIntents) {
            PayoffSection(title = t("mobile.payoff.intents", "You’re here to")) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    intents.forEach { OnboardingChip(label = it, selected = false) }
                }
            }
        }
        if (showPlans) {
            PayoffSection(title = t("mobile.payoff.plans", "Plans picked for you")) {
                // Null titles are skipped. Every plan button shares the test tag "payoff.plan".
                planTitles.filterNotNull().forEach { title ->
                    TextButton(onClick = { onSelect(title) }, modifier = Modifier.testTag("payoff.plan")) {
                        Text(title)
                    }
                }
            }
        }
        // Caller content comes last, after the plans.
        content()
    }
}

/**
 * The tag check: [text] as heading, [subtitle] as hint, then [content] (the tag groups and the
 * own-interest field), the interests the member added ([addedInterests], when [showAdded]) and the
 * tags marked for removal ([removedTags]); tapping one of those calls [onAction] to keep it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun payoffTagReview(
    text: String,
    lines: PayoffLinesUi,
    subtitle: String,
    addedInterests: List<String>,
    removedTags: List<String>,
    showAdded: Boolean,
    tagSlugs: List<String?>,
    showTags: Boolean,
    onSelect: (String) -> Unit,
    onAction: (String, String) -> Unit,
    strings: Map<String, String>,
    content: @Composable () -> Unit,
) {
    val t = OnboardingTextRef6(strings)
    Column(
        modifier = Modifier.fillMaxWidth().testTag("payoff.tags"),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
    ) {
        OnboardingHeading(title = text, subtitle = subtitle)
        // In the Tags phase this always draws the content. That phase exists only when
        // payoffTagGroups returned a group, and every group it returns has at least one tag, so
        // tagSlugs is not empty.
        if (showTags && tagSlugs.isNotEmpty()) content()
        // Added interests are shown as selected chips, with no click handler.
        if (showAdded) {
            PayoffSection(title = t("mobile.payoff.added", "You added")) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    addedInterests.forEach { OnboardingChip(label = it, selected = true) }
                }
            }
        }
        // Marked tags are listed by slug, not label. Tapping one calls onAction with "keep", which
        // the screen uses to unmark it.
        if (removedTags.isNotEmpty()) {
            PayoffSection(title = t("mobile.payoff.removing", "Removing")) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    removedTags.forEach { slug ->
                        OnboardingChip(label = slug, selected = false, quiet = true, onClick = { onAction(slug, "keep") })
                    }
                }
            }
        }
    }
}

/** A titled block of the payoff. */
@Composable
internal fun PayoffSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/** A selectable chip whose [contentDescription] is read instead of the label. */
@Composable
internal fun ThemedFilterChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = label,
) {
    // The semantics description defaults to the label. Passing another string changes what
    // accessibility services read, not the visible text.
    FilterChip(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        label = { Text(label) },
        modifier = modifier.semantics { this.contentDescription = contentDescription },
    )
}

/** One "loves / wants to try / with" line, left out when empty. */
@Composable
private fun PayoffLine(label: String, items: List<String>) {
    // An empty list draws nothing, not even the label.
    if (items.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        // Items are joined on one line. For example, ["hiking", "jazz"] reads "hiking, jazz".
        Text(items.joinToString(", "), style = MaterialTheme.typography.bodyMedium)
    }
}

/** The interest tags by group; a removed tag is drawn quiet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagGroups(groups: List<PayoffTagChipGroup>, removed: Set<String>, enabled: Boolean, onToggle: (String) -> Unit) {
    // Groups keep the order payoffTagGroups produced. The known-tags fallback group has an empty
    // label, so its title text is empty.
    groups.forEach { group ->
        PayoffSection(title = group.label) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                // A chip is selected while its slug is not marked for removal, and drawn quiet
                // once it is. Each chip gets a test tag built from its slug.
                group.tags.forEach { tag ->
                    OnboardingChip(
                        label = tag.label,
                        selected = tag.slug !in removed,
                        quiet = tag.slug in removed,
                        enabled = enabled,
                        modifier = Modifier.testTag("payoff.tag.${tag.slug}"),
                        onClick = { onToggle(tag.slug) },
                    )
                }
            }
        }
    }
}

/** A field for an interest of the member's own; [onAdd] returns an error, or "" when stored. */
@Composable
private fun AddInterestField(copyStrings: Map<String, String>, enabled: Boolean, onAdd: suspend (String) -> String) {
    val scope = rememberCoroutineScope()
    var value by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        // Input is cut to 80 characters. Any edit clears the previous failure message.
        OutlinedTextField(
            value = value,
            onValueChange = { value = it.take(80); failure = null },
            modifier = Modifier.weight(1f).testTag("payoff.custom_interest"),
            enabled = enabled && !adding,
            singleLine = true,
            label = { Text(onboardingText(copyStrings, "mobile.payoff.add_interest", "Add your own interest")) },
        )
        // The button is enabled only for non-blank input, so the trimmed text sent to onAdd is
        // never empty. adding is set before launch so a second tap cannot start another add.
        OutlinedButton(
            onClick = {
                val text = value.trim()
                adding = true
                scope.launch {
                    try {
                        val error = onAdd(text)
                        // Success clears the field. A failure keeps the typed text and shows the
                        // returned message.
                        if (error.isBlank()) value = "" else failure = error
                    } finally {
                        // Always re-enables the field and the button, even when onAdd throws or is
                        // cancelled.
                        adding = false
                    }
                }
            },
            enabled = enabled && !adding && value.isNotBlank(),
            shape = SponicShapes.button,
        ) {
            Text(onboardingText(copyStrings, "mobile.payoff.add", "Add"))
        }
    }
    // The failure message is drawn below the row, outside it.
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** The primary continue button and the optional skip of a phase. */
@Composable
private fun PayoffActions(
    continueLabel: String,
    continueTag: String,
    busy: Boolean,
    error: String?,
    onContinue: () -> Unit,
    skipLabel: String?,
    skipTag: String?,
    onSkip: () -> Unit,
) {
    // The phase's error is drawn above its continue button.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    SponicaPrimaryButton(
        onClick = onContinue,
        modifier = Modifier.fillMaxWidth().testTag(continueTag),
        enabled = !busy,
        shape = SponicShapes.button,
    ) {
        Text(continueLabel)
    }
    // Skip is drawn only when both a label and a tag are given, so passing null for either hides
    // it.
    if (skipLabel != null && skipTag != null) {
        TextButton(onClick = onSkip, enabled = !busy, modifier = Modifier.testTag(skipTag)) { Text(skipLabel) }
    }
}

/** The logistics questions the server asks for, or none when it does not ask. */
internal fun payoffLogisticsQuestions(payoff: HostMvpProfileClient.OnboardingPayoff?): List<PayoffLogisticsQuestion> {
    val logistics = payoff?.logistics ?: return emptyList()
    // Only an explicit true shows logistics. A null or false show yields no questions.
    if (logistics.show != true) return emptyList()
    return logistics.rows.orEmpty().mapNotNull { row ->
        val id = row.attribute_id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val options = row.options.orEmpty().mapNotNull { option ->
            val value = option.value?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            PayoffLogisticsChoice(value = value, label = option.label ?: value, copyKey = option.copy_key.orEmpty())
        }
        // A row left with no valid options is dropped entirely, so it never draws a question that
        // cannot be answered.
        if (options.isEmpty()) return@mapNotNull null
        // A row is multi-select only when select is exactly "multi". Any other value, or none,
        // makes it single-select.
        PayoffLogisticsQuestion(
            attributeId = id,
            multi = row.select == "multi",
            question = row.question.orEmpty(),
            questionCopyKey = row.question_copy_key.orEmpty(),
            options = options,
        )
    }
}

/** The interest tags by group; the known tags alone form one group when no groups are sent. */
internal fun payoffTagGroups(payoff: HostMvpProfileClient.OnboardingPayoff?): List<PayoffTagChipGroup> {
    // With no payoff there are no tags, and the Tags phase is left out.
    payoff ?: return emptyList()
    val groups = payoff.tag_groups.orEmpty().mapNotNull { group ->
        val tags = group.tags.orEmpty().mapNotNull { tag ->
            val slug = tag.slug?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Tags without a non-blank slug are dropped. A missing label falls back to the slug,
            // and a missing group to "other".
            PayoffTagChip(slug = slug, label = tag.label ?: slug, group = group.group ?: "other")
        }
        // Groups left without tags are dropped, so no group is ever returned empty.
        if (tags.isEmpty()) null else PayoffTagChipGroup(group = group.group ?: "other", label = group.label.orEmpty(), tags = tags)
    }
    // Once any sent group survives, known_tags are ignored.
    if (groups.isNotEmpty()) return groups
    val known = payoff.known_tags.orEmpty().mapNotNull { tag ->
        val slug = tag.slug?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        PayoffTagChip(slug = slug, label = tag.label ?: slug, group = tag.category_group ?: "other")
    }
    // The fallback puts all known tags in a single group, keyed "known" and with an empty label.
    return if (known.isEmpty()) emptyList() else listOf(PayoffTagChipGroup(group = "known", label = "", tags = known))
}

/**
 * Saves one logistics answer with profile-acquisition (`answer`). A refused token is refreshed
 * once. Returns whether it was saved.
 */
internal suspend fun savePayoffAnswer(
    client: ProfileAcquisitionClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    attributeId: String,
    answerValues: List<String>,
): Boolean = submitWithRetry(authToken, refreshAuthToken) { token ->
    client.submit(token, action = "answer", attributeId = attributeId, values = answerValues, surface = PAYOFF_SURFACE)
}

/** Removes the interest tags Fern got wrong (`reject_option`). Returns whether all were saved. */
private suspend fun rejectPayoffTags(
    client: ProfileAcquisitionClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    slugs: List<String>,
): Boolean = slugs.all { slug ->
    submitWithRetry(authToken, refreshAuthToken) { token ->
        client.submit(token, action = "reject_option", attributeId = PAYOFF_TAGS_ATTRIBUTE, values = listOf(slug), surface = PAYOFF_SURFACE)
    }
}

/** Runs [call] with the token, once more with a fresh one after an auth error. */
private suspend fun submitWithRetry(
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    call: suspend (String) -> ProfileAcquisitionClient.Result<*>,
): Boolean {
    // Uses the given token when it is non-blank, otherwise asks for a refreshed one. If neither
    // gives a token, it returns false without calling.
    val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return false
    var result = call(token)
    // Only a 401 status or the "invalid_token" error code triggers the one retry. Other errors
    // return false straight away.
    if (result is ProfileAcquisitionClient.Result.Error && (result.statusCode == 401 || result.errorCode == "invalid_token")) {
        // If the refresh yields no usable token, it returns false without a second call.
        val fresh = refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return false
        result = call(fresh)
    }
    // Only an Ok result counts as saved. An error after the retry returns false.
    return result is ProfileAcquisitionClient.Result.Ok
}
