package com.peldanor.sponic.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextDecoration

// Choice label: struck through when rejected; the coverage attribute may wrap, others stay on one line.
internal fun AcquisitionCardRejectedLabel(
    attributeId: String,
    isRejected: Boolean,
    label: String
): @Composable () -> Unit = {
    Text(
      text = label,
      style =
        if (attributeId == "act_interest_coverage")
            MaterialTheme.typography.bodyLarge
        else
            MaterialTheme.typography.labelMedium,
      textDecoration =
        if (isRejected) TextDecoration.LineThrough
        else null,
      maxLines = if (attributeId == "act_interest_coverage") Int.MAX_VALUE else 1
    )
}
