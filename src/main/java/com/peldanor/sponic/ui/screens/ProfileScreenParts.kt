/*
 * The shared pieces of the profile screen's sections: the option catalogs the "About you" cards
 * label their values from, the text helpers that turn stored values and overview rows into one
 * display line, and the small composables every section draws with (section summary header, card
 * stack, read card, not-answered block, visibility eye, privacy switch row, expander). They hold
 * no state; every write goes to the MutableState holders the caller passes in. All copy is looked
 * up with an English fallback.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

// ---------------------------------------------------------------------------
// Option catalogs
// ---------------------------------------------------------------------------

/** Gender values the profile stores; labels follow the pre-interview choices. */
internal val GENDER_OPTIONS: List<CatalogOption> =
    WIZARD_GENDER_OPTIONS.mapNotNull { option -> option.value?.let { CatalogOption(it, option.label) } }

/** Languages by ISO code; the label is only a fallback, languageDisplayLabel names them. */
internal val LANGUAGE_OPTIONS: List<CatalogOption> = listOf(
    CatalogOption("en", "English"),
    CatalogOption("pl", "Polish"),
    CatalogOption("uk", "Ukrainian"),
    CatalogOption("be", "Belarusian"),
    CatalogOption("ru", "Russian"),
    CatalogOption("de", "German"),
    CatalogOption("fr", "French"),
    CatalogOption("es", "Spanish"),
    CatalogOption("it", "Italian"),
    CatalogOption("pt", "Portuguese"),
)

/** Older spellings of the languages (names instead of codes), lower-cased. */
internal val LANGUAGE_LEGACY: Map<String, String> = mapOf(
    "english" to "en", "angielski" to "en",
    "polish" to "pl", "polski" to "pl",
    "ukrainian" to "uk", "українська" to "uk", "ukraiński" to "uk",
    "belarusian" to "be", "беларуская" to "be",
    "russian" to "ru", "русский" to "ru", "rosyjski" to "ru",
    "german" to "de", "deutsch" to "de", "niemiecki" to "de",
    "french" to "fr", "français" to "fr",
    "spanish" to "es", "español" to "es",
    "italian" to "it", "italiano" to "it",
    "portuguese" to "pt", "português" to "pt",
)

internal val DIETARY_OPTIONS: List<CatalogOption> = listOf(
    CatalogOption("none", "No restrictions"),
    CatalogOption("vegetarian", "Vegetarian"),
    CatalogOption("vegan", "Vegan"),
    CatalogOption("pescatarian", "Pescatarian"),
    CatalogOption("halal", "Halal"),
    CatalogOption("kosher", "Kosher"),
    CatalogOption("gluten_free", "Gluten-free"),
    CatalogOption("lactose_free", "Lactose-free"),
)

internal val DIETARY_LEGACY: Map<String, String> = mapOf(
    "veggie" to "vegetarian",
    "no restrictions" to "none",
    "gluten free" to "gluten_free",
    "lactose free" to "lactose_free",
    "dairy_free" to "lactose_free",
)

internal val ALLERGY_OPTIONS: List<CatalogOption> = listOf(
    CatalogOption("none", "No allergies"),
    CatalogOption("nuts", "Nuts"),
    CatalogOption("peanuts", "Peanuts"),
    CatalogOption("gluten", "Gluten"),
    CatalogOption("dairy", "Dairy"),
    CatalogOption("eggs", "Eggs"),
    CatalogOption("shellfish", "Shellfish"),
    CatalogOption("soy", "Soy"),
)

internal val ALLERGY_LEGACY: Map<String, String> = mapOf(
    "tree nuts" to "nuts",
    "lactose" to "dairy",
    "milk" to "dairy",
    "seafood" to "shellfish",
)

internal val GOAL_OPTIONS: List<CatalogOption> = listOf(
    CatalogOption("friends", "New friends"),
    CatalogOption("activity_partners", "People to do things with"),
    CatalogOption("community", "A community"),
    CatalogOption("networking", "Professional contacts"),
    CatalogOption("explore_city", "Discover the city"),
)

internal val MUSIC_OPTIONS: List<CatalogOption> = listOf(
    CatalogOption("pop", "Pop"),
    CatalogOption("rock", "Rock"),
    CatalogOption("jazz", "Jazz"),
    CatalogOption("classical", "Classical"),
    CatalogOption("electronic", "Electronic"),
    CatalogOption("hip_hop", "Hip hop"),
    CatalogOption("folk", "Folk"),
)

