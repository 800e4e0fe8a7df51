/*
 * Renders one profile acquisition question from a server surface block and reports the user's
 * answer through callbacks. Two checks decide whether a block's card can be shown at
 * all. The card needs an attribute id, a single, scale or multi presentation and a non-blank
 * option, and it must not be a retired home ask. AcquisitionCard may swap in reviewed English
 * budget copy, then keeps local selected and rejected sets keyed by goal and attribute and merges
 * server selections into them. It hands those sets to either the interest picker or the chip list,
 * and its fernRowStyle picks the home action row, a Fern row, or voice and text buttons, all
 * routed to onAnswer, onDecline, onDefer and onTalkToFern.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.ReviewedCopy
import com.peldanor.sponic.model.SpotkaUiLocale
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

internal val AcquireChipMinHeight = 32.dp
internal val AcquireSaveButtonHeight = 36.dp

/**
 * Padding for acquisition save buttons, with the horizontal side taken from the shared spacing
 * scale and a fixed 6dp vertical side; internal visibility lets other files in the module share
 * these sizes with the two height constants.
 */
internal val AcquireSaveButtonPadding = PaddingValues(
    horizontal = SponicaSpacing.step4,
    vertical = 6.dp,
)

/** Legacy home acquisition attribute ids; retired unless the card carries a catalog question id. */
private val LEGACY_HOME_ACQUISITION_IDS = setOf(
    "dgx_goal",
    "dgx_life_stage",
    "dgx_music",
    "dgx_movement",
    "st_social_energy",
    "st_partner_languages",
    "st_gender_mix",
    "act_novelty_appetite",
    "dgx_age_band",
    "act_frequent_areas",
    "dgx_event_districts",
    "st_intent",
    "st_meet_kinds",
    "st_age_range",
    "act_group_pref",
    "act_planning_style",
    "act_alcohol_pref",
    "dgx_work_area",
    "dgx_allergies",
    "act_travel_time",
    "dgx_diet",
)

/**
 * Returns true for asks the home card no longer shows. For act_interest_coverage, either the mode
 * copy key or a single-choice card whose trimmed, non-blank option values are exactly do, watch,
 * learn and socialize retires it. Otherwise that id falls through to the legacy check, which it
 * always fails because it is not in the set. Any other id is retired only when catalog_question_id
 * is null or blank and the trimmed id is listed: " dgx_diet " with no catalog id gives true, and
 * the same id with catalog id "q1" gives false.
 */
fun ProfileAcquisitionClient.AcquisitionCardModel.isRetiredHomeAcquisitionAsk(): Boolean {
    val aid = attribute_id?.trim().orEmpty()
    if (aid == "act_interest_coverage") {
        // Set comparison ignores order and duplicate values, and blank values are dropped first,
        // but an extra value such as a fifth option makes the sets unequal, so that card is not
        // retired by this branch.
        val optionValues = options.orEmpty()
            .mapNotNull { it.value?.trim()?.takeIf(String::isNotEmpty) }
            .toSet()
        if (prompt?.copy_key == "mobile.acquire.act_interest_coverage.mode.q") return true
        // Only "single" counts here, after trimming and lowercasing, so a "scale" card with the
        // same four values is not retired by this branch.
        if (presentation?.trim()?.lowercase() == "single" &&
            optionValues == setOf("do", "watch", "learn", "socialize")
        ) {
            return true
        }
    }
    return catalog_question_id.isNullOrBlank() && aid in LEGACY_HOME_ACQUISITION_IDS
}

/**
 * Decides whether a block's card can render. It needs a card, a non-empty trimmed attribute id, a
 * single, scale or multi presentation, no retired ask, and at least one option with a non-blank
 * value. It inspects the block's own card, so AcquisitionCard gates on the server card, not on its
 * English budget replacement.
 */
