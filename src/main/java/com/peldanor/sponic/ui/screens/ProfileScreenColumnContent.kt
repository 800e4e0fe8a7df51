/*
 * Builds the "What you like doing" part of the profile screen: a summary header that can expand
 * and, when it is expanded, a stack of activity cards and a button to extend the interview. Each
 * card is built into one list from hoisted state: the form, wishes, the profile overview, and
 * saved and interview interests. Every visible string is looked up in copyStrings, with an English
 * fallback. The same card list feeds the header's missing-card preview and the card stack, and a
 * card's review action writes the shared editor-run and editor-id states.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.ProfileQuestionGaps
import com.peldanor.sponic.model.ReviewedProfileQuestions
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.ProfileStrength
import com.peldanor.sponic.ui.theme.SponicaSpacing
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged

/**
 * Only activitiesExpanded, peopleEditorId and the state handed to clearEditorRun are written here;
 * form, wishes, profileOverview and the interest lists are only read. Any change to them
 * recomposes this content and rebuilds the whole card list.
 */
@Composable
internal fun ColumnScope.ProfileScreenColumnContent(
    copyStrings: Map<String, String>,
    activitiesExpanded: MutableState<Boolean>,
    editorRunIds: MutableState<List<String>>,
    editorRunIndex: MutableIntState,
    peopleEditorId: MutableState<String?>,
    onExtendInterview: (() -> Unit)?,
    wishes: MutableState<List<ProfileSyncClient.MemberWish>?>,
    profileOverview: MutableState<ProfileSyncClient.ProfileOverview?>,
    form: MutableState<ProfileFormState>,
    savedInterests: MutableState<List<ProfileSyncClient.SavedInterest>>,
    interviewInterests: MutableState<List<ProfileSyncClient.SavedInterest>>,
    interviewNotForMe: MutableState<List<ProfileSyncClient.SavedInterest>>,
    editorDraft: MutableState<ProfileFormState?>,
) {
    // Local shorthand that always passes the same copyStrings map to translate. Callers supply
    // only the key, the fallback text and any placeholder values, and vars defaults to empty when
    // there are no placeholders.
    fun t(key: String, fallback: String, vars: Map<String, String> = emptyMap()): String =
        copyText(copyStrings, key, vars, fallback)

    // Cards are spaced by the shared grid gap inside a fixed 16dp padding.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.gridGap),
    ) {
            // Active wishes joined into a single summary line.
            val wishLine = (wishes.value ?: emptyList())
                .filter { it.status == "active" }
                .map { it.text }
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // The interest-coverage attribute row, or null when the overview has not loaded or has
            // no such row. The same lookup is repeated below to build the interests card's
            // linkedValues.
            val ac = profileOverview.value
                ?.attributes
                ?.firstOrNull { it.id == "act_interest_coverage" }
            // Keyed on copyStrings, so the label lambda is rebuilt only when the copy map changes,
            // and it never keeps translating with an old map.
            val labelOf = remember(copyStrings) {
                { key: String, fallback: String -> t(key, fallback) }
            }
            // The interests card's chips come from the coverage row; a null row is passed through
            // as it is.
            val interestChips = profileAttributeChipLabels(ac, labelOf)

            // The order of the add calls is the order in which the cards appear in the stack and
            // in the missing-card preview.
            val actRest = buildList {
                // This card is always present. Its chips map each raw interest-area token from the
                // form to a translated label.
                add(
                    ProfileCardUi(
                        id = "interest_areas",
                        label = t("mobile.profile.interest_areas", "Interest areas"),
                        chips = form.value.interestAreas.map {
                            // Turns one registry token into display text, using the same
                            // key-and-fallback translator as t.
                            registryTokenLabel(
                                it,
                                remember(copyStrings) { { k: String, d: String -> t(k, d) } },
                            )
                        },
                        prompt = t(
                            "mobile.profile.interest_areas.prompt",
                            "Things you like doing, in your own words",
                        ),
                    ),
                )
                // The wishes card is added only when wishes is non-null. An empty list still adds
                // it, with an empty value line, because wishLine then joins nothing.
                if (wishes.value != null) {
                    // The value line shows only active, non-blank wishes. For example, active
                    // "Hiking", paused "Chess" and active "" give just "Hiking", and two active
                    // wishes give "Hiking · Chess".
                    add(
                        ProfileCardUi(
                            id = "wishes",
                            label = t("mobile.profile.wishes.title", "What you'd love to do"),
                            value = wishLine,
                            prompt = t(
                                "mobile.profile.wishes.prompt",
                                "Activities you would love to do",
                            ),
                        ),
                    )
                }
                // linkedValues maps each shown chip label back to its raw coverage value. If two
                // values translate to the same label, associateBy keeps the last one.
                add(
                    ProfileCardUi(
                        id = "interests",
                        label = t("mobile.profile.saved_interests.section", "Interests"),
                        chips = interestChips,
                        chipSlugs =
                            profileOverview.value
                                ?.attributes
                                ?.firstOrNull { it.id == "act_interest_coverage" }
                                ?.values
                                .orEmpty()
                                .associateBy {
                                    // The key is the translated label, so it has to match the chip
                                    // text produced by profileAttributeChipLabels for the two to
                                    // line up.
                                    registryTokenLabel(
                                        it,
                                        remember(copyStrings) { { k: String, d: String -> t(k, d) } },
                                    )
                                },
                        prompt = t(
                            "mobile.profile.saved_interests.prompt",
                            "Things you like doing",
                        ),
                        attributeIds = listOf("act_interest_coverage"),
                    ),
                )
                // Combines saved interests, interview interests, interview "not for me" items and
                // wishes, with null wishes treated as an empty list.
                val known = buildWhatWeKnow(
                    saved = savedInterests.value,
                    guessedLikes = interviewInterests.value,
                    guessedNot = interviewNotForMe.value,
                    wishes = wishes.value ?: emptyList(),
                )
                // When there is nothing known, the card is left out entirely instead of being
                // shown empty.
                if (!known.isEmpty) {
                    // Kept as a remembered function, because the same labeller feeds both the card
                    // face and the linkedValues keys below, so the chip text and the keys agree.
                    val knownTopicLabel = remember(copyStrings) {
                        { row: WhatWeKnowRow ->
                            whatWeKnowTopicLabel(row) { k: String, d: String -> t(k, d) }
                        }
                    }
                    // Supplies both the value line and the chips. linkedValues then maps each
                    // liked topic's label to its slug.
                    val knownFace = whatWeKnowCardFace(
                        known,
                        labelOf = knownTopicLabel,
                        notForMeTitle = t("mobile.profile.known.not_for_me", "Not for me"),
                    )
                    // This card has no attributeIds, unlike the interests, availability and
                    // practical cards.
                    add(
                        ProfileCardUi(
                            id = "what_we_know",
                            label = t("mobile.profile.known.title", "What we know about you"),
                            value = knownFace.value,
                            chips = knownFace.chips,
                            chipSlugs = known.likes.associateBy(knownTopicLabel, { it.slug }),
                            prompt = t(
                                "mobile.profile.known.prompt",
                                "See and correct what we use to suggest ideas",
                            ),
                        ),
                    )
                }
                // The event-style summary and the practical summary both read
                // form.value.activityStyle, each with its own field list.
                add(
                    ProfileCardUi(
                        id = "event_style",
                        label = t("mobile.profile.match_style.event_style_section", "Your event style"),
                        value = matchStyleSummary(
                            PROFILE_ENJOY_FIELDS,
                            form.value.activityStyle,
                            copyStrings = copyStrings,
                        ),
                        prompt = t(
                            "mobile.profile.match_style.event_style_hint",
                            "How an event should feel",
                        ),
                    ),
                )
                // The topics not to be suggested: the saved interests with a negative valence.
                add(
                    ProfileCardUi(
                        id = ReviewedProfileQuestions.AVOID_TOPICS,
                        label = t("mobile.profile.card.avoid_topics", "Rather not be suggested"),
                        chips = ProfileQuestionGaps.rejectedTopicSlugs(savedInterests.value.map { it.taxonomy_slug to it.valence })
                            .map { registryTokenLabel(it, labelOf) },
                        prompt = t("mobile.profile.avoid_topics.q", "Any activities you would rather not be suggested?"),
                    ),
                )
                // There are three outcomes: a declined row shows the prefer-not text, any other
                // row is summarised, and a missing row gives an empty string. declined is compared
                // with true, so a null counts as not declined.
                add(
                    ProfileCardUi(
                        id = "availability",
                        label = t("mobile.profile.card.availability", "When I'm usually free"),
                        value = profileOverview.value
                            ?.attributes
                            ?.firstOrNull { it.id == "act_availability" }
                            ?.let { row ->
                                if (row.declined == true) {
                                    // A declined answer shows this text rather than a summary of
                                    // its stored values.
                                    t("mobile.profile.card.prefer_not", "Prefer not to say")
                                } else {
                                    // Summarises the availability row's values into one line using
                                    // the same translator.
                                    overviewSummaryText(
                                        row,
                                        remember(copyStrings) { { k: String, d: String -> t(k, d) } },
                                    )
                                }
                            }
                            ?: "",
                        prompt = t(
                            "mobile.acquire.act_availability.q",
                            "When are you usually free for activities?",
                        ),
                        attributeIds = listOf("act_availability"),
                    ),
                )
                // One card covers six logistics attributes. Its value comes from the logistics
                // field list, applied to the same activityStyle as the event-style card.
                add(
                    ProfileCardUi(
                        id = "practical",
                        label = t("mobile.profile.subhead.logistics", "Size, cost and distance"),
                        value = matchStyleSummary(
                            PROFILE_LOGISTICS_FIELDS,
                            form.value.activityStyle,
                            copyStrings = copyStrings,
                        ),
                        prompt = t(
                            "mobile.profile.card.practical_prompt",
                            "Group size, travel and budget",
                        ),
                        attributeIds = listOf(
                            "act_group_pref",
                            "act_host_appetite",
                            "act_travel_time",
                            "act_cost_tier",
                            "act_gender_comfort",
                            "act_travel_modes",
                        ),
                    ),
                )
            }
            // Collects the attribute ids of the overview's next_up entries and drops entries
            // without an id. It is empty when the overview is null.
            val nextUpAttrIds = profileOverview.value?.next_up.orEmpty()
                .mapNotNull { it.attribute_id }
                .toSet()
            // The header is shown whether or not the section is expanded. Its counts come from the
            // "activity_prefs" surface of the overview counts, and its missing-card list comes
            // from the same actRest the stack uses.
            ProfileSectionSummary(
                title = t("mobile.profile.group.activities", "What you like doing"),
                icon = Icons.Default.AutoAwesome,
                count = ProfileStrength.surfaceCount(profileOverview.value?.counts, "activity_prefs"),
                countLabel = remember(copyStrings) {
                    { d: Int, tt: Int ->
                        t(
                            "mobile.profile.section_count",
                            "{done} of {total}",
                            mapOf("done" to d.toString(), "total" to tt.toString()),
                        )
                    }
                },
                missing = profileMissingCards(actRest),
                expanded = activitiesExpanded.value,
                onToggle = remember(activitiesExpanded) {
                    { activitiesExpanded.value = !activitiesExpanded.value }
                },
                missingText = remember(copyStrings) {
                    { missing: String ->
                        t(
                            "mobile.profile.section.missing_preview",
                            "Missing: {list}",
                            mapOf("list" to missing),
                        )
                    }
                },
                toAnswerText = remember(copyStrings) {
                    { count: Int ->
                        t(
                            "mobile.profile.section.to_answer",
                            "{count} to answer",
                            mapOf("count" to count.toString()),
                        )
                    }
                },
            )
            // The cards and the interview button appear only when expanded. Collapsing hides them,
            // but actRest is still built for the header.
            if (activitiesExpanded.value) {
                // onReview is remembered on the three editor states, so each recomposition passes
                // the stack the same lambda.
                ProfileCardStack(
                    cards = actRest,
                    nextCards = nextUpAttrIds,
                    nextUpLabel = t("mobile.profile.next_up", "Next up"),
                    emptyLabel = t("mobile.profile.not_answered_yet", "Not answered yet"),
                    addLabel = t("mobile.profile.card.add", "Add"),
                    editLabel = t("mobile.profile.card.edit", "Edit"),
                    onOpen = remember(editorRunIds, editorRunIndex, peopleEditorId) {
                        { sectionId: String ->
                            clearEditorRun(editorRunIds, editorRunIndex, peopleEditorId, editorDraft)
                            // It is set only after clearEditorRun, which also receives
                            // peopleEditorId. Whatever that call does to it, the tapped sectionId
                            // is the value left afterwards.
                            peopleEditorId.value = sectionId
                        }
                    },
                )
                // The button is disabled when there is no onExtendInterview callback. The safe
                // call in onClick means a null callback is never invoked.
                TextButton(
                    onClick = remember(onExtendInterview) {
                        { onExtendInterview?.invoke() }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = onExtendInterview != null,
                ) {
                    // The label goes through the same translation lookup as every other string in
                    // the section.
                    Text(t("mobile.profile.extend_interview", "Answer a few more questions"))
                }
            }
    }
}