internal val MOVEMENT_OPTIONS: List<CatalogOption> = listOf(
    CatalogOption("walking", "Walking"),
    CatalogOption("running", "Running"),
    CatalogOption("cycling", "Cycling"),
    CatalogOption("yoga", "Yoga"),
    CatalogOption("gym", "Gym"),
    CatalogOption("swimming", "Swimming"),
    CatalogOption("dancing", "Dancing"),
    CatalogOption("team_sports", "Team sports"),
)

/** Legacy gender spellings mapped onto the stored values. */
private val GENDER_LEGACY: Map<String, String> = mapOf(
    "woman" to "female", "f" to "female", "kobieta" to "female",
    "man" to "male", "m" to "male", "mężczyzna" to "male",
    "nonbinary" to "non_binary", "non-binary" to "non_binary",
    "__na__" to "prefer_not", "prefer_not_to_say" to "prefer_not",
)

/** The stored gender in its current spelling ("" when unknown or empty). */
internal fun canonicalGenderValue(gender: String): String =
    normalizeCatalogValue(gender, GENDER_OPTIONS, GENDER_LEGACY).orEmpty()

/** Label of a catalog value, under "mobile.profile.option.<category>.<value>". */
internal fun catalogOptionLabel(
    copyStrings: Map<String, String>,
    category: String,
    value: String,
    fallbackLabel: String,
): String = copyText(copyStrings, "mobile.profile.option.$category.$value", fallback = fallbackLabel)

/**
 * The catalog value [raw] stands for: an exact value, a legacy spelling, or an English label, all
 * compared trimmed and lower-cased; null when it matches none.
 */
internal fun normalizeCatalogValue(
    raw: String,
    options: List<CatalogOption>,
    legacy: Map<String, String>,
): String? {
    val key = raw.trim().lowercase()
    if (key.isEmpty()) return null
    options.firstOrNull { it.value == key }?.let { return it.value }
    legacy[key]?.let { mapped -> options.firstOrNull { it.value == mapped }?.let { return it.value } }
    return options.firstOrNull { it.fallbackLabel.lowercase() == key }?.value
}

/** Each value normalized; values outside the catalog stay as typed. Blanks and repeats drop. */
internal fun normalizeCatalogValues(
    values: List<String>,
    options: List<CatalogOption>,
    legacy: Map<String, String>,
): List<String> =
    values.mapNotNull { value ->
        normalizeCatalogValue(value, options, legacy) ?: value.trim().takeIf { it.isNotEmpty() }
    }.distinct()

/**
 * Labels for a free-text list field ("jazz, Rock; folk"): catalog entries get their label, other
 * entries show as typed.
 */
internal fun textCatalogLabels(
    text: String,
    options: List<CatalogOption>,
    category: String,
    copyStrings: Map<String, String>,
): List<String> =
    text.split(',', ';', '\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { token ->
            normalizeCatalogValue(token, options, emptyMap())
                ?.let { value -> catalogOptionLabel(copyStrings, category, value, options.first { it.value == value }.fallbackLabel) }
                ?: token
        }
        .distinct()

// ---------------------------------------------------------------------------
// Match-style fields (activity_style keys)
// ---------------------------------------------------------------------------

private fun matchField(key: String, label: String, vararg options: Pair<Any, String>) =
    MatchStyleField(key, label, options.map { (value, optionLabel) -> MatchStyleOption(value, optionLabel) })

internal val MATCH_LIFE_STAGE_FIELD: MatchStyleField = matchField(
    "life_stage", "Life stage",
    "student" to "Studying",
    "early_career" to "Starting out at work",
    "established" to "Settled in my work",
    "young_kids" to "Raising young kids",
    "older_kids" to "Kids growing up",
    "retired" to "Retired",
)

