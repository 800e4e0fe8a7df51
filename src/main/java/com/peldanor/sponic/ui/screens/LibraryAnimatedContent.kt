/*
 * Renders the library landing screen as a scrolling column with a heading, a lead line, a
 * Transcripts group and a profile group, each group holding one tappable row. All visible text
 * comes from copyText, given a key into copyStrings and a default wording. The two state holders
 * are read during composition, so changes to them recompose the screen. Taps go straight to the
 * supplied callbacks.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * The MutableState fields are kept as holders, not values, so their current value is read each
 * time the content composes.
 */
internal class LibraryAnimatedContent(
    private val padding: PaddingValues,
    private val copyStrings: Map<String, String>,
    private val onTranscriptClick: () -> Unit,
    private val interviewContentState: MutableState<LibraryContentState>,
    private val fernName: String,
    private val onStartBasicProfileInterview: () -> Unit,
    private val fernAvatarUrl: MutableState<String?>,
    private val onProfileAnswersClick: () -> Unit,
) {
    /**
     * This is an extension on AnimatedVisibilityScope so it can serve as the body of an animated
     * block, but the scope is not used inside.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // verticalScroll comes before both padding calls, so the supplied insets and the extra
        // 20.dp sit inside the scrolled area and move with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = copyText(copyStrings, "mobile.profile.all_my_data", "Your stored data"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = copyText(copyStrings, "mobile.library.launch_lead", "Review your transcripts and manage your profile answers."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The group heading and the row title below use the same copy key, so changing that
            // string changes both.
            LibraryGroup(copyText(copyStrings, "mobile.transcript.screen_title", "Transcripts")) {
                // The basic-profile interview prompt is passed as extra only while the interview
                // state equals LibraryContentState.Empty. Any other state passes null. The avatar
                // URL is read at that moment and may be null.
                LibraryRow(
                    icon = Icons.Filled.ChatBubbleOutline,
                    title = copyText(copyStrings, "mobile.transcript.screen_title", "Transcripts"),
                    description = copyText(
                        copyStrings,
                        "mobile.library.conversations.desc",
                        "Every conversation, in short and word for word. Hide lines, rebuild a summary, or delete it.",
                    ),
                    extra = if (interviewContentState.value == LibraryContentState.Empty) {
                        { BasicProfileInterviewPrompt(fernName = fernName, onStartInterview = onStartBasicProfileInterview, fernAvatarUrl = fernAvatarUrl.value) }
                    } else null,
                    onClick = onTranscriptClick,
                )
            }
            // Unlike the transcripts row, this row never gets extra content.
            LibraryGroup(copyText(copyStrings, "mobile.library.group.profile", "Your profile")) {
                LibraryRow(
                    icon = Icons.Filled.Person,
                    title = copyText(copyStrings, "mobile.library.profile_answers.title", "Your profile answers"),
                    description = copyText(
                        copyStrings,
                        "mobile.library.profile_answers.desc",
                        "What you've told us about yourself, what you like and what you'd love to do. Change or remove any of it on your Profile.",
                    ),
                    onClick = onProfileAnswersClick,
                )
            }
        }
    }
}
