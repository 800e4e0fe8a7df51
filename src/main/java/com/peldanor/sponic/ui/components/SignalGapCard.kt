/*
 * Builds the home-feed card that either asks the member to pick interests from server-supplied
 * chips or invites them to talk to Fern, and holds the lookup tables and helpers that sort
 * interest slugs into groups, families, labels and colour pairs. SignalGapCard reads a SignalGap
 * and chooses a variant. In the chip variant it turns each chip into a picker option, keeps the
 * picked slugs in local state and hands them to onSaveInterests. InterestChoice colours one cell
 * through interestFamily and interestFamilyPalette. CustomInterestEntry collects free text and
 * sends it to a suspend callback such as persistCustomInterest, which posts the text as a wish and
 * turns the outcome into a message.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SignalGap
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaControlSize
import com.peldanor.sponic.ui.theme.SponicaDesignTokens
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/**
 * Passed as the picker's maximum, so a selection can never realistically reach the cap and the
 * card sets no practical limit on picks.
 */
private const val SIGNAL_GAP_MAX_CHIPS = Int.MAX_VALUE
/**
 * Display order of the category groups; it matches the keys of INTEREST_GROUP_SLUGS, with "other"
 * last.
 */
internal val interestGroupOrder = listOf(
    "active", "nature", "culture", "food_drink", "entertainment", "learning", "social", "wellness", "other",
)
/**
 * A linked map keeps insertion order, so interestCategory checks the groups in this order and the
 * first group that lists a slug wins. "other" has no slugs, so a slug lookup never returns it and
 * it is reached only as the fallback.
 */
private val INTEREST_GROUP_SLUGS = linkedMapOf(
    "active" to setOf("climbing_bouldering", "cycling", "dancing", "fitness_gym", "golf", "racquet_sports", "running", "skating_rollerblading", "sports_playing", "swimming", "water_sports", "winter_sports"),
    "nature" to setOf("botanical_gardens", "day_trips", "parks_walks", "plant_gardening", "viewpoints"),
    "culture" to setOf("art_museums", "cinema_film", "city_exploration", "festivals", "history_museums", "interactive_museums", "live_music", "photography", "science_interactive", "theatre_performance"),
    "food_drink" to setOf("breakfast_brunch", "culinary_workshops", "food_dining", "nightlife_bars", "street_food", "tastings"),
    "entertainment" to setOf("active_play", "board_games", "comedy_improv", "escape_rooms", "karaoke", "sports_spectating"),
    "learning" to setOf("book_clubs", "crafts_handmade", "creative_workshops", "drawing_painting", "language_exchange", "music_making", "tech_maker"),
    "social" to setOf("coworking", "dog_walking", "networking", "thrifting_markets", "women_circles"),
    "wellness" to setOf("mindfulness", "sauna", "wellness_spa"),
    "other" to emptySet<String>(),
)
/**
 * Display order of the families; "other" has no entry in INTEREST_FAMILY_SLUGS, so no slug
 * resolves to it directly.
 */
internal val interestFamilyOrder = listOf("music", "culture", "career", "outdoors", "making", "games", "food", "sport", "other")
/**
 * Families cut across the groups. "sport", for example, also holds the wellness slugs "sauna" and
 * "mindfulness".
 */
private val INTEREST_FAMILY_SLUGS: Map<String, List<String>> = mapOf(
    "music" to listOf("live_music", "nightlife_bars", "dancing", "festivals", "karaoke", "music_making"),
    "culture" to listOf("art_museums", "history_museums", "interactive_museums", "science_interactive", "theatre_performance", "cinema_film", "comedy_improv", "book_clubs"),
    "career" to listOf("networking", "tech_maker", "coworking", "language_exchange"),
    "outdoors" to listOf("parks_walks", "city_exploration", "day_trips", "viewpoints", "botanical_gardens", "plant_gardening", "dog_walking"),
    "making" to listOf("creative_workshops", "crafts_handmade", "drawing_painting", "photography", "thrifting_markets"),
    "games" to listOf("board_games", "escape_rooms", "active_play"),
    "food" to listOf("food_dining", "breakfast_brunch", "street_food", "tastings", "culinary_workshops"),
    "sport" to listOf("fitness_gym", "running", "cycling", "climbing_bouldering", "racquet_sports", "swimming", "skating_rollerblading", "winter_sports", "sports_playing", "sports_spectating", "golf", "water_sports", "mindfulness", "sauna", "wellness_spa", "women_circles"),
)
/**
 * Inverts INTEREST_FAMILY_SLUGS into slug → family. toMap keeps the last pair for a repeated key,
 * and each slug is listed once here, so no entry is lost.
 */