/** How an event should feel. */
internal val PROFILE_ENJOY_FIELDS: List<MatchStyleField> = listOf(
    matchField("vibe_indoor_outdoor", "Indoors or outdoors", "indoor" to "Indoors", "outdoor" to "Outdoors", "either" to "Either"),
    matchField("conversation_load_pref", "Talking", "low" to "Little talking", "medium" to "Some talking", "high" to "Lots of talking", "any" to "Any amount of talking"),
    matchField("physical_intensity_pref", "Activity level", "low" to "Relaxed", "moderate" to "Moderate", "high" to "Active", "any" to "Any activity level"),
    matchField("novelty_appetite", "New things", "familiar" to "Familiar things", "mix" to "A mix of old and new", "adventurous" to "New things"),
    matchField("planning_style", "Planning", "spontaneous" to "Spontaneous", "planner" to "Planned ahead", "either" to "Planned or spontaneous"),
    matchField("duration_pref", "Length", "short" to "A couple of hours", "half_day" to "Half a day", "full_day" to "A full day", "any" to "Any length"),
    matchField("alcohol_pref", "Alcohol", "fine" to "Drinks are fine", "prefer_without" to "Rather without alcohol", "never" to "No alcohol"),
)

/** Group size, hosting, travel, budget and company. */
internal val PROFILE_LOGISTICS_FIELDS: List<MatchStyleField> = listOf(
    matchField("group_pref", "Group size", "one_on_one" to "One on one", "small_group" to "Small groups", "either" to "Any group size"),
    matchField("host_appetite", "Hosting", "love_hosting" to "Love hosting", "prefer_joining" to "Rather join", "either" to "Host or join"),
    matchField("max_travel_minutes", "Travel"),
    matchField("cost_tier", "Budget", "free" to "Free", "under_50" to "Under 50 zł", "under_100" to "Under 100 zł", "any" to "Any budget"),
    matchField("gender_comfort", "Company", "any" to "Anyone", "women_only" to "Women only", "men_only" to "Men only", "nonbinary_only" to "Non-binary only"),
)

/**
 * One line from the [style] values of [fields], in field order: each value by its option label
 * (copy "mobile.profile.match_style.<key>.<value>"), travel minutes as "up to N min", unknown
 * values as stored. Missing keys are skipped.
 */
internal fun matchStyleSummary(
    fields: List<MatchStyleField>,
    style: Map<String, Any?>,
    copyStrings: Map<String, String>,
): String =
    fields.mapNotNull { field ->
        val raw = style[field.key] ?: return@mapNotNull null
        val values = (raw as? Collection<*>)?.toList() ?: listOf(raw)
        values.mapNotNull { value ->
            if (value == null) return@mapNotNull null
            if (field.key == "max_travel_minutes") {
                val minutes = (value as? Number)?.toInt() ?: value.toString().toDoubleOrNull()?.toInt()
                    ?: return@mapNotNull null
                return@mapNotNull copyText(
                    copyStrings,
                    "mobile.profile.match_style.max_travel_minutes",
                    mapOf("minutes" to minutes.toString()),
                    "up to {minutes} min away",
                )
            }
            val option = field.options.firstOrNull { it.value.toString() == value.toString() }
            copyText(
                copyStrings,
                "mobile.profile.match_style.${field.key}.$value",
                fallback = option?.fallbackLabel ?: value.toString(),
            )
        }.joinToString(", ").takeIf { it.isNotBlank() }
    }.joinToString(" · ")

// ---------------------------------------------------------------------------
// Overview rows, registry tokens, social targets
// ---------------------------------------------------------------------------

/**
 * One display line for an overview attribute: its summary parts by copy key (label as fallback),
 * else its summary, else its values; "" for null.
 */
internal fun overviewSummaryText(
    attribute: ProfileSyncClient.OverviewAttribute?,
    t: (String, String) -> String,
): String {
    if (attribute == null) return ""
    val parts = attribute.summary_parts.orEmpty().mapNotNull { part ->
        val label = part.label ?: part.value ?: return@mapNotNull null
        val key = part.copy_key
        if (key.isNullOrBlank()) label else t(key, label)
    }.filter { it.isNotBlank() }
    if (parts.isNotEmpty()) return parts.joinToString(", ")
    attribute.summary?.takeIf { it.isNotBlank() }?.let { return it }
    return attribute.values.orEmpty().filter { it.isNotBlank() }.joinToString(", ")
}

/** Display text of a registry token such as "board_games": its copy, else the words spelled out. */
internal fun registryTokenLabel(token: String, t: (String, String) -> String): String {
    val slug = token.trim()
    val spelled = slug.replace('_', ' ').replace('-', ' ').replaceFirstChar { it.uppercase() }
    return if (slug.matches(Regex("[a-z0-9_\\-]+"))) t("mobile.interests.taxonomy.$slug", spelled) else slug
}