fun hasRenderableAcquisitionCard(block: ProfileAcquisitionClient.SurfaceBlock?): Boolean {
    val model = block?.card ?: return false
    val aid = model.attribute_id?.trim().orEmpty()
    if (aid.isEmpty()) return false
    val presentation = model.presentation?.trim()?.lowercase()
    val isSingle = presentation == "single" || presentation == "scale"
    val isMulti = presentation == "multi"
    if (!isSingle && !isMulti) return false
    if (model.isRetiredHomeAcquisitionAsk()) return false
    // Whitespace-only values count as blank, which matches the filter AcquisitionCard applies to
    // the options it draws.
    return model.options.orEmpty().any { !it.value.isNullOrBlank() }
}

/** Acquisition question card for a profile surface block. */
@Composable
fun AcquisitionCard(
    surfaceBlock: ProfileAcquisitionClient.SurfaceBlock?,
    copyStrings: Map<String, String>,
    fernAvatarUrl: String?,
    saving: Boolean = false,
    allowRejectOnly: Boolean = false,
    /** Shows an "all caught up" card when no question is left to ask. */
    justCompleted: Boolean = false,
    onAnswer: (surface: String, attributeId: String, selected: List<String>, rejected: List<String>) -> Unit,
    onDecline: (surface: String, attributeId: String) -> Unit,
    onDefer: (surface: String, attributeId: String) -> Unit,
    onTalkToFern: (interviewType: String, mode: String) -> Unit,
    fernRowStyle: AcquisitionFernRowStyle = AcquisitionFernRowStyle.Buttons,
    suppressStrength: Boolean = false,
    onShown: ((attributeId: String) -> Unit)? = null,
    /** Adds a typed custom interest in the interest picker. */
    onAddCustomInterest: (suspend (String) -> String)? = null,
    modifier: Modifier = Modifier,
) {
    // A null block or a blank surface name renders nothing, not even the caught-up card, because
    // every callback below needs the surface.
    if (surfaceBlock == null) return
    val cardHomeActions = fernRowStyle == AcquisitionFernRowStyle.HomeActions
    val surface = surfaceBlock.surface?.trim().orEmpty()
    if (surface.isEmpty()) return

    // For act_cost_tier under an English UI locale, the server card is copied with a fixed prompt,
    // the reviewed budget value and label pairs as options, and visible_count 5. Every other
    // field, including selected, constraints and goal_id, carries over. The attribute match is
    // exact, without trimming, and any other locale or attribute keeps rawCard unchanged.
    val rawCard = surfaceBlock.card
    // English budget question uses the reviewed prompt and options.
    val card = rawCard
        ?.takeIf { it.attribute_id == "act_cost_tier" && SpotkaUiLocale.current.language == "en" }
        ?.copy(
            prompt = ProfileAcquisitionClient.PromptBlock(
                "What is your preferred budget for events?",
            ),
            options = ReviewedCopy.budgetOptions.map { (value, label) ->
                ProfileAcquisitionClient.OptionBlock(value = value, label = label)
            },
            visible_count = 5,
        ) ?: rawCard
    // These values come from the possibly replaced card, so the English budget question gets the
    // reviewed options. Options with null or blank values are dropped, and a missing presentation
    // leaves both isSingle and isMulti false.
    val attributeId = card?.attribute_id?.trim()?.takeIf(String::isNotEmpty)
    val presentation = card?.presentation?.trim()?.lowercase()
    val options = card?.options.orEmpty().filter { !it.value.isNullOrBlank() }
    val isSingle = presentation == "single" || presentation == "scale"
    val isMulti = presentation == "multi"

    // Rendering still depends on the block's server card passing hasRenderableAcquisitionCard, and
    // the attributeId null test lets attributeId be used as non-null from here on.
    val renderCard = if (
        card != null &&
        attributeId != null &&
        hasRenderableAcquisitionCard(surfaceBlock)
    ) {
        card
    } else {
        null
    }

    // With nothing renderable, the card shows only the caught-up message when justCompleted is set
    // and otherwise emits nothing. No state below is created in that case.
    if (renderCard == null || attributeId == null) {
        if (justCompleted) {
            Card(
                modifier = modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.acquire.all_done",
                        fallback = "All caught up — thanks!",
                    ),
                    modifier = Modifier.padding(
                        horizontal = 14.dp,
                        vertical = SponicaSpacing.step3,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        return
    }

    // rememberUpdatedState lets the effect call the newest onShown without restarting. onShown
    // therefore fires once each time a new attributeId is composed, not on every recomposition or
    // callback change.
    val currentOnShown by rememberUpdatedState(onShown)
    LaunchedEffect(attributeId) {
        currentOnShown?.invoke(attributeId)
    }

    // Rejection applies only to multi cards that allow it. Without constraints, minItems is 1 and
    // maxItems is Int.MAX_VALUE, so the at-cap branches below never fire. With max_items 3, a
    // fourth pick is either blocked or turned into a rejection.
    val allowReject = isMulti && renderCard.allow_reject
    val minItems = renderCard.constraints?.min_items ?: 1
    val maxItems = renderCard.constraints?.max_items ?: Int.MAX_VALUE
    val goalId = card?.goal_id

    // Identifies the question within its goal: a null goal_id with attribute dgx_diet gives
    // "#dgx_diet", and goal g7 gives "g7#dgx_diet". Selection, rejection and expansion state reset
    // whenever this key changes.
    val cardGoalKey = "${goalId ?: ""}#$attributeId"
    // Seeded once per key from the server's selected values with blanks dropped. Plain remember
    // means these picks are lost on a configuration change, unlike chipsExpanded.
    val selected = remember(cardGoalKey) {
        mutableStateOf(
            card?.selected.orEmpty().filter(String::isNotBlank).toSet(),
        )
    }
    // Rejections exist only locally; nothing in the card seeds them from the server.
    val rejected = remember(cardGoalKey) { mutableStateOf(emptySet<String>()) }

    // Runs whenever a new card value arrives and only ever adds picks. Local {a} with server {b}
    // and rejected {b} stays {a}, and a local pick the server lacks is kept.
    LaunchedEffect(card) {
        val serverSelected = card?.selected.orEmpty().filter(String::isNotBlank).toSet()
        // Merge server selections into the local picks, keeping local rejections out.
        selected.value = (selected.value + serverSelected) - rejected.value
    }

    // rememberSaveable keeps the expanded state across configuration changes, while the key
    // collapses it again for a new question.
    val chipsExpanded = rememberSaveable(cardGoalKey) { mutableStateOf(false) }
    val visibleCount = renderCard.visible_count
    // The visibility result feeds only the chip list; the interest picker below receives the full
    // options list.
    val visibility = acquisitionVisibleOptions(
        options = options,
        visibleCount = visibleCount,
        expanded = chipsExpanded.value,
        picked = selected.value,
        rejected = rejected.value,
        valueOf = { it.value },
    )

    // A non-blank interview_type from the card's handoff wins. Otherwise surface activity_prefs
    // maps to activities and every other surface maps to basic_profile.
    val interviewType = renderCard.interview_handoff?.interview_type?.trim()?.takeIf { it.isNotEmpty() }
        ?: when (surface) {
            "activity_prefs" -> "activities"
            else -> "basic_profile"
        }
    // Whether the bar shows depends on normalized strength alone; readiness only affects the
    // caption.
    val strengthVisible = ProfileStrength.normalize(surfaceBlock.display_pct)
    val readinessVisible = ProfileStrength.normalize(surfaceBlock.readiness_pct)
    val showStrengthBar = ProfileStrength.shouldShowProgress(strengthVisible)
    // The nudge appears only when both percentages exist and readiness is below strength. Strength
    // 60 with readiness 40 shows it, while readiness 70 or a null value gives an empty caption.
    val readinessNudge = if (
        readinessVisible != null &&
        strengthVisible != null &&
        readinessVisible < strengthVisible
    ) {
        copyText(
            copyStrings,
            "mobile.acquire.readiness_nudge",
            fallback = "Share more to improve your matches",
        )
    } else {
        ""
    }

    // The HomeActions style draws a transparent, default-elevation container with no inner
    // padding. Other styles use the surface color, 1dp elevation and 14dp horizontal padding.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (cardHomeActions) {
                Color.Transparent
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
        elevation = if (cardHomeActions) {
            CardDefaults.cardElevation()
        } else {
            CardDefaults.cardElevation(defaultElevation = 1.dp)
        },
    ) {
        Column(
            modifier = if (cardHomeActions) {
                Modifier.fillMaxWidth()
            } else {
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = SponicaSpacing.step3)
            },
            verticalArrangement = Arrangement.spacedBy(
                if (cardHomeActions) SponicaSpacing.step2 else 6.dp,
            ),
        ) {
            // suppressStrength hides the bar even when ProfileStrength would show it.
            if (!suppressStrength && showStrengthBar && strengthVisible != null) {
                ProfileStrengthVisual(
                    percent = strengthVisible,
                    label = copyText(
                        copyStrings,
                        "mobile.home.profile_interview.strength_label",
                        fallback = "Profile Strength",
                    ),
                    valueText = "$strengthVisible%",
                    cueText = readinessNudge,
                )
            }
            // On the home action layout, act_gender_comfort uses a fixed partner-targets subtitle.
            // Every other case looks up the prompt's copy key and falls back to the trimmed prompt
            // text, and a blank result hides the title.
            val promptSubtitle = when {
                cardHomeActions && attributeId == "act_gender_comfort" ->
                    copyText(
                        copyStrings,
                        "mobile.home.profile.partner_targets",
                        fallback = "Change who you want to do things with",
                    )
                else -> {
                    val copyKey = renderCard.prompt?.copy_key.orEmpty()
                    val promptFallback = renderCard.prompt?.text?.trim().orEmpty()
                    copyText(copyStrings, copyKey, fallback = promptFallback)
                }
            }
            if (promptSubtitle.isNotBlank()) {
                Text(
                    text = promptSubtitle,
                    style = if (cardHomeActions) {
                        MaterialTheme.typography.titleSmall
                    } else {
                        MaterialTheme.typography.titleMedium
                    },
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }

            // act_interest_coverage uses the interest picker with every option instead of the
            // collapsible chip list. Labels come from each option's copy key, then its label, then
            // its value, and rejected values are removed from what it shows as selected.
            if (attributeId == "act_interest_coverage") {
                // canToggle mirrors onToggle: single and rejectable cards accept any tap, and
                // plain multi cards accept only values already selected or picks below maxItems.
                // customGoalKey ties custom interests to the same question key.
                InterestPicker(
                    size = InterestPickerSize.Card,
                    options = options.map { opt ->
                        interestPickerOption(
                            slug = opt.value ?: "",
                            label = copyText(
                                copyStrings,
                                opt.copy_key ?: "",
                                fallback = opt.label?.takeIf(String::isNotBlank)
                                    ?: opt.value.orEmpty(),
                            ),
                        )
                    },
                    selected = selected.value - rejected.value,
                    onToggle = { value ->
                        val isRejected = value in rejected.value
                        val isSelected = !isRejected && value in selected.value
                        val atCap = selected.value.size >= maxItems
                        when {
                            // Single choice replaces the selection and clears rejections. A
                            // rejectable multi cycles a tapped value from selected to rejected to
                            // neutral, and a neutral value at the cap becomes rejected instead.
                            // With max 3 and {a,b,c} selected, tapping d rejects d, tapping a
                            // moves a to rejected, and tapping a again clears it. A plain multi
                            // toggles a value off and adds one only below the cap, so a tap at the
                            // cap is ignored.
                            isSingle -> {
                                selected.value = setOf(value)
                                rejected.value = emptySet()
                            }
                            allowReject -> when {
                                isSelected -> {
                                    selected.value = selected.value - value
                                    rejected.value = rejected.value + value
                                }
                                isRejected -> rejected.value = rejected.value - value
                                atCap -> rejected.value = rejected.value + value
                                else -> selected.value = selected.value + value
                            }
                            isSelected -> selected.value = selected.value - value
                            !atCap -> selected.value = selected.value + value
                        }
                    },
                    copyStrings = copyStrings,
                    maxSelection = maxItems,
                    enabled = !saving,
                    rejected = rejected.value,
                    canToggle = { value ->
                        isSingle ||
                            allowReject ||
                            value in selected.value ||
                            selected.value.size < maxItems
                    },
                    onAddCustomInterest = onAddCustomInterest,
                    customGoalKey = cardGoalKey,
                )
            } else {
                // Setting the minimum interactive size to Unspecified lets Material3 controls
                // inside shrink below the default 48dp touch target, so chips can use compact
                // heights.
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
                ) {
                    // The chip list gets the visible subset and the same MutableState holders, so
                    // its taps change the very picks that saving reads here.
                    AcquisitionChipsContent(
                        visibility = visibility,
                        copyStrings = copyStrings,
                        chipsExpanded = chipsExpanded,
                        maxItems = maxItems,
                        saving = saving,
                        isSingle = isSingle,
                        allowReject = allowReject,
                        attributeId = attributeId,
                        cardHomeActions = cardHomeActions,
                        selected = selected,
                        rejected = rejected,
                    )
                }
            }

            // On the home layout, canSave needs at least minItems picks. onSave rechecks the count
            // at click time and sends an empty selection if it has fallen short, and it sends
            // rejections either way.
            if (cardHomeActions) {
                HomeAcquisitionActions(
                    copyStrings = copyStrings,
                    attributeId = attributeId,
                    saving = saving,
                    canSave = selected.value.size >= minItems,
                    onSave = {
                        onAnswer(
                            surface,
                            attributeId,
                            if (selected.value.size >= minItems) selected.value.toList() else emptyList(),
                            rejected.value.toList(),
                        )
                    },
                    onSkip = { onDefer(surface, attributeId) },
                    onTalkToFern = { onTalkToFern(interviewType, "voice") },
                )
            } else {
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
                ) {
                    // The answer controls receive the state holders, onAnswer and allowRejectOnly
                    // directly and submit on their own; this card does not wrap that callback.
                    AcquisitionAnswerControls(
                        saving = saving,
                        minItems = minItems,
                        allowRejectOnly = allowRejectOnly,
                        allowReject = allowReject,
                        onAnswer = onAnswer,
                        surface = surface,
                        attributeId = attributeId,
                        selected = selected,
                        rejected = rejected,
                        copyStrings = copyStrings,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Skip calls onDecline and appears only when the card allows it. The next
                    // button always shows and calls onDefer, so declining and deferring stay
                    // separate outcomes.
                    if (renderCard.allow_skip) {
                        TextButton(
                            onClick = { onDecline(surface, attributeId) },
                            enabled = !saving,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
                            ),
                        ) {
                            SkipButtonLabel(copyStrings, attributeId)
                        }
                    }
                    TextButton(
                        onClick = { onDefer(surface, attributeId) },
                        enabled = !saving,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
                        ),
                    ) {
                        DeferButtonLabel(copyStrings, attributeId)
                    }
                }

                // This branch covers the Row style and every other non-home style. Row shows one
                // clickable row that starts a voice talk, and the rest show the avatar with
                // separate buttons passing "voice" or "text" as the mode.
                if (fernRowStyle == AcquisitionFernRowStyle.Row) {
                    AcquisitionFernRow(
                        copyStrings = copyStrings,
                        attributeId = attributeId,
                        enabled = !saving,
                        onClick = {
                            onTalkToFern(interviewType, "voice")
                        },
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MemberAvatar(fernAvatarUrl, "Fern", 36)
                        Spacer(Modifier.width(SponicaSpacing.step3))
                        Text(
                            text = copyText(
                                copyStrings,
                                "mobile.acquire.talk_to_fern",
                                fallback = "Talk to Fern instead",
                            ),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        TextButton(
                            onClick = { onTalkToFern(interviewType, "voice") },
                            enabled = !saving,
                        ) {
                            VoiceButtonLabel(copyStrings, attributeId)
                        }
                        TextButton(
                            onClick = { onTalkToFern(interviewType, "text") },
                            enabled = !saving,
                        ) {
                            TextButtonLabel(copyStrings, attributeId)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A talk pill on the left starts a voice talk, and a spacer pushes the primary button to the
 * right. That button saves when canSave is true and otherwise calls onSkip, which AcquisitionCard
 * wires to onDefer. It therefore stays enabled with too few picks, and only saving disables either
 * control.
 */
@Composable
private fun HomeAcquisitionActions(
    copyStrings: Map<String, String>,
    attributeId: String,
    saving: Boolean,
    canSave: Boolean,
    onSave: () -> Unit,
    onSkip: () -> Unit,
    onTalkToFern: () -> Unit,
) {
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SponicaSpacing.step1),
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                onClick = onTalkToFern,
                enabled = !saving,
                shape = CircleShape,
                color = Color.White,
                contentColor = MaterialTheme.colorScheme.primary,
                modifier = Modifier.height(44.dp),
            ) {
                TalkToFernLabel(copyStrings, attributeId)
            }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { if (canSave) onSave() else onSkip() },
                enabled = !saving,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
                    disabledContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                modifier = Modifier.height(44.dp),
                contentPadding = PaddingValues(
                    horizontal = SponicaSpacing.step6,
                    vertical = SponicaSpacing.step2,
                ),
            ) {
                SaveButtonLabel(copyStrings, attributeId)
            }
        }
    }
}

/**
 * A full-width rounded row that starts a Fern talk when tapped anywhere. clip comes before
 * clickable so the press ripple follows the rounded corners, and enabled false turns off the click
 * while the row stays drawn.
 */
@Composable
private fun AcquisitionFernRow(
    copyStrings: Map<String, String>,
    attributeId: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SponicaSpacing.step3))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(SponicaSpacing.step3),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SponicaSpacing.step3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.acquire.fern_row_title",
                        fallback = "Rather just talk?",
                    ),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = copyText(
                        copyStrings,
                        "mobile.acquire.fern_row_sub",
                        fallback = "Fern can ask instead",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(SponicaSpacing.step3))
            // The pill on the right has no click handler of its own; the whole row's clickable
            // modifier carries the action.
            Surface(
                shape = RoundedCornerShape(SponicaSpacing.step6),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                FernRowAction(copyStrings, attributeId)
            }
        }
    }
}