private val INTEREST_FAMILY_OF_SLUG: Map<String, String> = INTEREST_FAMILY_SLUGS.flatMap { (family, slugs) -> slugs.map { it to family } }.toMap()
/**
 * Used when a slug is null or absent from INTEREST_FAMILY_OF_SLUG, so an unknown slug still lands
 * in its group's family.
 */
private val INTEREST_FAMILY_OF_GROUP = mapOf(
    "active" to "sport",
    "wellness" to "sport",
    "nature" to "outdoors",
    "culture" to "culture",
    "food_drink" to "food",
    "entertainment" to "games",
    "learning" to "making",
    "social" to "career",
    "other" to "other",
)
/**
 * Maps each family to a group whose palette it borrows. "music" takes the "wellness" colours, and
 * "other" falls through to the default pair in interestPalette.
 */
private val INTEREST_FAMILY_COLOR_GROUP = mapOf(
    "music" to "wellness",
    "culture" to "culture",
    "career" to "social",
    "outdoors" to "nature",
    "making" to "learning",
    "games" to "entertainment",
    "food" to "food_drink",
    "sport" to "active",
    "other" to "other",
)
/**
 * "other" has no entry, so interestFamilyName returns "More" for it and interestFamilyNameKey
 * points it at the group-level key.
 */
private val INTEREST_FAMILY_NAMES = mapOf(
    "music" to "Music & nightlife",
    "culture" to "Arts & culture",
    "career" to "Career",
    "outdoors" to "Outdoors & nature",
    "making" to "Workshops & crafts",
    "games" to "Games",
    "food" to "Food & drink",
    "sport" to "Sport & wellbeing",
)
/**
 * "other" has no entry, so its description is empty and its description key is null.
 */
private val INTEREST_FAMILY_DESCRIPTIONS = mapOf(
    "music" to "Concerts, clubs, bars and dancing.",
    "culture" to "Find something worth talking about.",
    "career" to "Networking, tech workshops, coworking and languages.",
    "outdoors" to "Parks, city walks, day trips and gardens.",
    "making" to "Pottery, crafts, drawing and photography.",
    "games" to "Board games, escape rooms and active play.",
    "food" to "Good company, around a table.",
    "sport" to "Play, watch, train, or slow down at the spa.",
)

/**
 * Decides whether the server's personalised prompt is in the same base language as the UI. A
 * prompt that carries no language is always accepted.
 */
internal fun signalGapPromptMatchesUi(
    promptLanguage: String?,
    uiLanguageCode: String,
): Boolean {
    // Keeps only the base language tag, so "pt-BR" and "pt_PT" both become "pt". An empty result
    // counts as having no language.
    val prompt = promptLanguage
        ?.substringBefore('-')
        ?.substringBefore('_')
        ?.lowercase()
        ?.takeIf { it.isNotBlank() }
    if (prompt == null) return true
    // A blank UI code is treated as "en", so an English prompt still shows when no UI language is
    // known.
    val ui = uiLanguageCode
        .substringBefore('-')
        .substringBefore('_')
        .lowercase()
        .ifBlank { "en" }
    // Example: prompt "de_AT" against UI "DE-de" gives "de" == "de", so the result is true; "en"
    // against "fr" gives false.
    return prompt == ui
}