/** The chips of an overview attribute: summary parts by label, else its values as tokens. */
internal fun profileAttributeChipLabels(
    attribute: ProfileSyncClient.OverviewAttribute?,
    labelOf: (String, String) -> String,
): List<String> {
    if (attribute == null) return emptyList()
    val parts = attribute.summary_parts.orEmpty()
    if (parts.isNotEmpty()) {
        return parts.mapNotNull { part ->
            val value = part.value ?: return@mapNotNull null
            val key = part.copy_key
            if (key.isNullOrBlank()) registryTokenLabel(value) { k, d -> labelOf(k, part.label ?: d) } else labelOf(key, part.label ?: value)
        }.distinct()
    }
    return attribute.values.orEmpty().map { registryTokenLabel(it, labelOf) }.distinct()
}

/** The "who you want to meet" attributes, in display order. */
internal val PROFILE_SOCIAL_TARGET_IDS: List<String> = listOf(
    "st_meet_kinds",
    "st_age_range",
    "st_gender_mix",
    "st_partner_languages",
    "st_social_energy",
)

/** Label of a social target attribute. */
internal fun socialTargetLabel(id: String, t: (String, String) -> String): String = when (id) {
    "st_meet_kinds" -> t("mobile.profile.social_target.meet_kinds", "Who you'd like to meet")
    "st_age_range" -> t("mobile.profile.social_target.age_range", "Ages you get on with")
    "st_gender_mix" -> t("mobile.profile.social_target.gender_mix", "Mix of people")
    "st_partner_languages" -> t("mobile.profile.social_target.partner_languages", "Languages to meet in")
    "st_social_energy" -> t("mobile.profile.social_target.social_energy", "Your social energy")
    else -> t("mobile.acquire.$id.label", "")
}

// ---------------------------------------------------------------------------
// Editor run, visibility, personal page address
// ---------------------------------------------------------------------------

/**
 * Ends any editor run in progress: the queued card ids and position are dropped, the open editor
 * closes and its unsaved draft is discarded.
 */
internal fun clearEditorRun(
    editorRunIds: MutableState<List<String>>,
    editorRunIndex: MutableIntState,
    peopleEditorId: MutableState<String?>,
    editorDraft: MutableState<ProfileFormState?>,
) {
    editorRunIds.value = emptyList()
    editorRunIndex.intValue = 0
    peopleEditorId.value = null
    editorDraft.value = null
}

/** Details a member can hide from others: (key, English label, copy key). */
internal val PROFILE_VISIBILITY_DETAILS: List<Triple<String, String, String>> = listOf(
    Triple("district", "District", "mobile.profile.visibility.district"),
    Triple("bio", "Intro", "mobile.profile.visibility.bio"),
    Triple("job_title", "Work", "mobile.profile.visibility.job_title"),
    Triple("nationality", "Nationality", "mobile.profile.visibility.nationality"),
    Triple("languages", "Languages", "mobile.profile.visibility.languages"),
    Triple("interests", "Interests", "mobile.profile.visibility.interests"),
)

/** Whether [key] is shown to other members; details are shown until hidden. */
internal fun profileDetailShown(form: ProfileFormState, key: String): Boolean =
    form.profileVisibility[key] ?: true

/**
 * Flips one detail's visibility. The form as it was is kept in [visibilityBeforeChange] until the
 * change is saved, so a failed save can put it back.
 */
internal fun setProfileDetailVisibility(
    form: MutableState<ProfileFormState>,
    visibilityBeforeChange: MutableState<ProfileFormState?>,
    key: String,
) {
    val current = form.value
    visibilityBeforeChange.value = current
    form.value = current.copy(
        profileVisibility = current.profileVisibility + (key to !profileDetailShown(current, key)),
    )
}

private const val PERSONAL_URL_PREFIX = "sponic.example/m/"

/** True when [input] holds characters a page address cannot keep (anything but letters, digits, -). */
internal fun personalUrlInputHasRejectedChars(input: String): Boolean =
    input.trim().removePrefix("https://").removePrefix("http://").removePrefix("www.").removePrefix(PERSONAL_URL_PREFIX)
        .any { !((it in 'a'..'z') || (it in 'A'..'Z') || it.isDigit() || it == '-' || it == ' ' || it == '_') }

