/*
 * Renders the waitlist screen shown while a signed-in user's access has not opened yet. It lets
 * them join the waitlist, check their access again or log out. All wording comes from copyText
 * lookups in copyStrings, each with an English fallback. The screen holds no state of its own:
 * joinState, checking and email come from the caller, and each button only reports back through
 * its callback.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.peldanor.sponic.model.BetaWaitlistJoinState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Stateless composable that redraws whenever the caller passes new joinState, checking or email
 * values, and that reacts to user actions only by calling onJoin, onCheckAgain or onLogout.
 */
@Composable
fun BetaWaitlistScreen(
    copyStrings: Map<String, String>,
    checking: Boolean,
    email: String,
    joinState: BetaWaitlistJoinState,
    onJoin: (consentText: String) -> Unit,
    onCheckAgain: () -> Unit,
    onLogout: () -> Unit,
) {
    // Resolved once so that the same string is both shown above the join button and passed to
    // onJoin. The caller therefore receives exactly the consent wording the user saw, including
    // the fallback when the key is missing.
    val consentText = copyText(
        copyStrings,
        "mobile.beta.waitlist.consent",
        fallback = "We'll add your email to the waitlist and write to you about Spotka. You can unsubscribe at any time.",
    )
    // The column fills the screen and scrolls, so long translated copy on a small display can
    // still reach the buttons at the bottom.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("beta.waitlist.screen")
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SponicaSpacing.screenPadding, vertical = SponicaSpacing.step8),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            copyText(copyStrings, "mobile.beta.waitlist.title", fallback = "Spotka opens soon"),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            copyText(
                copyStrings,
                "mobile.beta.waitlist.body",
                fallback = "We're inviting more people over time, and your place has not opened yet. Nothing is lost: check again at any time.",
            ),
            modifier = Modifier.padding(top = SponicaSpacing.step3),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )

        // Joined swaps the whole join form (consent text, email and join button) for a single
        // confirmation line. Every other state shows the form.
        if (joinState == BetaWaitlistJoinState.Joined) {
            Text(
                copyText(
                    copyStrings,
                    "mobile.beta.waitlist.joined",
                    fallback = "You're on the waitlist. We'll email you when your place opens.",
                ),
                modifier = Modifier.padding(top = SponicaSpacing.step6),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Text(
                consentText,
                modifier = Modifier.padding(top = SponicaSpacing.step6),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            // A blank email hides this line rather than showing an empty gap.
            if (email.isNotBlank()) {
                Text(
                    email,
                    modifier = Modifier.padding(top = SponicaSpacing.step1),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button needs both the state's canJoin flag and a non-blank email. With a blank
            // email it stays disabled whatever the state allows.
            Button(
                onClick = { onJoin(consentText) },
                modifier = Modifier.padding(top = SponicaSpacing.step3).fillMaxWidth(),
                enabled = joinState.canJoin && email.isNotBlank(),
            ) {
                Text(copyText(copyStrings, "mobile.beta.waitlist.join", fallback = "Save my spot"))
            }
            // The error line appears only in the Failed state, under the join button, and
            // disappears once the state changes.
            if (joinState == BetaWaitlistJoinState.Failed) {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.beta.waitlist.join_error",
                        fallback = "We couldn't add you just now. Please try again.",
                    ),
                    modifier = Modifier.padding(top = SponicaSpacing.step2),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Shown in both branches. This button depends only on checking, so it is disabled just
        // while a check is running, regardless of joinState.
        OutlinedButton(
            onClick = onCheckAgain,
            modifier = Modifier.padding(top = SponicaSpacing.step6).fillMaxWidth(),
            enabled = !checking,
        ) {
            Text(copyText(copyStrings, "mobile.common.try_again", fallback = "Try again"))
        }
        // Never disabled, so the user can always leave this screen.
        TextButton(
            onClick = onLogout,
            modifier = Modifier.padding(top = SponicaSpacing.step1),
        ) {
            Text(copyText(copyStrings, "mobile.account.logout", fallback = "Log out"))
        }
    }
}
