/*
 * Fills a column with the user's visible gatherings, or with an invite-me card when that list is
 * empty. The interview-completion flag is nullable and counts as completed only when it is exactly
 * true. It enables the invite card and decides which copy-text alert the invite click writes into
 * the shared alert state through showAlert. Join and voice-host actions go to the supplied
 * callbacks, and each gathering is bound into its own click lambda.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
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
