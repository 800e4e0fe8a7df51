/*
 * Builds the "who you want to meet" part of the profile screen. It shows a collapsible summary
 * header and, when the section is expanded, these items in order: a read card for signup intents,
 * a read card for each social target that is answered, declined or queued as next up, a block
 * listing the remaining targets, and a button that extends the interview. All state lives in
 * caller-owned MutableState holders, so toggling the section and choosing an editor write straight
 * back to the caller. Every edit entry point calls clearEditorRun before it sets peopleEditorId,
 * so opening one editor discards any editor run already in progress. Copy comes from copyStrings
 * through t, with English fallbacks.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.ProfileStrength
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * The constructor takes the state holders themselves rather than their values, and invoke reads
 * them through value on every composition. Writes from the callbacks therefore land in the
 * caller's state and drive the next recomposition.
 */
internal class ProfileScreenCardColumnContent(
    private val copyStrings: Map<String, String>,
    private val peopleExpanded: MutableState<Boolean>,
    private val editorRunIds: MutableState<List<String>>,
    private val editorRunIndex: MutableIntState,
    private val peopleEditorId: MutableState<String?>,
    private val onExtendInterview: (() -> Unit)?,
    private val profileOverview: MutableState<ProfileSyncClient.ProfileOverview?>,
    private val form: MutableState<ProfileFormState>,
    private val editorDraft: MutableState<ProfileFormState?>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.gridGap),
        ) {
            // If the overview or its next_up list is null, the result is an empty set. Entries
            // whose attribute_id is null are dropped, so a queued item only counts when it names
            // an attribute.
            val nextIds = profileOverview.value?.next_up.orEmpty()
                .mapNotNull { it.attribute_id }
                .toSet()
            val signupChips = form.value.signupIntents.map { intent ->
                intentLabel(intent) { key, fallback -> copyStrings.t(key, fallback) }
            }
            // An intent counts as filled only if its resolved label is non-blank. For example,
            // intents that all map to blank labels leave signupFilled false, so the signup card
            // still appears among the missing cards.
            val signupFilled = signupChips.any { it.isNotBlank() }
            // Targets that are answered (or declined) or queued as next up get their own card.
            val shownTargets = PROFILE_SOCIAL_TARGET_IDS.filter { id ->
                val attr = profileOverview.value?.attributes.orEmpty()
                    .firstOrNull { it.id == id }
                // A target with no matching attribute row is unfilled, because null summary and
                // null values both negate to false. Such a target is shown only when nextIds
                // contains it. The same rule is repeated for each card below, and the two must
                // stay in sync or a shown card could mark itself as unfilled.
                val filled = attr?.declined == true ||
                    !attr?.summary.isNullOrBlank() ||
                    !attr?.values.isNullOrEmpty()
                filled || nextIds.contains(id)
            }
            // These are the cards the summary header reports as missing. The signup card comes
            // first when intents are unfilled, followed by every target not in shownTargets, in
            // the order of PROFILE_SOCIAL_TARGET_IDS.
            val peopleMissing1 = buildList {
                if (!signupFilled) {
                    add(
                        ProfileCardUi(
                            id = "signup_intents",
                            label = copyStrings.t(
                                "mobile.pre_interview.intent_title",
                                "What brings you here?",
                            ),
                            prompt = "",
                        ),
                    )
                }
                PROFILE_SOCIAL_TARGET_IDS
                    .filter { !shownTargets.contains(it) }
                    .forEach { targetId ->
                        val label = socialTargetLabel(targetId) { key, fallback ->
                            copyStrings.t(key, fallback)
                        }
                        // Targets whose label resolves blank are left out here, and the
                        // not-answered list applies the same filter, so both show the same set of
                        // targets.
                        if (label.isNotBlank()) {
                            add(
                                ProfileCardUi(
                                    id = targetId,
                                    label = label,
                                    prompt = "",
                                ),
                            )
                        }
                    }
            }
            // The done and total figures come from ProfileStrength.surfaceCount over the overview
            // counts for "social_targets". The label lambdas fill the {done}, {total}, {list} and
            // {count} placeholders in the templates.
            ProfileSectionSummary(
                title = copyStrings.t("mobile.profile.group.people", "Who you want to meet"),
                icon = Icons.Default.Group,
                count = ProfileStrength.surfaceCount(profileOverview.value?.counts, "social_targets"),
                countLabel = { done, total ->
                    copyStrings.t(
                        "mobile.profile.section_count",
                        "{done} of {total}",
                        mapOf("done" to done.toString(), "total" to total.toString()),
                    )
                },
                missing = peopleMissing1,
                expanded = peopleExpanded.value,
                onToggle = { peopleExpanded.value = !peopleExpanded.value },
                missingText = { list ->
                    copyStrings.t(
                        "mobile.profile.section.missing_preview",
                        "Missing: {list}",
                        mapOf("list" to list),
                    )
                },
                toAnswerText = { count ->
                    copyStrings.t(
                        "mobile.profile.section.to_answer",
                        "{count} to answer",
                        mapOf("count" to count.toString()),
                    )
                },
            )
            // Nothing below the header is composed while the section is collapsed, including the
            // edit and answer callbacks.
            if (peopleExpanded.value) {
                Text(
                    text = copyStrings.t(
                        "mobile.profile.match_style.people_hint",
                        "Helps us match you with events whose people will suit you. Never shown publicly.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The signup card is always shown when the section is expanded, even if it has no
                // values. It is flagged as next up only when signup_intents is queued and still
                // unfilled.
                ProfileReadCard(
                    title = copyStrings.t(
                        "mobile.pre_interview.intent_title",
                        "What brings you here?",
                    ),
                    values = signupChips,
                    hint = copyStrings.t(
                        "mobile.pre_interview.intent_helper",
                        "Pick as many as fit",
                    ),
                    badges = listOf(
                        copyStrings.t(
                            "mobile.profile.disclosure.social_badge",
                            "Not public",
                        ),
                    ),
                    nextUp = nextIds.contains("signup_intents") && !signupFilled,
                    nextUpLabel = copyStrings.t("mobile.profile.next_up", "Next up"),
                    addLabel = copyStrings.t("mobile.profile.card.add", "Add"),
                    editLabel = copyStrings.t("mobile.profile.card.edit", "Edit"),
                    onEdit = {
                        clearEditorRun(
                            editorRunIds,
                            editorRunIndex,
                            peopleEditorId,
                            editorDraft,
                        )
                        peopleEditorId.value = "signup_intents"
                    },
                )
                // Only shown targets get a card here, so each one is either filled or queued. The
                // attribute row is looked up again because shownTargets keeps only the ids.
                for (targetId in shownTargets) {
                    val row =
                        profileOverview.value?.attributes.orEmpty()
                            .firstOrNull { it.id == targetId }
                    val declined = row?.declined == true
                    val filled = declined ||
                        !row?.summary.isNullOrBlank() ||
                        !row?.values.isNullOrEmpty()
                    // The same resolved label serves as both the title and the hint.
                    ProfileReadCard(
                        title = socialTargetLabel(targetId) { key, fallback ->
                            copyStrings.t(key, fallback)
                        },
                        summary =
                            if (declined) {
                                // A declined target shows the prefer-not text instead of its
                                // stored summary or values.
                                copyStrings.t(
                                    "mobile.profile.card.prefer_not",
                                    "Prefer not to say",
                                )
                            } else {
                                // The row may be null here when the target appears only because it
                                // is queued. In that case overviewSummaryText receives null.
                                overviewSummaryText(row) { key, fallback ->
                                    copyStrings.t(key, fallback)
                                }
                            },
                        hint = socialTargetLabel(targetId) { key, fallback ->
                            copyStrings.t(key, fallback)
                        },
                        badges =
                            listOf(
                                copyStrings.t(
                                    "mobile.profile.disclosure.social_badge",
                                    "Not public",
                                ),
                            ),
                        nextUp = nextIds.contains(targetId) && !filled,
                        nextUpLabel = copyStrings.t(
                            "mobile.profile.next_up",
                            "Next up",
                        ),
                        addLabel = copyStrings.t("mobile.profile.card.add", "Add"),
                        editLabel = copyStrings.t("mobile.profile.card.edit", "Edit"),
                        onEdit = {
                            clearEditorRun(
                                editorRunIds,
                                editorRunIndex,
                                peopleEditorId,
                                editorDraft,
                            )
                            peopleEditorId.value = targetId
                        },
                    )
                }
                // This list holds id and label pairs for every target without a card, with blank
                // labels removed. It matches the target entries in peopleMissing1 but leaves out
                // the signup card.
                val notAnswered = PROFILE_SOCIAL_TARGET_IDS
                    .filter { !shownTargets.contains(it) }
                    .map { id ->
                        id to socialTargetLabel(id) { key, fallback -> copyStrings.t(key, fallback) }
                    }
                    .filter { it.second.isNotBlank() }
                // Answering from this block follows the same order as the edit buttons: it clears
                // the editor run first and then selects the chosen id.
                ProfileNotAnsweredBlock(
                    attributes = notAnswered,
                    label = copyStrings.t(
                        "mobile.profile.not_answered_yet",
                        "Not answered yet",
                    ),
                    onAnswerNow = { id ->
                        clearEditorRun(
                            editorRunIds,
                            editorRunIndex,
                            peopleEditorId,
                            editorDraft,
                        )
                        peopleEditorId.value = id
                    },
                )
                // The button is disabled when no extend callback is supplied, and the safe call
                // makes a click with a null callback do nothing.
                TextButton(
                    onClick = { onExtendInterview?.invoke() },
                    enabled = onExtendInterview != null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        copyStrings.t(
                            "mobile.profile.add_from_interview",
                            "Add from interview",
                        ),
                    )
                }
            }
        }
    }
}
