/*
 * Renders the date-filter toolbar row for the ideas screen but keeps no filter state of its own:
 * every change leaves through onDateFilterChange, with chips sending
 * IdeaDateFilter.applyPreset(key) and the clear button sending IdeaDateFilter.cleared(). The range
 * button only sets the shared showingDateRangePicker flag, so whatever observes that flag must
 * open the picker and report the chosen range. Highlighting comes from dateFilter: a chip is
 * selected when its key equals dateFilter.preset, and the range button is tinted when the filter
 * is active with an empty preset.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Date preset chips, a custom range button and a clear button, arranged on one toolbar row.
 */
@Composable
internal fun IdeasToolbarDateRowContent(
    todayLabel: String,
    plusOneLabel: String,
    weekLabel: String,
    dateFilter: IdeaDateFilter.State,
    dateFilterLabel: String,
    onDateFilterChange: (IdeaDateFilter.State) -> Unit,
    dateClearLabel: String,
    showingDateRangePicker: MutableState<Boolean>,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = SponicaSpacing.step2),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each triple pairs a preset key with its label and icon, and a chip is selected only
        // while dateFilter.preset equals that key exactly, so a preset of "tomorrow" selects the
        // second chip and no other.
        listOf(
            Triple("today", todayLabel, Icons.Filled.Today),
            Triple("tomorrow", plusOneLabel, Icons.Filled.EventAvailable),
            Triple("week", weekLabel, Icons.Filled.Weekend),
        ).forEach { (preset, label, icon) ->
            val selected = dateFilter.preset == preset
            // A tap always replaces the whole filter with applyPreset's state, even on a chip that
            // is already selected; nothing here toggles a chip off.
            FilterChip(
                selected = selected,
                onClick = {
                    onDateFilterChange(
                        IdeaDateFilter.applyPreset(preset),
                    )
                },
                label = { PresetChipContent(icon, label) },
                modifier =
                    Modifier.semantics(mergeDescendants = false) {
                        // The label and selection are set on the chip's own node so a screen
                        // reader announces both for the chip.
                        contentDescription = label
                        this.selected = selected
                    },
            )
        }

        val customRangeShape = SponicShapes.button
        val customRangePadding = PaddingValues(horizontal = 9.dp, vertical = SponicaSpacing.step1)
        // An active filter with an empty preset is the one case the range button shows as chosen;
        // an active "today" preset leaves it transparent with the plain outline.
        val customRangeContainerColor =
            if (dateFilter.isActive && dateFilter.preset.isEmpty()) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                Color.Transparent
            }
        val customRangeContentColor =
            if (dateFilter.isActive && dateFilter.preset.isEmpty()) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        // Only the container and content colors come from the custom-range test; all other
        // outlined-button colors keep their defaults.
        val customRangeColors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = customRangeContainerColor,
                contentColor = customRangeContentColor,
            )
        // The border follows the same test, dimming primary to 45% alpha when chosen and using the
        // outline color otherwise.
        val customRangeBorder =
            BorderStroke(
                1.dp,
                if (dateFilter.isActive && dateFilter.preset.isEmpty()) {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
                } else {
                    MaterialTheme.colorScheme.outline
                },
            )

        // A tap only raises the picker flag; the filter itself changes later, through whoever
        // handles the picker's result.
        OutlinedButton(
            onClick = { showingDateRangePicker.value = true },
            modifier =
                Modifier
                    .heightIn(min = 32.dp)
                    .semantics(mergeDescendants = false) {
                        // Both ends are formatted and any that come back empty are dropped, so a
                        // one-sided range reads as a single date with no dangling dash, and two
                        // ends read "from – to".
                        val dateDescription =
                            listOf(
                                IdeaDateFilter.formatDisplay(dateFilter.from),
                                IdeaDateFilter.formatDisplay(dateFilter.to),
                            ).filter { it.isNotEmpty() }.joinToString(" – ")
                        // With no dates the announcement is just the label; otherwise it becomes
                        // "label: from – to".
                        contentDescription =
                            if (dateDescription.isEmpty()) {
                                dateFilterLabel
                            } else {
                                "$dateFilterLabel: $dateDescription"
                            }
                    },
            shape = customRangeShape,
            colors = customRangeColors,
            border = customRangeBorder,
            contentPadding = customRangePadding,
        ) {
            // The icon has no description of its own because the button's semantics already carry
            // the spoken text.
            Icon(
                Icons.Default.CalendarToday,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }

        // Clearing always sends the cleared state, even when no filter is active, since the button
        // is never disabled.
        IconButton(
            onClick = { onDateFilterChange(IdeaDateFilter.cleared()) },
            modifier =
                Modifier.semantics(mergeDescendants = false) {
                    contentDescription = dateClearLabel
                    // The role is set explicitly alongside the description so the icon-only
                    // control is announced as a button.
                    role = Role.Button
                },
        ) {
            Icon(
                Icons.Default.Clear,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A preset chip's label: its icon and text side by side. */
@Composable
private fun PresetChipContent(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.size(SponicaSpacing.step1))
        androidx.compose.material3.Text(label, maxLines = 1)
    }
}
