/*
 * Shows a card where the user picks from server-supplied chips and saves the picks. MeetPrefsCard
 * cleans the chip list and seeds a local selection set from the server's selected slugs. It passes
 * that set to MeetPrefsChipOptions for toggling and to MeetPrefsSaveRow, which hands it to onSave
 * as a list. The selection lives only in this composable and resets when a different meetPrefs
 * value arrives.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MeetChip
import com.peldanor.sponic.network.MeetPrefs
import com.peldanor.sponic.ui.theme.SponicaSpacing

private val MeetPrefsSaveButtonHeight = 36.dp

private val MeetPrefsSaveButtonPadding = PaddingValues(horizontal = SponicaSpacing.step4, vertical = 6.dp)

/**
 * Upper bound on how many chips the card shows; chips past this count are dropped, not paged.
 */
private const val MEET_PREFS_MAX_CHIPS = 12

@Composable
fun MeetPrefsCard(
    meetPrefs: MeetPrefs?,
    copyStrings: Map<String, String>,
    saving: Boolean = false,
    onSave: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A missing meetPrefs renders nothing at all, not even the title.
    if (meetPrefs == null) return
    // Blank slugs are removed before the cap is applied: 15 chips with 2 blank slugs leave 13, and
    // the first 12 are kept.
    val chips = (meetPrefs.chips ?: emptyList()).filter { it.slug.isNotBlank() }.take(MEET_PREFS_MAX_CHIPS)
    // With no usable chips left the whole card is skipped.
    if (chips.isEmpty()) return
    // Blank slugs are dropped and duplicates collapse into one set entry; slugs not among the
    // shown chips are kept and still reach onSave.
    val selectedSeed = (meetPrefs.selected ?: emptyList()).filter { it.isNotBlank() }.toSet()
    // Keyed on meetPrefs, so a new value (by equality) reseeds the selection and discards unsaved
    // toggles.
    var selected by remember(meetPrefs) { mutableStateOf(selectedSeed) }
    val title = copyStrings.copyText("mobile.meet_prefs.title", fallback = "Who do you want to meet?")
    val body = copyStrings.copyText(
        "mobile.meet_prefs.body",
        fallback = "Pick a few so Fern can suggest better plans and people.",
    )
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = SponicaSpacing.step3),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Removes the enforced minimum touch-target size so the chips lay out compactly.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // Toggling flips one slug: from {a}, toggling b gives {a, b}, then toggling a
                // gives {b}.
                MeetPrefsChipOptions(
                    chips = chips,
                    copyStrings = copyStrings,
                    saving = saving,
                    selected = selected,
                    onToggle = { slug ->
                        selected = if (slug in selected) selected - slug else selected + slug
                    },
                )
            }
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                MeetPrefsSaveRow(
                    saving = saving,
                    selected = selected,
                    copyStrings = copyStrings,
                    onSave = { onSave(selected.toList()) },
                )
            }
        }
    }
}

/**
 * One filter chip per offered chip, in the server's order. A chip's label comes from the copy
 * table under its copy_key, then its own label, then its slug. Every chip is disabled while a
 * save runs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MeetPrefsChipOptions(
    chips: List<MeetChip>,
    copyStrings: Map<String, String>,
    saving: Boolean,
    selected: Set<String>,
    onToggle: (String) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        chips.forEach { chip ->
            val fallback = chip.label?.takeIf { it.isNotBlank() } ?: chip.slug
            FilterChip(
                selected = chip.slug in selected,
                onClick = { onToggle(chip.slug) },
                enabled = !saving,
                label = {
                    Text(
                        text = copyText(copyStrings, chip.copy_key.orEmpty(), fallback = fallback),
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                },
            )
        }
    }
}

/**
 * The save button at the end of the card. It needs at least one pick and no save in flight, and
 * its label switches to the saving text while the caller's save runs.
 */
@Composable
private fun MeetPrefsSaveRow(
    saving: Boolean,
    selected: Set<String>,
    copyStrings: Map<String, String>,
    onSave: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
    ) {
        Button(
            onClick = onSave,
            enabled = !saving && selected.isNotEmpty(),
            modifier = Modifier.height(MeetPrefsSaveButtonHeight),
            contentPadding = MeetPrefsSaveButtonPadding,
        ) {
            Text(
                if (saving) {
                    copyText(copyStrings, "mobile.common.saving", fallback = "Saving…")
                } else {
                    copyText(copyStrings, "mobile.meet_prefs.save", fallback = "Save")
                },
            )
        }
    }
}