/**
 * The page address part of [input]: a pasted full address loses its prefix, letters are
 * lower-cased, spaces and underscores become hyphens and other characters drop. While [typing], a
 * trailing hyphen is kept so the next word can follow; otherwise hyphens at either end go too.
 */
internal fun normalizePersonalUrlInput(input: String, typing: Boolean = false): String {
    val bare = input.trim()
        .removePrefix("https://").removePrefix("http://").removePrefix("www.")
        .removePrefix(PERSONAL_URL_PREFIX)
    val cleaned = bare.lowercase()
        .map { if (it == ' ' || it == '_') '-' else it }
        .filter { (it in 'a'..'z') || it.isDigit() || it == '-' }
        .joinToString("")
        .replace(Regex("-{2,}"), "-")
        .trimStart('-')
    return if (typing) cleaned else cleaned.trimEnd('-')
}

// ---------------------------------------------------------------------------
// Section pieces
// ---------------------------------------------------------------------------

/** The cards of [cards] that hold no answer yet, for the section header's preview. */
internal fun profileMissingCards(cards: List<ProfileCardUi>): List<ProfileCardUi> =
    cards.filter { it.value.isBlank() && it.chips.isEmpty() }

/**
 * A section's header: icon, title, the "done of total" count when known, and while collapsed a
 * one-line preview of the missing cards. Tapping it expands or collapses the section.
 */
