/*
 * Decides which option chips to show under a visible-count limit, and draws the chip that expands
 * or collapses the list. The pure function returns the chosen options plus two flags. The caller
 * holds the expanded state and flips it in the composable's onToggle callback. The composable
 * picks its localized label and test tag from that same expanded flag.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import com.peldanor.sponic.model.copyText

/** Compute which option chips should render for a given expanded state. */
internal fun <T> acquisitionVisibleOptions(
    options: List<T>,
    visibleCount: Int?,
    expanded: Boolean,
    picked: Set<String>,
    rejected: Set<String> = emptySet(),
    valueOf: (T) -> String?,
): AcquisitionChipVisibility<T> {
    val limit = visibleCount
    // A missing, zero, negative or all-covering limit means no toggle at all: every option shows,
    // showMore and showFewer stay false.
    if (limit == null || limit <= 0 || limit >= options.size) {
        return AcquisitionChipVisibility(options, showMore = false, showFewer = false)
    }
    // When expanded, every option shows and only collapsing is offered.
    if (expanded) {
        return AcquisitionChipVisibility(options, showMore = false, showFewer = true)
    }
    // Collapsed keeps the first limit options, then appends any later option that is picked or
    // rejected, so a chosen chip never hides. Example: 5 options, limit 2, fourth picked gives
    // options 1, 2, 4 and showMore true since 3 < 5.
    val head = options.take(limit).toMutableList()
    for (option in options.drop(limit)) {
        // A null or blank value never matches, so such options stay hidden when collapsed.
        val value = valueOf(option)?.trim() ?: ""
        if (value.isNotEmpty() && (value in picked || value in rejected)) {
            head.add(option)
        }
    }
    return AcquisitionChipVisibility(head, showMore = head.size < options.size, showFewer = false)
}

/** Renders the "More" / "Show fewer" toggle chip. */
@Composable
internal fun AcquisitionMoreChip(
    expanded: Boolean,
    copyStrings: Map<String, String>,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = Dp.Unspecified,
) {
    // Copy lookups supply English defaults when the key is absent.
    val label = if (expanded) {
        copyText(copyStrings, "mobile.acquire.show_fewer", fallback = "Show fewer")
    } else {
        copyText(copyStrings, "mobile.acquire.more", fallback = "More")
    }
    // A specified minHeight turns on compact mode: a height floor plus labelMedium text.
    val compact = minHeight.isSpecified
    val base = modifier
        .then(if (compact) Modifier.heightIn(min = minHeight) else Modifier)
        .testTag(if (expanded) AcquisitionTestTags.SHOW_FEWER else AcquisitionTestTags.MORE)
    // Surface container with a primary-colored label.
    val moreColors = AssistChipDefaults.assistChipColors(
        containerColor = MaterialTheme.colorScheme.surface,
        labelColor = MaterialTheme.colorScheme.primary,
    )
    AssistChip(
        onClick = onToggle,
        label = {
            if (compact) {
                Text(text = label, maxLines = 1, style = MaterialTheme.typography.labelMedium)
            } else {
                Text(text = label, maxLines = 1)
            }
        },
        modifier = base,
        colors = moreColors,
    )
}
