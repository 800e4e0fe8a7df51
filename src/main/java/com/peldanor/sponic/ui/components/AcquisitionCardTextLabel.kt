package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.peldanor.sponic.model.copyText

// Button label for the text option; the coverage attribute uses the larger body style.
internal fun AcquisitionCardTextLabel(
    copyStrings: Map<String, String>,
    attributeId: String
): @Composable RowScope.() -> Unit = {
    Text(
      text = copyText(copyStrings, "mobile.acquire.text", fallback = "Text"),
      style =
        if (attributeId == "act_interest_coverage")
            MaterialTheme.typography.bodyLarge
        else
            MaterialTheme.typography.labelMedium
    )
}