/*
 * Renders the privacy part of the profile form: per-detail visibility eyes, the personal page
 * address field with its hints and error, and two privacy switches. Every control reads from and
 * writes to MutableState objects handed in by the caller, so edits flow straight back into the
 * shared ProfileFormState and its companion states. The switches also record which setting changed
 * in privacySavedKey, and a switch shows its saved marker only while saveState is Saved and that
 * key names it. The publish switch depends on the address field, because a blank address disables
 * it.
 */
/**
 * Owns none of its state: each constructor argument is a MutableState the caller keeps, so writes
 * made here change what the caller and the next recomposition see.
 */
internal class ProfileScreenColumnContent(
    private val copyStrings: Map<String, String>,
    private val form: MutableState<ProfileFormState>,
    private val visibilityBeforeChange: MutableState<ProfileFormState?>,
    private val saveError: MutableState<String?>,
    private val personalUrlCharsetHint: MutableState<Boolean>,
    private val saveState: MutableState<SaveState>,
    private val privacySavedKey: MutableState<String?>,
) {
    /**
     * Called as a composable function, laying out its rows one after another in the surrounding
     * column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        if (form.value.profileVisibilitySupported) {
            Text(
                text = copyText(copyStrings, "mobile.profile.visibility.mandatory", "Display name and main photo are always shown. Hidden details also stay out of things in common. Private answers stay private."),
                style = MaterialTheme.typography.bodySmall,
            )
            // Each entry yields the detail key, an English label passed as the fallback text, and
            // the copy key for that label.
            for ((key, englishLabel, labelKey) in PROFILE_VISIBILITY_DETAILS) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = copyText(copyStrings, labelKey, englishLabel),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Computed again from the same key and fallback, so the eye's accessible name
                    // matches the label shown beside it.
                    val accessibilityName = copyText(copyStrings, labelKey, englishLabel)
                    // The fifth argument is true only while no earlier visibility snapshot is
                    // pending in visibilityBeforeChange. The click callback is remembered per
                    // detail key, and because it captures the state holders rather than their
                    // values, it acts on the current form when it fires.
                    ProfileVisibilityEye(
                        key,
                        accessibilityName,
                        profileDetailShown(form.value, key),
                        copyStrings,
                        visibilityBeforeChange.value == null,
                        remember(key) {
                            {
                                setProfileDetailVisibility(form, visibilityBeforeChange, key)
                            }
                        },
                    )
                }
            }
        }
        Text(
            text = copyText(copyStrings, "mobile.profile.privacy.autosave_note", "These save as soon as you change them. Change one back at any time."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(SponicaSpacing.step2))
        Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
            Text(
                text = copyText(copyStrings, "mobile.profile.personal_url_prefix", "sponic.example/m/"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The field always shows form.value.personalUrl, so what appears is the normalized
            // text stored below, not the raw keystrokes.
            OutlinedTextField(
                value = form.value.personalUrl,
                onValueChange = remember {
                    { input: String ->
                        // The hint clears on blank input, turns on for rejected characters and otherwise stays as it was.
                        personalUrlCharsetHint.value = when {
                            // Example: typing "ab!" turns the hint on, then "abc" leaves it on,
                            // and clearing the field to blank turns it off.
                            input.isBlank() -> false
                            personalUrlInputHasRejectedChars(input) -> true
                            else -> personalUrlCharsetHint.value
                        }
                        // The hint check above runs on the raw input before the form takes the
                        // normalized value. While typing, normalization is called with true; on
                        // losing focus it runs again without that argument.
                        form.value = form.value.copy(personalUrl = normalizePersonalUrlInput(input, true))
                    }
                },
                modifier = Modifier.fillMaxWidth().onFocusChanged(
                    remember {
                        { focus: FocusState ->
                            if (!focus.isFocused) {
                                // Fires only when the field loses focus, and re-normalizes
                                // whatever address is stored at that moment.
                                form.value = form.value.copy(personalUrl = normalizePersonalUrlInput(form.value.personalUrl))
                            }
                        }
                    }
                ),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = {
                    Text(
                        text = copyText(copyStrings, "mobile.profile.personal_url_hint_suffix", "-my-page"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                isError = saveError.value != null,
                singleLine = true,
            )
        }
        if (personalUrlCharsetHint.value) {
            Spacer(Modifier.height(SponicaSpacing.step1))
            Text(
                text = copyText(copyStrings, "mobile.profile.personal_url.charset_hint", "Letters, numbers and hyphens only."),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The same error also sets isError on the address field, so the field outline and this
        // message appear and clear together.
        saveError.value?.let { error ->
            Spacer(Modifier.height(6.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The discoverable switch reads discoverableByContacts from the form. Checking it updates
        // that flag and records "discoverable_by_contacts" as the last changed setting, so
        // savedJustNow holds for this row and not for the publish row.
        PrivacySettingsSwitchRow(
            title = copyText(copyStrings, "mobile.invitations.contacts.settings_discoverable_label", "Let people who have your email find you on Sponic"),
            blurb = copyText(copyStrings, "mobile.invitations.contacts.settings_discoverable_hint", "When on, someone who already has your email in their contacts can see that you are on Sponic (name and photo only). Turn off anytime."),
            isChecked = form.value.discoverableByContacts,
            savedJustNow = saveState.value == SaveState.Saved && privacySavedKey.value == "discoverable_by_contacts",
            copyStrings = copyStrings,
            onCheckedChange = remember {
                { checked: Boolean ->
                    form.value = form.value.copy(discoverableByContacts = checked)
                    // Written after the form update, so a later Saved state is tied to the switch
                    // that changed last.
                    privacySavedKey.value = "discoverable_by_contacts"
                }
            },
        )
        Spacer(Modifier.height(SponicaSpacing.step2))
        // Publishing needs a personal page address; an already enabled switch stays usable so it can be turned off.
        val publishPublicInvitesNeedsSlug = form.value.personalUrl.isBlank() && !form.value.publishPublicInvites
        // Example: with a blank address and publishing off, the switch is disabled. With a blank
        // address but publishing already on, it stays enabled.
        PrivacySettingsSwitchRow(
            title = copyText(copyStrings, "mobile.profile.publish_public_invites", "Publish public invites to the web"),
            blurb = copyText(copyStrings, "mobile.profile.publish_public_invites_hint", "When on, your published invitations appear on your public personal page so anyone with the link can see them. Turn off anytime."),
            isChecked = form.value.publishPublicInvites,
            savedJustNow = saveState.value == SaveState.Saved && privacySavedKey.value == "publish_public_invites",
            copyStrings = copyStrings,
            enabled = !publishPublicInvitesNeedsSlug,
            onCheckedChange = remember {
                { checked: Boolean ->
                    form.value = form.value.copy(publishPublicInvites = checked)
                    privacySavedKey.value = "publish_public_invites"
                }
            },
        )
        // Uses the same flag that disables the switch, so this note shows exactly when the switch
        // cannot be turned on.
        if (publishPublicInvitesNeedsSlug) {
            Text(
                text = copyText(copyStrings, "mobile.profile.publish_public_invites_needs_slug", "Choose your personal page address first. That is the page your invites would appear on."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
