/*
 * Shows a collapsible card with the prompt text attached to an interview, plus a button that opens
 * the same data as an external readable document. The composable renders nothing when the prompt
 * is null or all four text bodies are blank. Otherwise it derives a title, a one-line metadata
 * summary and an ordered list of labelled sections. Tapping the header flips a remembered expanded
 * flag, which rotates the chevron and shows a height-capped, scrollable list of selectable
 * sections. The document URL is rebuilt from every prompt field by readableDebugDocUrl on each
 * recomposition and is launched with an ACTION_VIEW intent.
 */
package com.peldanor.sponic.ui.components

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import java.util.Locale
import org.json.JSONObject

/**
 * Base of the readable document; readableDebugDocUrl appends the encoded payload after it as a
 * fragment.
 */
private const val DEBUG_DOC_BASE_URL = "https://docs.example/indocs/interview-debug/"

// The prompt fields travel as URL-safe Base64 JSON in the URL fragment.
private fun readableDebugDocUrl(prompt: InterviewDebugPrompt): String {
    // With org.json, put with a null value removes the key, so null prompt fields are left out of
    // the payload rather than stored as JSON null.
    val json = JSONObject().apply {
        put("title", prompt.title)
        put("mode", prompt.mode)
        put("action", prompt.action)
        put("modality", prompt.modality)
        put("prompt_name", prompt.prompt_name)
        put("prompt_code", prompt.prompt_code)
        put("prompt_version", prompt.prompt_version)
        put("model_id", prompt.model_id)
        put("source", prompt.source)
        put("resolved_instructions", prompt.resolved_instructions)
        put("system_instruction", prompt.system_instruction)
        put("user_prompt", prompt.user_prompt)
        put("room_metadata", prompt.room_metadata)
    }
    // NO_WRAP keeps the output on one line so no newline enters the URL, and NO_PADDING drops the
    // trailing '=' characters.
    val encoded = Base64.encodeToString(
        json.toString().toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )
    // Browsers do not send the fragment in the HTTP request, so the prompt text stays on the
    // client side of the page load.
    return "$DEBUG_DOC_BASE_URL#payload=$encoded"
}

@Composable
fun InterviewDebugPromptPanel(
    debugPrompt: InterviewDebugPrompt?,
    copyStrings: Map<String, String>,
    modifier: Modifier = Modifier,
) {
    // A null prompt returns before any state is remembered, so nothing is composed.
    val prompt = debugPrompt ?: return
    val appContext = LocalContext.current
    val docUrl = readableDebugDocUrl(prompt)
    // Only the four text bodies count here; a prompt that has only a title, code, version or model
    // still renders nothing.
    val hasContent = listOf(
        prompt.resolved_instructions,
        prompt.system_instruction,
        prompt.user_prompt,
        prompt.room_metadata,
    ).any { !it.isNullOrBlank() }
    if (!hasContent) return

    // A blank or null title falls back to the localized copy string, which defaults to "Debug
    // prompt".
    val panelTitle = prompt.title?.takeIf { it.isNotBlank() }
        ?: copyText(copyStrings, "mobile.debug_prompt.title", fallback = "Debug prompt")
    // prompt_code wins over prompt_name whenever it is non-null, so a blank prompt_code hides
    // prompt_name too. Example: code null, name "intro", version 3, model blank, action "start"
    // gives "intro · v3 · start".
    val panelMeta = listOfNotNull(
        (prompt.prompt_code ?: prompt.prompt_name)?.takeIf { it.isNotBlank() },
        prompt.prompt_version?.let { "v$it" },
        prompt.model_id?.takeIf { it.isNotBlank() },
        prompt.action?.takeIf { it.isNotBlank() },
    ).joinToString(" · ")

    // Sections keep this fixed order and skip blank bodies, so the hasContent check above
    // guarantees at least one entry.
    val sections = buildList {
        prompt.resolved_instructions?.takeIf { it.isNotBlank() }?.let { add("Instructions" to it) }
        prompt.system_instruction?.takeIf { it.isNotBlank() }?.let { add("System" to it) }
        prompt.user_prompt?.takeIf { it.isNotBlank() }?.let { add("User prompt" to it) }
        prompt.room_metadata?.takeIf { it.isNotBlank() }?.let { add("Room metadata" to it) }
    }
    // The panel starts collapsed; remember keeps the flag across recompositions but not across
    // activity recreation.
    var expanded by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // Animates the chevron between 0 and 180 degrees, so it points up while the panel is expanded.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "debugPromptChevron",
    )

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.26f),
        tonalElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The whole row toggles the panel, and its semantics give screen readers the title and
            // state; the icon therefore has a null description.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .semantics {
                        contentDescription = panelTitle
                        stateDescription = if (expanded) "Expanded" else "Collapsed"
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = panelTitle,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // joinToString on an empty list yields an empty string, so the meta line is
                    // left out when no part survived.
                    if (panelMeta.isNotBlank()) {
                        Text(
                            text = panelMeta,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.72f),
                        )
                    }
                }
                Icon(
                    imageVector = Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier
                        .rotate(chevronRotation),
                    tint = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.72f),
                )
            }

            // Collapsed sections are not composed at all, but scrollState is remembered outside
            // this block, so the scroll position survives collapsing and expanding.
            if (expanded) {
                // heightIn caps the area at 280dp, and longer prompts scroll inside it instead of
                // growing the card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    sections.forEach { (label, value) ->
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // Locale.ROOT keeps uppercasing independent of the device language, so
                            // the letter i in the labels does not become a dotted capital under a
                            // Turkish locale.
                            Text(
                                text = label.uppercase(Locale.ROOT),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.72f),
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Lets the user select and copy the prompt body text.
                            SelectionContainer {
                                Text(
                                    text = value,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SponicaPrimaryButton(
                            onClick = {
                                runCatching {
                                    // runCatching swallows the exception thrown when no app can
                                    // handle the URL, so the tap does nothing instead of crashing
                                    // the screen.
                                    appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(docUrl)))
                                }
                            },
                            shape = SponicShapes.button,
                            content = {
                                Text(
                                    text = copyText(
                                        copyStrings,
                                        "mobile.debug_prompt.open_doc",
                                        fallback = "Open readable doc",
                                    ),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