@Composable
internal fun ProfileSectionSummary(
    title: String,
    icon: ImageVector,
    count: Pair<Int, Int>?,
    countLabel: (Int, Int) -> String,
    missing: List<ProfileCardUi>,
    expanded: Boolean,
    onToggle: () -> Unit,
    missingText: (String) -> String,
    toAnswerText: (Int) -> String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .testTag(ProfileTestTags.section(title)),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(SponicaSpacing.step2))
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            count?.let { (done, total) ->
                Text(
                    countLabel(done, total),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
        }
        if (!expanded && missing.isNotEmpty()) {
            Text(
                missingText(missing.take(3).joinToString(", ") { it.label }),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            Text(
                toAnswerText(missing.size),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * The body of one card in a stack: its value line or chips, then its privacy badges. Editing
 * needs a session, so without [authToken] the card only reads.
 */
internal fun cardStackContent(
    authToken: String?,
    copyStrings: Map<String, String>,
    form: MutableState<ProfileFormState>,
): @Composable (ProfileCardUi) -> Unit = { card ->
    ProfileCardBody(card)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileCardBody(card: ProfileCardUi) {
    if (card.value.isNotBlank()) {
        Text(card.value, style = MaterialTheme.typography.bodyMedium)
    }
    if (card.chips.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
            card.chips.forEach { chip -> AssistChip(onClick = {}, label = { Text(chip) }) }
        }
    }
    if (card.tags.isNotEmpty()) {
        Text(
            card.tags.joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The cards of a section, in order. An answered card shows its body and Edit; an empty one its
 * prompt and Add. A card is marked next up when it or one of its attributes is in [nextCards].
 */
@Composable
internal fun ProfileCardStack(
    cards: List<ProfileCardUi>,
    nextCards: Set<String>,
    nextUpLabel: String,
    emptyLabel: String,
    addLabel: String,
    editLabel: String,
    onOpen: (String) -> Unit,
    content: @Composable (ProfileCardUi) -> Unit = { ProfileCardBody(it) },
) {
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
        cards.forEach { card ->
            val answered = card.value.isNotBlank() || card.chips.isNotEmpty()
            val nextUp = !answered && (card.id in nextCards || card.attributeIds.any { it in nextCards })
            Card(
                modifier = Modifier.fillMaxWidth().testTag("profile.card.${card.id}"),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Column(
                    modifier = Modifier.padding(SponicaSpacing.step3),
                    verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(card.label, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        if (nextUp) NextUpBadge(nextUpLabel)
                        TextButton(onClick = { onOpen(card.id) }) { Text(if (answered) editLabel else addLabel) }
                    }
                    if (answered) {
                        content(card)
                    } else {
                        Text(emptyLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(card.prompt, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun NextUpBadge(label: String) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = SponicaSpacing.step2, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A read-only card of one answer: title, the answer ([values] as chips or [summary] as a line, or
 * [hint] while empty), its badges, and Add/Edit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProfileReadCard(
    title: String,
    values: List<String> = emptyList(),
    summary: String = "",
    hint: String,
    badges: List<String>,
    nextUp: Boolean,
    nextUpLabel: String,
    addLabel: String,
    editLabel: String,
    onEdit: () -> Unit,
) {
    val shown = values.filter { it.isNotBlank() }
    val answered = shown.isNotEmpty() || summary.isNotBlank()
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.padding(SponicaSpacing.step3),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                if (nextUp) NextUpBadge(nextUpLabel)
                TextButton(onClick = onEdit) { Text(if (answered) editLabel else addLabel) }
            }
            when {
                shown.isNotEmpty() -> FlowRow(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
                    shown.forEach { AssistChip(onClick = onEdit, label = { Text(it) }) }
                }
                summary.isNotBlank() -> Text(summary, style = MaterialTheme.typography.bodyMedium)
                else -> Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (badges.isNotEmpty()) {
                Text(
                    badges.joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** The attributes without an answer, each with a button that opens its editor. */
@Composable
internal fun ProfileNotAnsweredBlock(
    attributes: List<Pair<String, String>>,
    label: String,
    onAnswerNow: (String) -> Unit,
) {
    if (attributes.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        attributes.forEach { (id, attributeLabel) ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onAnswerNow(id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(attributeLabel, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { onAnswerNow(id) }) { Text("+") }
            }
        }
    }
}

/**
 * The eye beside one detail: open while the detail is shown. [enabled] is false while an earlier
 * change is still saving.
 */
@Composable
internal fun ProfileVisibilityEye(
    key: String,
    accessibilityName: String,
    shown: Boolean,
    copyStrings: Map<String, String>,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val state = if (shown) {
        copyText(copyStrings, "mobile.profile.visibility.shown", fallback = "Shown to members")
    } else {
        copyText(copyStrings, "mobile.profile.visibility.hidden", fallback = "Hidden from members")
    }
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .testTag("profile.visibility.$key")
            .semantics { contentDescription = "$accessibilityName: $state" },
    ) {
        Icon(if (shown) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, contentDescription = null)
    }
}

/** A privacy switch with its explanation, and a short "Saved" note right after it saved. */
@Composable
internal fun PrivacySettingsSwitchRow(
    title: String,
    blurb: String,
    isChecked: Boolean,
    savedJustNow: Boolean,
    copyStrings: Map<String, String>,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(blurb, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (savedJustNow) {
                Text(
                    copyText(copyStrings, "mobile.profile.privacy.saved", fallback = "Saved"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Switch(checked = isChecked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** The eye icon of the header's district row. */
@Composable
internal fun DistrictEyeContent(showDistrictToMembers: Boolean, copyStrings: Map<String, String>) {
    Icon(
        if (showDistrictToMembers) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = if (showDistrictToMembers) {
            copyText(copyStrings, "mobile.profile.district.hide", fallback = "Hide your district from members")
        } else {
            copyText(copyStrings, "mobile.profile.district.show", fallback = "Show your district to members")
        },
        modifier = Modifier.size(18.dp),
    )
}

/** A titled row that shows [content] below it while open; it starts closed. */
@Composable
internal fun ExpandableBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    val open = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { open.value = !open.value }.padding(vertical = SponicaSpacing.step2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
            Icon(if (open.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
        }
        if (open.value) content()
    }
}

/**
 * How the member looks in invitation images: a description they write, saved with the profile,
 * and the status of the last generated look.
 */
@Composable
internal fun InviteAppearanceContent(copyStrings: Map<String, String>, formState: MutableState<ProfileFormState>) {
    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
        OutlinedTextField(
            value = formState.value.inviteAppearanceDescription,
            onValueChange = { formState.value = formState.value.copy(inviteAppearanceDescription = it.take(400)) },
            modifier = Modifier.fillMaxWidth().testTag("profile.invite_appearance"),
            label = {
                Text(copyText(copyStrings, "mobile.profile.invite_appearance.label", fallback = "How you look"))
            },
            placeholder = {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.profile.invite_appearance.placeholder",
                        fallback = "For example: curly dark hair, glasses, usually in a green jacket",
                    ),
                )
            },
            minLines = 2,
        )
        val status = formState.value.inviteAppearanceStatus
        if (status.isNotBlank()) {
            Text(
                copyText(copyStrings, "mobile.profile.invite_appearance.status.$status", fallback = status),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