/**
 * The collapsible chip list for every question except act_interest_coverage. Each visible option
 * is one filter chip whose label comes from its copy key, then its label, then its value. A tap
 * follows the same rules as the interest picker in AcquisitionCard: single choice replaces the
 * selection, a rejectable multi cycles selected → rejected → neutral (a neutral value at the cap
 * becomes rejected), and a plain multi adds only below the cap. The More / Show fewer chip follows
 * the list when the visibility asks for it and flips chipsExpanded.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AcquisitionChipsContent(
    visibility: AcquisitionChipVisibility<ProfileAcquisitionClient.OptionBlock>,
    copyStrings: Map<String, String>,
    chipsExpanded: MutableState<Boolean>,
    maxItems: Int,
    saving: Boolean,
    isSingle: Boolean,
    allowReject: Boolean,
    attributeId: String,
    cardHomeActions: Boolean,
    selected: MutableState<Set<String>>,
    rejected: MutableState<Set<String>>,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(
            if (cardHomeActions) SponicaSpacing.step2 else 6.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        visibility.visible.forEach { opt ->
            val value = opt.value.orEmpty()
            val isRejected = value in rejected.value
            val isSelected = !isRejected && value in selected.value
            val label = copyText(
                copyStrings,
                opt.copy_key.orEmpty(),
                fallback = opt.label?.takeIf(String::isNotBlank) ?: value,
            )
            FilterChip(
                selected = isSelected,
                onClick = {
                    val atCap = selected.value.size >= maxItems
                    when {
                        isSingle -> {
                            selected.value = setOf(value)
                            rejected.value = emptySet()
                        }
                        allowReject -> when {
                            isSelected -> {
                                selected.value = selected.value - value
                                rejected.value = rejected.value + value
                            }
                            isRejected -> rejected.value = rejected.value - value
                            atCap -> rejected.value = rejected.value + value
                            else -> selected.value = selected.value + value
                        }
                        isSelected -> selected.value = selected.value - value
                        !atCap -> selected.value = selected.value + value
                    }
                },
                label = AcquisitionCardRejectedLabel(attributeId, isRejected, label),
                modifier = Modifier.heightIn(min = AcquireChipMinHeight),
                enabled = !saving,
            )
        }
        if (visibility.showMore || visibility.showFewer) {
            AcquisitionMoreChip(
                expanded = chipsExpanded.value,
                copyStrings = copyStrings,
                onToggle = { chipsExpanded.value = !chipsExpanded.value },
                minHeight = AcquireChipMinHeight,
            )
        }
    }
}

/**
 * The save button of the non-home layouts. It sends the picks and the rejections through onAnswer.
 * It needs at least minItems picks, or, when allowRejectOnly is set on a rejectable card, at least
 * one rejection, and it is disabled while a save runs.
 */
