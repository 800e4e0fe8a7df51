/*
 * Builds the "About you" section of the profile screen from the caller's shared form state and the
 * server profile overview. Each recomposition of `invoke` turns `form.value` and
 * `profileOverview.value` into display strings, then into an ordered list of `ProfileCardUi`
 * cards. The same list feeds both `ProfileSectionSummary`, which shows the header, the answered
 * count and the missing preview, and `ProfileCardStack`, which is composed only while the section
 * is expanded. The class owns no state of its own. It writes `aboutExpanded` when the header is
 * toggled and `peopleEditorId` when a card is opened, after passing the editor-run holders to
 * `clearEditorRun`.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.ProfileStrength
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Content of the "About you" card on the profile screen: section summary plus the card stack. */
internal class AboutYouSection(
    private val copyStrings: Map<String, String>,
    private val aboutExpanded: MutableState<Boolean>,
    private val editorRunIds: MutableState<List<String>>,
    private val editorRunIndex: MutableIntState,
    private val peopleEditorId: MutableState<String?>,
    private val form: MutableState<ProfileFormState>,
    private val profileOverview: MutableState<ProfileSyncClient.ProfileOverview?>,
    private val editorDraft: MutableState<ProfileFormState?>,
    private val authToken: String?
) {
    /**
     * Must be called with a ColumnScope receiver. Because it reads `form.value`,
     * `profileOverview.value` and `aboutExpanded.value`, a change to any of them recomposes it and
     * rebuilds every derived string and every card below.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Holds the section header and the optional card stack in one padded column, spaced by the
        // theme's grid gap.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.gridGap)
        ) {
                            // Badge passed as `privacy` on the gender, life stage, music/movement
                            // and private cards.
                            val privatePreset = t(copyStrings, "mobile.profile.disclosure.private_badge", "Only you")
                            // Badge used only on the social card, so it can be worded differently
                            // from the private badge.
                            val socialPreset = t(copyStrings, "mobile.profile.disclosure.social_badge", "Not public")
                            // Each name part is trimmed before blank parts are dropped, so `" Ana
                            // "` and `""` give `"Ana"`, and two blank parts give an empty string.
                            val localizedName = listOf(
                                form.value.firstName,
                                form.value.lastName
                            ).map(String::trim).filter(String::isNotEmpty).joinToString(" ")
                            // The nickname comes from the form's `displayName` field. Here it is
                            // only an add-on to the real name.
                            val nickname = form.value.displayName.trim()
                            // The nickname is added in parentheses after the name. For example,
                            // `"Ana"` and `"Annie"` give `"Ana (Annie)"`, and a blank nickname
                            // leaves `"Ana"` unchanged.
                            val displayName = buildString {
                                append(localizedName)
                                if (nickname.isNotEmpty()) append(" ($nickname)")
                            }
                            // The stored gender is passed through `canonicalGenderValue` before
                            // matching, so the option lookup compares against its result and not
                            // the raw form value.
                            val normalizedGender = canonicalGenderValue(form.value.gender)
                            // If no option matches, the result is null, and `genderValue` below
                            // becomes an empty string.
                            val selectedGender =
                                GENDER_OPTIONS.firstOrNull { it.value == normalizedGender }
                            // `orEmpty` keeps the card value non-null. An unknown or missing
                            // gender is therefore shown as an empty value, not as the raw stored
                            // text.
                            val genderValue = selectedGender
                                ?.let { catalogOptionLabel(copyStrings, "gender", it.value, it.fallbackLabel) }
                                .orEmpty()
                            // Each language preference is normalized against the catalog and its
                            // legacy table. `mapNotNull` drops entries that don't normalize, and
                            // `distinct` runs before labelling, so two legacy spellings that map
                            // to the same value show one label.
                            val languagesValue = form.value.languagePreferences.mapNotNull { legacyValue ->
                                normalizeCatalogValue(legacyValue.language, LANGUAGE_OPTIONS, LANGUAGE_LEGACY)
                            }.distinct().map { languageDisplayLabel(copyStrings, it) }
                            // Dietary values are normalized against the same kind of catalog and
                            // legacy table before labelling.
                            val normalizedDietary = normalizeCatalogValues(
                                form.value.dietaryPreferences,
                                DIETARY_OPTIONS,
                                DIETARY_LEGACY
                            )
                            // A catalog match shows its label and an unmatched value is shown raw.
                            // The trimmed free-text "other" entry is appended only when non-empty,
                            // so `["vegan"]` plus `" halal "` gives the vegan label followed by
                            // `"halal"`.
                            val foodValues = normalizedDietary.map { value ->
                                DIETARY_OPTIONS.firstOrNull { it.value == value }
                                    ?.let { catalogOptionLabel(copyStrings, "dietary", it.value, it.fallbackLabel) }
                                    ?: value
                            } + listOf(form.value.dietaryOther.trim()).filter(String::isNotEmpty)
                            // Allergies follow the same normalize-then-label path as food.
                            val normalizedAllergies = normalizeCatalogValues(
                                form.value.allergies,
                                ALLERGY_OPTIONS,
                                ALLERGY_LEGACY
                            )
                            // Allergies get the same labelling as food: a catalog label, otherwise
                            // the raw value, followed by the trimmed `allergiesOther` text if any.
                            val healthAllergyValues = normalizedAllergies.map { value ->
                                ALLERGY_OPTIONS.firstOrNull { it.value == value }
                                    ?.let { catalogOptionLabel(copyStrings, "allergy", it.value, it.fallbackLabel) }
                                    ?: value
                            } + listOf(form.value.allergiesOther.trim()).filter(String::isNotEmpty)
                            // Only the network names are listed, never the handles. The first
                            // letter of each name is upper-cased and the names are joined by a
                            // middle dot. For example, a non-blank Instagram handle and a
                            // non-blank Telegram handle give `"Instagram · Telegram"`, and no
                            // handles give an empty string.
                            val socialSummary = listOf(
                                "instagram" to form.value.instagram,
                                "facebook" to form.value.facebook,
                                "linkedin" to form.value.linkedin,
                                "tiktok" to form.value.tiktok,
                                "telegram" to form.value.telegram
                            )
                                .filter { (_, value) -> value.isNotBlank() }
                                .map { (label, _) -> label.replaceFirstChar { it.uppercase() } }
                                .joinToString(" · ")
                            // The age-band attribute from the overview. It is read only as the
                            // fallback for the private summary when no birthday is entered.
                            val ageOverview = profileOverview.value?.attributes?.firstOrNull { it.id == "dgx_age_band" }
                            // `listOfNotNull` drops every missing part, so the summary lists only
                            // what exists. For example, a phone number with no birthday and a
                            // declined age band gives `"Phone added · Prefer not to say"`.
                            val privateSummary = listOfNotNull(
                                form.value.phone.trim().takeIf { it.isNotEmpty() }?.let {
                                    // Phone and WhatsApp appear only as presence notes. The
                                    // numbers themselves never reach the card text.
                                    t(copyStrings, "mobile.profile.private.has_phone", "Phone added")
                                },
                                form.value.whatsapp.trim().takeIf { it.isNotEmpty() }?.let {
                                    // Same rule as the phone entry: a non-blank trimmed WhatsApp
                                    // value adds a note, not the number.
                                    t(copyStrings, "mobile.profile.private.has_whatsapp", "WhatsApp added")
                                },
                                form.value.birthday.trim().takeIf { it.isNotEmpty() }?.let {
                                    // The elvis operator binds to the birthday entry alone. A
                                    // non-blank birthday therefore always wins, and the age-band
                                    // branches are reached only when the birthday is empty.
                                    t(copyStrings, "mobile.profile.private.has_birthday", "Birthday added")
                                } ?: when {
                                    // Declining is checked first, so a declined age band shows the
                                    // prefer-not text even if the overview also carries a summary.
                                    ageOverview?.declined == true -> t(
                                        copyStrings,
                                        "mobile.profile.card.prefer_not",
                                        "Prefer not to say"
                                    )
                                    // A null attribute or a blank summary yields null, which
                                    // removes the age part from the summary entirely.
                                    ageOverview?.summary.isNullOrBlank() -> null
                                    else -> overviewSummaryText(ageOverview) { token, fallback ->
                                        t(copyStrings, token, fallback)
                                    }
                                }
                            ).joinToString(" · ")
                            // The order of this list is the display order of the stack and the
                            // order used by `profileMissingCards`. Each `cardId` is the value
                            // handed to `onOpen` and then stored in `peopleEditorId`. Cards fill
                            // either `value` for one line of text or `choices` for a list, and
                            // `dgxFields` names the overview attribute ids tied to the card. The
                            // private card lists `dgx_age_band` only while no birthday is entered.
                            val aboutCards = listOf(
                                ProfileCardUi(
                                    id = "name",
                                    label = t(copyStrings, "mobile.profile.card.name", "Name"),
                                    value = displayName,
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.name_prompt",
                                        "What people should call you"
                                    )
                                ),
                                ProfileCardUi(
                                    id = "intro",
                                    label = t(copyStrings, "mobile.profile.card.intro", "Intro"),
                                    value = form.value.bio.trim(),
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.intro_prompt",
                                        "A line or two about you"
                                    )
                                ),
                                ProfileCardUi(
                                    id = "location",
                                    label = t(copyStrings, "mobile.profile.card.location", "Where I'm based"),
                                    value = form.value.locationBase.trim(),
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.location_prompt",
                                        "The part of town you call home"
                                    ),
                                    attributeIds = listOf("dgx_location", "dgx_place")
                                ),
                                ProfileCardUi(
                                    id = "work",
                                    label = t(copyStrings, "mobile.profile.card.work", "Work"),
                                    // Job title plus the work-area answer from the overview, if any.
                                    value = listOfNotNull(
                                        form.value.jobTitle.trim().takeIf { it.isNotEmpty() },
                                        profileOverview.value?.attributes?.firstOrNull { it.id == "dgx_work_area" }
                                            ?.let { attribute ->
                                                if (attribute.declined == true) {
                                                    // A declined work-area answer is shown as the
                                                    // prefer-not text instead of its summary.
                                                    t(copyStrings, "mobile.profile.card.prefer_not", "Prefer not to say")
                                                } else {
                                                    // An answered work area is kept only when its
                                                    // summary text is non-blank; otherwise
                                                    // `listOfNotNull` drops it. For example, job title
                                                    // `"Nurse"` with summary `"Healthcare"` gives
                                                    // `"Nurse · Healthcare"`, and job title alone gives
                                                    // `"Nurse"`.
                                                    overviewSummaryText(attribute) { token, fallback ->
                                                        t(copyStrings, token, fallback)
                                                    }.takeIf { it.isNotBlank() }
                                                }
                                            }
                                    ).joinToString(" · "),
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.work_prompt",
                                        "What you do with your days"
                                    ),
                                    attributeIds = listOf("dgx_work_area")
                                ),
                                ProfileCardUi(
                                    id = "gender",
                                    label = t(copyStrings, "mobile.profile.card.gender", "Gender"),
                                    value = genderValue,
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.gender_prompt",
                                        "Used for same-gender comfort, never shown"
                                    ),
                                    tags = listOf(privatePreset),
                                    attributeIds = listOf("dgx_gender")
                                ),
                                ProfileCardUi(
                                    id = "lifestage",
                                    label = t(copyStrings, "mobile.profile.card.lifestage", "Life stage"),
                                    value = matchStyleSummary(
                                        listOf(MATCH_LIFE_STAGE_FIELD),
                                        mapOf("life_stage" to form.value.lifeStage.ifBlank { null }),
                                        copyStrings
                                    ),
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.lifestage_prompt",
                                        "Roughly where you are in life"
                                    ),
                                    tags = listOf(privatePreset),
                                    attributeIds = listOf("dgx_life_stage")
                                ),
                                ProfileCardUi(
                                    id = "nationality",
                                    label = t(copyStrings, "mobile.profile.card.nationality", "Nationality"),
                                    value = form.value.nationality.trim(),
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.nationality_prompt",
                                        "Where you are from"
                                    ),
                                    attributeIds = listOf("dgx_nationality")
                                ),
                                ProfileCardUi(
                                    id = "languages",
                                    label = t(copyStrings, "mobile.profile.languages_section", "Languages"),
                                    chips = languagesValue,
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.languages_prompt",
                                        "The languages you are happy to meet in"
                                    ),
                                    attributeIds = listOf("dgx_languages")
                                ),
                                ProfileCardUi(
                                    id = "goals",
                                    label = t(copyStrings, "mobile.profile.card.goals", "What I hope to find"),
                                    chips = textCatalogLabels(form.value.communityGoals, GOAL_OPTIONS, "goal", copyStrings),
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.goals_prompt",
                                        "What you hope to find in the Spotka community"
                                    ),
                                    attributeIds = listOf("dgx_goal")
                                ),
                                ProfileCardUi(
                                    id = "food",
                                    label = t(copyStrings, "mobile.profile.subhead.food", "Food"),
                                    chips = foodValues,
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.food_prompt",
                                        "Anything a host should know about what you eat"
                                    ),
                                    attributeIds = listOf("dgx_diet")
                                ),
                                ProfileCardUi(
                                    id = "allergies",
                                    label = t(copyStrings, "mobile.profile.allergies_section", "Allergies"),
                                    chips = healthAllergyValues,
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.allergies_prompt",
                                        "Anything you need a host to avoid"
                                    ),
                                    attributeIds = listOf("dgx_allergies")
                                ),
                                ProfileCardUi(
                                    id = "musicfitness",
                                    label = t(
                                        copyStrings,
                                        "mobile.profile.disclosure.music_fitness",
                                        "Music and movement"
                                    ),
                                    chips = textCatalogLabels(
                                        form.value.musicalPreferences,
                                        MUSIC_OPTIONS,
                                        "music",
                                        copyStrings
                                    ) + textCatalogLabels(
                                        form.value.fitnessPreferences,
                                        MOVEMENT_OPTIONS,
                                        "movement",
                                        copyStrings
                                    ),
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.musicfitness_prompt",
                                        "What you listen to and how you move"
                                    ),
                                    tags = listOf(privatePreset),
                                    attributeIds = listOf("dgx_music", "dgx_movement")
                                ),
                                ProfileCardUi(
                                    id = "social",
                                    label = t(copyStrings, "mobile.profile.disclosure.social", "Social accounts"),
                                    value = socialSummary,
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.social_prompt",
                                        "Optional. Never shown on your public page"
                                    ),
                                    tags = listOf(socialPreset)
                                ),
                                ProfileCardUi(
                                    id = "private",
                                    label = t(copyStrings, "mobile.profile.disclosure.private", "Private details"),
                                    value = privateSummary,
                                    prompt = t(
                                        copyStrings,
                                        "mobile.profile.card.private_prompt",
                                        "Birthday and how we reach you"
                                    ),
                                    tags = listOf(privatePreset),
                                    attributeIds = if (form.value.birthday.isNotBlank()) emptyList() else listOf("dgx_age_band")
                                )
                            )
                            // The overview's next-up items reduced to a set of attribute ids.
                            // Items without an id are skipped, duplicates collapse, and a missing
                            // overview gives an empty set.
                            val nextCards = profileOverview.value?.next_up.orEmpty()
                                .mapNotNull { it.attribute_id }
                                .toSet()
                            // Section header with the answered count and the missing-cards preview.
                            ProfileSectionSummary(
                                title = t(copyStrings, "mobile.profile.group.about", "About you"),
                                icon = Icons.Filled.Badge,
                                count = ProfileStrength.surfaceCount(profileOverview.value?.counts, "demographix"),
                                countLabel = { done, total ->
                                    t(
                                        copyStrings,
                                        "mobile.profile.section_count",
                                        "{done} of {total}",
                                        mapOf(
                                            "done" to done.toString(),
                                            "total" to total.toString()
                                        )
                                    )
                                },
                                missing = profileMissingCards(aboutCards),
                                expanded = aboutExpanded.value,
                                onToggle = { aboutExpanded.value = !aboutExpanded.value },
                                missingText = { list ->
                                    t(copyStrings, "mobile.profile.section.missing_preview", "Missing: {list}", mapOf("list" to list))
                                },
                                toAnswerText = { count ->
                                    t(copyStrings, "mobile.profile.section.to_answer", "{count} to answer", mapOf("count" to count.toString()))
                                }
                            )
                            // While collapsed, only the header is composed. Its count and missing
                            // preview still come from the same `aboutCards`, so they stay current
                            // whether or not the stack is open.
                            if (aboutExpanded.value) {
                                // In `onOpen`, the editor run is cleared before the new card id is
                                // set. Because `clearEditorRun` is also handed `peopleEditorId`,
                                // setting the id afterwards keeps the clear from replacing the
                                // card just chosen. The stack's inner content comes from
                                // `cardStackContent`, built from the auth token, the copy strings
                                // and the shared form state.
                                ProfileCardStack(
                                    cards = aboutCards,
                                    nextCards = nextCards,
                                    nextUpLabel = t(copyStrings, "mobile.profile.next_up", "Next up"),
                                    emptyLabel = t(copyStrings, "mobile.profile.not_answered_yet", "Not answered yet"),
                                    addLabel = t(copyStrings, "mobile.profile.card.add", "Add"),
                                    editLabel = t(copyStrings, "mobile.profile.card.edit", "Edit"),
                                    onOpen = { cardId ->
                                        clearEditorRun(editorRunIds, editorRunIndex, peopleEditorId, editorDraft)
                                        peopleEditorId.value = cardId
                                    },
                                    content = cardStackContent(authToken, copyStrings, form)
                                )
                            }
        }
    }
}