/**
 * Returns without drawing anything when signalGap is null. While saving is true, the save button
 * and both Fern rows are disabled, so the host can block repeat taps until the save completes.
 */
@Composable
fun SignalGapCard(
    signalGap: SignalGap?,
    copyStrings: Map<String, String>,
    fernAvatarUrl: String?,
    saving: Boolean = false,
    uiLanguageCode: String = "en",
    onSaveInterests: (List<String>) -> Unit,
    onTalkToFern: () -> Unit,
    onAddCustomInterest: (suspend (String) -> String?)? = null,
    modifier: Modifier = Modifier,
) {
    if (signalGap == null) return
    // Chips with a blank slug are dropped. If that leaves none, the card falls back to the voice
    // variant.
    val chipOptions = signalGap.chip_options.orEmpty().filter { it.slug.isNotBlank() }
    // Chip options switch the card to the interest picker; otherwise it asks for a chat with Fern.
    val isChipVariant = chipOptions.isNotEmpty()
    // Keyed on signalGap, so the picks reset to empty whenever a SignalGap that is not equal to
    // the previous one arrives.
    val selected = remember(signalGap) { mutableStateOf(emptySet<String>()) }

    val title = if (isChipVariant)
        copyText(copyStrings, "mobile.signal_gap.interests.title", fallback = "What are you into?")
    else
        copyText(copyStrings, "mobile.signal_gap.voice.title", fallback = "Tell Fern a bit more")
    // A prompt made only of whitespace counts as no prompt.
    val personalizedPrompt = signalGap.prompt?.trim()?.takeIf { it.isNotEmpty() }
    // The personalised prompt is used only in the voice variant, and only when its language
    // matches the UI; otherwise the generic copy is shown.
    val usePersonalizedPrompt = !isChipVariant &&
        personalizedPrompt != null &&
        signalGapPromptMatchesUi(signalGap.prompt_language, uiLanguageCode)
    val body = when {
        isChipVariant -> copyText(copyStrings, "mobile.signal_gap.interests.body", fallback = "Pick a few and Fern will start suggesting real plans.")
        // The non-null assertion holds because usePersonalizedPrompt is true only when
        // personalizedPrompt is non-null.
        usePersonalizedPrompt -> personalizedPrompt!!
        else -> copyText(copyStrings, "mobile.signal_gap.voice.body", fallback = "A short chat helps Fern suggest better plans and people for you.")
    }
    // Segments are built only for a personalised prompt. Segments with null or empty text are
    // skipped, and if none remain the value is null.
    val bodySegments = if (isChipVariant || !usePersonalizedPrompt) {
        null
    } else {
        signalGap.prompt_segments
            ?.mapNotNull { seg -> seg.text?.takeIf { it.isNotEmpty() }?.let { ProfileReflectionSegment(it, seg.emphasized) } }
            ?.takeIf { it.isNotEmpty() }
    }
    val fernHint = copyText(copyStrings, "mobile.signal_gap.fern_hint", fallback = "Tap Fern to talk instead")

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (isChipVariant) {
                Text(
                    text = body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                ProfileReflectionText(
                    plainOrMarked = body,
                    segments = bodySegments,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            if (isChipVariant) {
                // A chip's label comes from the copy table under its copy_key, falling back to the
                // server label and then to the slug itself.
                val options = chipOptions.map { chip ->
                    interestPickerOption(
                        slug = chip.slug,
                        label = copyText(copyStrings, chip.copy_key ?: "", fallback = chip.label ?: chip.slug),
                        group = chip.category_group,
                    )
                }
                // The editor scope is "signal_gap#" followed by the slugs joined with "|"; for
                // chips running and sauna it is "signal_gap#running|sauna".
                InterestPicker(
                    size = InterestPickerSize.Card,
                    options = options,
                    selected = selected.value,
                    onToggle = { slug -> selected.value = toggleInterestPick(selected.value, slug, max = SIGNAL_GAP_MAX_CHIPS) },
                    copyStrings = copyStrings,
                    maxSelection = SIGNAL_GAP_MAX_CHIPS,
                    enabled = !saving,
                    onAddCustomInterest = onAddCustomInterest,
                    customGoalKey = "signal_gap#" + chipOptions.joinToString("|") { it.slug },
                )
                HorizontalDivider()
                // The save button is enabled only with at least one pick and no save in progress.
                // It passes the picks as a list in the set's iteration order.
                SponicaPrimaryButton(
                    onClick = { onSaveInterests(selected.value.toList()) },
                    enabled = selected.value.isNotEmpty() && !saving,
                    modifier = Modifier.padding(top = SponicaSpacing.step4),
                    shape = SponicShapes.button,
                ) {
                    SignalGapCardSaveLabel(copyStrings)
                }
                // Fern tap-to-talk row below the divider.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { role = Role.Button }
                        .clickable(enabled = !saving, onClick = onTalkToFern)
                        .padding(vertical = SponicaSpacing.step1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Secondary Fern row in the chip variant, with a smaller 36 dp avatar than the
                    // voice variant's 44 dp.
                    MemberAvatar(avatarUrl = fernAvatarUrl, name = "Fern", size = 36)
                    Spacer(modifier = Modifier.width(SponicaSpacing.step3))
                    Text(
                        text = fernHint,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // Voice variant: the Fern row is the primary action.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { role = Role.Button }
                        .clickable(enabled = !saving, onClick = onTalkToFern)
                        .padding(vertical = SponicaSpacing.step1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Larger avatar, because here this row is the card's only action.
                    MemberAvatar(avatarUrl = fernAvatarUrl, name = "Fern", size = 44)
                    Spacer(modifier = Modifier.width(14.dp))
                    // The weight lets the text column take the row's remaining width beside the
                    // avatar.
                    Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                        Text(
                            text = copyText(copyStrings, "mobile.signal_gap.voice.cta", fallback = "Talk to Fern"),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = fernHint,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps a slug or group name to a palette category.
 */
internal fun interestCategory(slug: String, group: String? = null): String {
    // An explicit group wins only when it is a known group key, so an unknown group name falls
    // back to looking up the slug.
    if (group != null && group in INTEREST_GROUP_SLUGS) return group
    // Example: ("running", null) scans the groups in order and returns "active"; ("x", "bogus")
    // matches nothing and returns "other".
    return INTEREST_GROUP_SLUGS.entries.firstOrNull { slug in it.value }?.key ?: "other"
}

/**
 * Builds the map on each call and returns "More" for "other" or any unknown group.
 */
internal fun interestCategoryLabel(group: String): String = mapOf(
    "active" to "Sport & movement",
    "nature" to "Nature",
    "culture" to "Culture",
    "food_drink" to "Food & drink",
    "entertainment" to "Fun & games",
    "learning" to "Learning & making",
    "social" to "Meeting people",
    "wellness" to "Wellness",
)[group] ?: "More"

/**
 * Returns a (wash, deep) pair. InterestChoice uses the first colour when a cell is unselected and
 * the second when it is selected; any group not listed gets the default pair.
 */
internal fun interestPalette(group: String): Pair<Color, Color> = when (group) {
    "active" -> Color(0xFFE1EAD9) to Color(0xFFAEBFA5)
    "nature" -> Color(0xFFD8ECE6) to Color(0xFF98BBB0)
    "social" -> Color(0xFFF2DCE7) to Color(0xFFC79DAF)
    "wellness" -> Color(0xFFDFE3FA) to Color(0xFFA0AACB)
    "food_drink" -> Color(0xFFEEE3BD) to Color(0xFFBFAD71)
    "entertainment" -> Color(0xFFDCE8F3) to Color(0xFF98B1C9)
    "culture" -> Color(0xFFE6DEF1) to Color(0xFFB3A0CA)
    "learning" -> Color(0xFFF2DFD2) to Color(0xFFCAA48E)
    else -> Color(0xFFE1E5ED) to Color(0xFFA3ADBF)
}

/**
 * The slug is checked before the group. Example: ("social", "live_music") gives "music",
 * ("nature", "unknown_slug") falls back to "outdoors", and an unknown group with no slug match
 * gives "other".
 */
internal fun interestFamily(group: String, slug: String? = null): String =
    if (slug != null) INTEREST_FAMILY_OF_SLUG[slug] ?: INTEREST_FAMILY_OF_GROUP[group] ?: "other"
    else INTEREST_FAMILY_OF_GROUP[group] ?: "other"

internal fun interestFamilyColorGroup(family: String): String = INTEREST_FAMILY_COLOR_GROUP[family] ?: "other"

/**
 * Families without a display name, including "other", share the group-level "other" copy key.
 */
internal fun interestFamilyNameKey(family: String): String =
    if (family in INTEREST_FAMILY_NAMES) "mobile.interests.family.$family" else "mobile.interests.group.other"

/**
 * Returns null rather than a key when there is no description, so callers can skip the line.
 */
internal fun interestFamilyDescriptionKey(family: String): String? =
    if (family in INTEREST_FAMILY_DESCRIPTIONS) "mobile.interests.family.$family.desc" else null

internal fun interestFamilyName(family: String): String = INTEREST_FAMILY_NAMES[family] ?: "More"

internal fun interestFamilyDescription(family: String): String = INTEREST_FAMILY_DESCRIPTIONS[family].orEmpty()

/**
 * Two steps, family → colour group → palette; "music", for example, resolves to the "wellness"
 * pair.
 */
internal fun interestFamilyPalette(family: String): Pair<Color, Color> =
    interestPalette(interestFamilyColorGroup(family))

/**
 * Unselected = category wash, selected = category deep. Without onClick the
 * cell is a plain Surface; otherwise it renders as a FilterChip with the label
 * at bodyLarge. Both are at least 52dp tall.
 */
@Composable
internal fun InterestChoice(
    label: String,
    group: String,
    selected: Boolean,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    slug: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // The colour is chosen by family, so one slug keeps the same colour whichever group the caller
    // passes.
    val palette = interestFamilyPalette(interestFamily(group, slug))
    // With no click handler, the cell ignores enabled and fullWidth; CustomInterestEntry relies on
    // this to list its added entries as fixed, already-selected cells.
    if (onClick == null) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (selected) palette.second else palette.first,
            modifier = Modifier.heightIn(min = 52.dp),
        ) {
            Text(
                text = (if (selected) "✓ " else "") + label,
                style = MaterialTheme.typography.bodyLarge,
                color = SponicaDesignTokens.LightOnSurface,
                modifier = Modifier.padding(SponicaSpacing.step3),
            )
        }
    } else {
        FilterChip(
            selected = selected,
            onClick = onClick,
            modifier = (if (fullWidth) Modifier.fillMaxWidth() else Modifier)
                .heightIn(min = 52.dp),
            enabled = enabled,
            label = {
                Text(
                    text = (if (selected) "✓ " else "") + label,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = palette.first,
                labelColor = SponicaDesignTokens.LightOnSurface,
                selectedContainerColor = palette.second,
                selectedLabelColor = SponicaDesignTokens.LightOnSurface,
            ),
        )
    }
}
/**
 * Inline free-text add: a text field plus an add button, listing the entries
 * added so far above them.
 */
@Composable
internal fun CustomInterestEntry(
    copyStrings: Map<String, String>,
    add: suspend (String) -> String?,
    enabled: Boolean = true,
) {
    // Only the draft survives recreation through the saved state; busy, error and the added list
    // start over.
    val draft = rememberSaveable { mutableStateOf("") }
    // While busy is true, the field and button are disabled, so one entry cannot be sent twice at
    // once.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Entries listed here are only those added through this instance, shown as selected "other"
    // cells.
    val added = remember { mutableStateOf(emptyList<String>()) }
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2), modifier = Modifier.fillMaxWidth()) {
        // Entries appear in the order they were added, above the text field.
        added.value.forEach { label ->
            InterestChoice(label = label, group = "other", selected = true, enabled = false)
        }
        // Input is cut to 200 characters, and any change clears the last error.
        OutlinedTextField(
            value = draft.value,
            onValueChange = {
                draft.value = it.take(200)
                error.value = null
            },
            enabled = enabled && !busy.value,
            label = {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.profile.wishes.add_placeholder",
                        fallback = "Something you'd love to do, e.g. learn to sail",
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The button is enabled only when the draft is not blank, and the text is trimmed before
        // sending, so leading and trailing spaces never reach add.
        Button(
            onClick = {
                val trimmed = draft.value.trim()
                busy.value = true
                error.value = null
                scope.launch {
                    // The add callback's contract is null for success and a message for failure,
                    // the same shape persistCustomInterest returns.
                    when (val result = add(trimmed)) {
                        // On success the trimmed text is listed and the field is cleared.
                        null -> {
                            added.value = added.value + trimmed
                            draft.value = ""
                            busy.value = false
                        }
                        else -> {
                            // On failure the draft is kept so the member can edit it and retry.
                            error.value = result
                            busy.value = false
                        }
                    }
                }
            },
            enabled = enabled && !busy.value && draft.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth().heightIn(min = SponicaControlSize.LgHeight),
        ) {
            // The label swaps to the saving text while a request is in flight.
            val busyNow = busy.value
            Text(
                copyText(
                    copyStrings,
                    if (busyNow) "mobile.common.saving" else "mobile.profile.wishes.add",
                    fallback = if (busyNow) "Saving…" else "Add",
                ),
            )
        }
        // The error shows below the button until the next edit or the next send.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Submits one custom interest as a wish. Returns null on success, a localized
 * message on failure. Retries once with a refreshed token on an auth failure.
 */
internal suspend fun persistCustomInterest(
    text: String,
    copyStrings: Map<String, String>,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
): String? {
    // Generic failure message for any outcome not given its own text below.
    val fail = copyText(
        copyStrings,
        "mobile.profile.wishes.add_failed",
        fallback = "Couldn't add that right now. Try again.",
    )
    // A non-blank stored token is used as is; otherwise one refresh is tried. If neither gives a
    // token, the function returns the sign-in message without making a request.
    val initialToken = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.takeIf { it.isNotBlank() }
        ?: return copyText(copyStrings, "mobile.signal_gap.sign_in", fallback = "Sign in again and try once more.")
    val client = SpotkaIdeasClient()
    // Result is a var so the retry below can replace it.
    var result = client.addWish(initialToken, text)
    // A retry happens only on an auth error, either HTTP 401 or error code "invalid_jwt". Other
    // errors go straight to mapping.
    if (result is SpotkaIdeasClient.Result.Error && (result.statusCode == 401 || result.errorCode == "invalid_jwt")) {
        // If the refresh yields no token, the first error is kept and mapped below, so an auth
        // failure ends as the generic message.
        refreshAuthToken()?.takeIf { it.isNotBlank() }?.let { result = client.addWish(it, text) }
    }
    // A 200 response whose body reports ok = false is still a failure. Error codes "wish_limit"
    // and "not_a_wish" get their own messages, and every other code gets the generic one.
    return when (result) {
        is SpotkaIdeasClient.Result.Ok -> if (result.data.ok) null else fail
        is SpotkaIdeasClient.Result.Error -> when (result.errorCode) {
            "wish_limit" -> copyText(copyStrings, "mobile.profile.wishes.limit", fallback = "You've reached the wish limit. Remove one to add another.")
            "not_a_wish" -> copyText(copyStrings, "mobile.profile.wishes.not_a_wish", fallback = "That doesn't look like an activity. Describe something you'd like to do.")
            else -> fail
        }
    }
}

/** Label of the chip variant's save button. */
@Composable
private fun SignalGapCardSaveLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.signal_gap.interests.save", fallback = "Save interests"))
}