@Composable
private fun AcquisitionAnswerControls(
    saving: Boolean,
    minItems: Int,
    allowRejectOnly: Boolean,
    allowReject: Boolean,
    onAnswer: (surface: String, attributeId: String, selected: List<String>, rejected: List<String>) -> Unit,
    surface: String,
    attributeId: String,
    selected: MutableState<Set<String>>,
    rejected: MutableState<Set<String>>,
    copyStrings: Map<String, String>,
) {
    val enoughPicks = selected.value.size >= minItems
    val rejectOnly = allowRejectOnly && allowReject && rejected.value.isNotEmpty()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = {
                onAnswer(
                    surface,
                    attributeId,
                    if (enoughPicks) selected.value.toList() else emptyList(),
                    rejected.value.toList(),
                )
            },
            enabled = !saving && (enoughPicks || rejectOnly),
            modifier = Modifier.height(AcquireSaveButtonHeight),
            contentPadding = AcquireSaveButtonPadding,
        ) {
            SaveButtonLabel(copyStrings, attributeId)
        }
    }
}

/** Text style shared by the card's button labels; the coverage question uses the larger body style. */
@Composable
private fun acquisitionLabelStyle(attributeId: String) =
    if (attributeId == "act_interest_coverage") {
        MaterialTheme.typography.bodyLarge
    } else {
        MaterialTheme.typography.labelMedium
    }

