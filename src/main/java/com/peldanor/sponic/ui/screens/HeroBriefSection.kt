/*
 * Renders the hero tab of an invitation editor from state the caller owns. The scene brief, chosen
 * style, busy marker and editor error all arrive as MutableState and are written back in place, so
 * the caller sees every edit without any callbacks. While busyId holds any value, both the brief
 * field and the style picker are disabled. Typing in the brief clears the error, and the error
 * line shows only while one is set.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

/* ---------------------------------------------------------- */
/* Hero tab */
/* ---------------------------------------------------------- */

/**
 * Hero-tab content for the invitation editor: a hint, a preview
 * card, the picture brief field, the style picker and any editor
 * error.
 */
@Composable
internal fun HeroBriefSection(
    copyStrings: Map<String, String>,
    heroFacts: HeroEventFacts,
    heroBriefScene: MutableState<String>,
    busyId: MutableState<String?>,
    heroEditorError: MutableState<String?>,
    heroBriefStyle: MutableState<String>,
) {
    // The whole column scrolls vertically, so the hint, preview, multi-line field, picker and
    // error line stay reachable when together they are taller than the available space.
    Column(
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // The hint text is looked up in copyStrings by key, and the English fallback is passed
        // along with it.
        Text(
            text = copyText(
                copyStrings,
                "mobile.invitations.hero.change_hint",
                fallback = "Say what the picture should show. We draw a new one in about a minute.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Preview card for the hero image.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // The preview is built from heroFacts alone. It does not read the brief being typed or
            // the picked style.
            HeroPreviewContent(copyStrings = copyStrings, facts = heroFacts)
        }
        // The field grows from 3 to 6 visible lines. Past that, it scrolls its own content.
        OutlinedTextField(
            value = heroBriefScene.value,
            // Input longer than 400 chars is ignored; any edit clears
            // the editor error.
            onValueChange = {
                if (it.length <= 400) {
                    // An edit that would make the text longer than 400 characters is dropped
                    // whole. For example, pasting into 398 characters so the result has 405 leaves
                    // the old 398 in place, yet the error is still cleared.
                    heroBriefScene.value = it
                }
                heroEditorError.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = busyId.value == null,
            label = { HeroEditorLabel(copyStrings) },
            placeholder = { HeroEditorPlaceholder(copyStrings) },
            maxLines = 6,
            minLines = 3,
        )
        // Style picker.
        HeroStylePicker(
            value = heroBriefStyle.value,
            enabled = busyId.value == null,
            copyStrings = copyStrings,
            onPick = { heroBriefStyle.value = it },
        )
        // The error is drawn below the picker only when it is non-null. Because any edit to the
        // brief sets it back to null, it disappears as soon as the user types.
        heroEditorError.value?.let { err ->
            Text(
                text = err,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
