/*
 * Shows a card of interest chips the user can pick from to get more event matches, then hands the
 * chosen slugs back through callbacks. The chosen slugs are local Compose state. A keyed effect
 * prunes that state whenever the offered chips change. InterestPicker renders the chips and
 * reports each tap, which updates the set. The Save button passes the set to onSaveInterests, and
 * the `saving` flag locks every control until the caller clears it.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MatchUnlockChipOption
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton

/**
 * Card that lets the user pick interests from [chips] to unlock more matches.
 * Renders nothing when [chips] is empty.
 */
@Composable
fun MatchUnlockCard(
    chips: List<MatchUnlockChipOption>,
    copyStrings: Map<String, String>,
    saving: Boolean = false,
    onSaveInterests: (List<String>) -> Unit,
    onDismiss: () -> Unit,
    onAddCustomInterest: (suspend (String) -> String?)? = null,
    modifier: Modifier = Modifier,
) {
    if (chips.isEmpty()) return
    // Joins the slugs in order, so ["hiking", "jazz"] becomes "hiking|jazz". Any change to which
    // chips are offered, or to their order, yields a new key that restarts the pruning effect and
    // changes the picker's search domain.
    val chipKey = chips.joinToString("|") { it.slug }
    // The selection is remembered across recompositions and starts empty each time the card enters
    // composition.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Drop picks whose chips are no longer offered.
    LaunchedEffect(chipKey) {
        // A HashSet gives fast membership checks. The filtered LinkedHashSet keeps the user's pick
        // order, so picks {jazz, yoga} with only jazz still offered become {jazz}.
        val live = chips.mapTo(HashSet()) { it.slug }
        selected = selected.filterTo(LinkedHashSet()) { it in live }
    }
    val title = copyText(copyStrings, "mobile.invitations.matches.unlock_title", fallback = "Want more matches?")
    val body = copyText(
        copyStrings,
        "mobile.invitations.matches.unlock_body",
        fallback = "There are more events nearby about these things. Pick what you are into and Fern will match you with them.",
    )

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Maps each slug to its event count. If a slug appears twice, the later chip's count
            // wins.
            val counts = chips.associate { it.slug to it.count }
            InterestPicker(
                size = InterestPickerSize.Card,
                options = chips.map { chip ->
                    val label = chip.label?.takeIf { it.isNotBlank() } ?: chip.slug
                    interestPickerOption(
                        slug = chip.slug,
                        label = copyText(copyStrings, chip.copy_key.orEmpty(), fallback = label),
                        group = chip.category_group,
                    )
                },
                selected = selected,
                onToggle = { slug -> selected = toggleInterestPick(selected, slug, 12) },
                copyStrings = copyStrings,
                maxSelection = 12,
                enabled = !saving,
                onAddCustomInterest = onAddCustomInterest,
                customGoalKey = "match_unlock#$chipKey",
                countLabel = { opt -> (counts[opt.slug] ?: 0).let { if (it > 0) " · $it" else "" } },
            )
            // Sends the picks as a list in the order they were made. The button is disabled when
            // nothing is picked or a save is running.
            SponicaPrimaryButton(
                onClick = { onSaveInterests(selected.toList()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = selected.isNotEmpty() && !saving,
                shape = SponicShapes.button,
            ) { Text(copyText(copyStrings, "mobile.invitations.matches.unlock_save", fallback = "Save")) }
            // Dismissal is blocked while saving, so the card cannot close partway through a save.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = !saving,
            ) { Text(copyText(copyStrings, "mobile.invitations.matches.unlock_dismiss", fallback = "Not now")) }
        }
    }
}