/** Label of the skip button, which declines the question. */
@Composable
private fun SkipButtonLabel(copyStrings: Map<String, String>, attributeId: String) {
    Text(
        text = copyText(copyStrings, "mobile.acquire.skip", fallback = "Skip"),
        style = acquisitionLabelStyle(attributeId),
    )
}

/** Label of the next button, which defers the question. */
@Composable
private fun DeferButtonLabel(copyStrings: Map<String, String>, attributeId: String) {
    Text(
        text = copyText(copyStrings, "mobile.acquire.next", fallback = "Next"),
        style = acquisitionLabelStyle(attributeId),
    )
}

/** Label of the button that starts a voice talk with Fern. */
@Composable
private fun RowScope.VoiceButtonLabel(copyStrings: Map<String, String>, attributeId: String) {
    AcquisitionCardVoiceLabel(copyStrings, attributeId).invoke(this)
}

/** Label of the button that starts a text talk with Fern. */
@Composable
private fun RowScope.TextButtonLabel(copyStrings: Map<String, String>, attributeId: String) {
    AcquisitionCardTextLabel(copyStrings, attributeId).invoke(this)
}

/** Label of the home layout's talk pill, centred inside the pill's 44dp height. */
@Composable
private fun TalkToFernLabel(copyStrings: Map<String, String>, attributeId: String) {
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .padding(horizontal = SponicaSpacing.step4),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = copyText(copyStrings, "mobile.acquire.talk_to_fern_short", fallback = "Talk to Fern"),
            style = acquisitionLabelStyle(attributeId),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Label of the save buttons. */
@Composable
private fun SaveButtonLabel(copyStrings: Map<String, String>, attributeId: String) {
    Text(
        text = copyText(copyStrings, "mobile.acquire.save", fallback = "Save"),
        style = acquisitionLabelStyle(attributeId),
    )
}

/** Text inside the Fern row's pill; the row itself carries the click. */
@Composable
private fun FernRowAction(copyStrings: Map<String, String>, attributeId: String) {
    Text(
        text = copyText(copyStrings, "mobile.acquire.fern_row_action", fallback = "Talk"),
        modifier = Modifier.padding(horizontal = SponicaSpacing.step3, vertical = 6.dp),
        style = acquisitionLabelStyle(attributeId),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
    )
}
