/*
 * Fills a column with the user's visible gatherings, or with an invite-me card when that list is
 * empty. The interview-completion flag is nullable and counts as completed only when it is exactly
 * true. It enables the invite card and decides which copy-text alert the invite click writes into
 * the shared alert state through showAlert. Join and voice-host actions go to the supplied
 * callbacks, and each gathering is bound into its own click lambda.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NotificationsActive
import com.peldanor.sponic.ui.components.SponicaActionCard
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MyGatheringsClient

private class GatheringsSectionContent(
    private val visibleGatherings: List<MyGatheringsClient.Gathering>,
    private val hasCompletedInterview: Boolean?,
    private val copyStrings: Map<String, String>,
    private val alertMessageState: MutableState<String?>,
    private val interviewStarted: Boolean,
    private val onVoiceHostClick: () -> Unit,
    private val onJoinGathering: (MyGatheringsClient.Gathering) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            if (visibleGatherings.isEmpty()) {
                // The click lambda is remembered against the interview flag and the strings, so it
                // is rebuilt only when either of them changes.
                InviteMeCard(
                    enabled = hasCompletedInterview == true,
                    strings = copyStrings,
                    onClick = remember(hasCompletedInterview, copyStrings) {
                        {
                            // A null flag, meaning the interview state is not known yet, takes the
                            // else branch just as false does.
                            if (hasCompletedInterview == true) {
                                showAlert(
                                    alertMessageState,
                                    copyStrings.copyText(
                                        "mobile.home.invite_me.confirmation",
                                        fallback = "Thanks - we will keep you posted about gatherings.",
                                    ),
                                )
                            } else {
                                showAlert(
                                    alertMessageState,
                                    copyStrings.copyText(
                                        "mobile.home.profile_interview.required_alert",
                                        fallback = "Please finish your Basic Profile Interview first.",
                                    ),
                                )
                            }
                        }
                    },
                )
            } else {
                visibleGatherings.forEachIndexed { index, gathering ->
                    if (index > 0) Spacer(modifier = Modifier.height(10.dp))
                    // Each click lambda captures its own gathering and is remembered against that
                    // gathering and the join callback.
                    GatheringCard(
                        gathering = gathering,
                        hasCompletedInterview = hasCompletedInterview == true,
                        interviewStarted = interviewStarted,
                        strings = copyStrings,
                        onVoiceHostClick = onVoiceHostClick,
                        onClick = remember(gathering, onJoinGathering) {
                            { onJoinGathering(gathering) }
                        },
                    )
                }
            }
        }
    }
}

/** The gatherings section of the classic Home layout. */
@Composable
internal fun ColumnScope.gatheringsContent(
    gatherings: List<MyGatheringsClient.Gathering>,
    hasCompletedInterview: Boolean?,
    copyStrings: Map<String, String>,
    alertMessage: MutableState<String?>,
    showGatheringsCta: Boolean,
    onVoiceHostClick: () -> Unit,
    onJoinGathering: (MyGatheringsClient.Gathering) -> Unit,
) {
    GatheringsSectionContent(
        gatherings, hasCompletedInterview, copyStrings, alertMessage, showGatheringsCta,
        onVoiceHostClick, onJoinGathering,
    )(this)
}

/** Writes [message] into the shared alert state, which the screen shows and clears. */
private fun showAlert(alertMessageState: MutableState<String?>, message: String) {
    alertMessageState.value = message
}

/** Asks to be told about gatherings; dimmed until the interview is done. */
@Composable
private fun InviteMeCard(enabled: Boolean, strings: Map<String, String>, onClick: () -> Unit) {
    SponicaActionCard(
        icon = Icons.Filled.NotificationsActive,
        title = strings.copyText("mobile.home.invite_me.title", fallback = "Invite me to a gathering"),
        description = strings.copyText(
            "mobile.home.invite_me.body",
            fallback = "We'll let you know when a gathering fits you.",
        ),
        dimmed = !enabled,
        onClick = onClick,
    )
}

/**
 * One gathering on Home. Joinable gatherings open on tap; before the interview is done (and once
 * it has started) the card points to Fern instead.
 */
@Composable
private fun GatheringCard(
    gathering: MyGatheringsClient.Gathering,
    hasCompletedInterview: Boolean,
    interviewStarted: Boolean,
    strings: Map<String, String>,
    onVoiceHostClick: () -> Unit,
    onClick: () -> Unit,
) {
    val joinable = gathering.is_joinable_now()
    val label = gathering.label?.takeIf { it.isNotBlank() }
        ?: strings.copyText("mobile.home.gathering.untitled", fallback = "Gathering")
    val whenText = listOfNotNull(gathering.event_date, gathering.event_time).joinToString(" ")
    SponicaActionCard(
        icon = if (hasCompletedInterview) Icons.Filled.Groups else Icons.Filled.Mic,
        title = label,
        description = when {
            !hasCompletedInterview && interviewStarted ->
                strings.copyText("mobile.home.gathering.finish_interview", fallback = "Finish your chat with Fern to join.")
            !hasCompletedInterview ->
                strings.copyText("mobile.home.gathering.start_interview", fallback = "Chat with Fern first to join.")
            joinable -> strings.copyText("mobile.home.gathering.join", fallback = "Open now — tap to join.")
            else -> whenText
        },
        highlighted = joinable && hasCompletedInterview,
        enabled = joinable || !hasCompletedInterview,
        onClick = if (hasCompletedInterview) onClick else onVoiceHostClick,
    )
}
